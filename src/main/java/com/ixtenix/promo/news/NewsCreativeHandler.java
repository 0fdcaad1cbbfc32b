/*
 * Adds nothing to PromoCreativeHandler: it hands the creative data, the image handler pool and the
 * cache directory path to its constructor, giving the news code its own handler type.
 */
package com.ixtenix.promo.news;

import com.ixtenix.promo.news.creative.PromoCreativeData;
import com.ixtenix.promo.news.creative.PromoCreativeHandler;
import com.ixtenix.promo.news.creative.image.PromoCreativeImageHandlerPool;

/**
 * A creative of a news, loaded and prepared by PromoCreativeHandler.
 */
public class NewsCreativeHandler extends PromoCreativeHandler {
    public NewsCreativeHandler(PromoCreativeData creativeData, PromoCreativeImageHandlerPool imageHandlerPool, String cacheDirPath) {
        super(creativeData, imageHandlerPool, cacheDirPath);
    }
}
