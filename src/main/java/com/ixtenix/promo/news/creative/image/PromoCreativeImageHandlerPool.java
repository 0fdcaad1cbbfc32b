package com.ixtenix.promo.news.creative.image;

import java.util.HashMap;
import java.util.Map;

/**
 * One handler per URL, so creatives that share a file download it once.
 */
public class PromoCreativeImageHandlerPool {
    private final Map<String, PromoCreativeImageHandler> handlers = new HashMap<>();

    /**
     * The first caller's cacheDirPath wins for a URL; later ones are ignored.
     */
    public synchronized PromoCreativeImageHandler getOrCreate(String url, String cacheDirPath) {
        PromoCreativeImageHandler handler = handlers.get(url);
        if (handler == null) {
            handler = new PromoCreativeImageHandler(url, cacheDirPath);
            handlers.put(url, handler);
        }
        return handler;
    }
}
