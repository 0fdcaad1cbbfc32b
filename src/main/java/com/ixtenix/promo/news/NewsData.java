/*
 * The fields are set only in fromJson, which reads one news object from the grid; isVideoMode is
 * computed from the creative list on each call instead of being stored.
 */
package com.ixtenix.promo.news;

import com.ixtenix.promo.news.creative.PromoCreativeData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A news as the grid gives it: {"id", "landscape", "swipe", "nonClassic", "creatives": [...]}.
 * It is a video news when its first creative is a video.
 */
public class NewsData {
    private String id;
    private boolean landscapeMode;
    private boolean swipingEnabled;
    private boolean nonClassicEnabled;
    private final List<PromoCreativeData> creatives = new ArrayList<>();

    public static NewsData fromJson(JSONObject newsJ) throws JSONException {
        NewsData data = new NewsData();
        // Missing keys fall back to defaults: {"creatives":[]} gives id "", landscape false, swipe
        // true and nonClassic false.
        data.id = newsJ.optString("id");
        data.landscapeMode = newsJ.optBoolean("landscape");
        data.swipingEnabled = newsJ.optBoolean("swipe", true);
        data.nonClassicEnabled = newsJ.optBoolean("nonClassic");
        // A missing or non-array "creatives", or an element that is no object, throws
        // JSONException and fails the whole news.
        JSONArray creativesJ = newsJ.getJSONArray("creatives");
        for (int i = 0; i < creativesJ.length(); i++) {
            data.creatives.add(PromoCreativeData.fromJson(creativesJ.getJSONObject(i)));
        }
        return data;
    }

    public List<PromoCreativeData> getCreatives() {
        // The live list is returned, so a caller's changes alter this news.
        return creatives;
    }

    public boolean isLandscapeMode() {
        return landscapeMode;
    }

    public boolean isVideoMode() {
        // False for a news without creatives.
        return !creatives.isEmpty() && creatives.get(0).getVideoUrl() != null;
    }

    public boolean isSwipingEnabled() {
        return swipingEnabled;
    }

    public boolean isNonClassicEnabled() {
        return nonClassicEnabled;
    }

    @Override
    public String toString() {
        return String.format("[NewsData: Id=%s, Landscape=%b, Video=%b, Swipe=%b, NonClassic=%b, Creatives=%s]",
                id, landscapeMode, isVideoMode(), swipingEnabled, nonClassicEnabled, creatives);
    }
}
