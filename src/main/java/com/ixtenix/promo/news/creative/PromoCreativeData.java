package com.ixtenix.promo.news.creative;

import org.json.JSONObject;

/**
 * One creative of a news, as the grid gives it: a background image with an optional overlay, or a
 * video; where a click leads; and for manual news the image of the grid button.
 */
public class PromoCreativeData {
    /**
     * Any field may be null. There is no equals override, so two creatives with the same values
     * are still distinct map keys.
     */
    private String id;
    private String backgroundImageUrl;
    private String overlayImageUrl;
    private String videoUrl;
    private String clickUrl;
    private String buttonImageUrl;

    /**
     * Missing keys leave the field null, never empty.
     */
    public static PromoCreativeData fromJson(JSONObject creativeJ) {
        PromoCreativeData data = new PromoCreativeData();
        data.id = opt(creativeJ, "id");
        data.backgroundImageUrl = opt(creativeJ, "backgroundUrl");
        data.overlayImageUrl = opt(creativeJ, "overlayUrl");
        data.videoUrl = opt(creativeJ, "videoUrl");
        data.clickUrl = opt(creativeJ, "clickUrl");
        data.buttonImageUrl = opt(creativeJ, "buttonUrl");
        return data;
    }

    /** Absent and empty values are null. */
    private static String opt(JSONObject j, String key) {
        String value = j.optString(key, "");
        return value.isEmpty() ? null : value;
    }

    public String getId() {
        return id;
    }

    public String getBackgroundImageUrl() {
        return backgroundImageUrl;
    }

    public String getOverlayImageUrl() {
        return overlayImageUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public String getButtonImageUrl() {
        return buttonImageUrl;
    }

    @Override
    public String toString() {
        // Null fields print as "null".
        return String.format("[PromoCreativeData: Id=%s, Background=%s, Overlay=%s, Video=%s, Click=%s, Button=%s]",
                id, backgroundImageUrl, overlayImageUrl, videoUrl, clickUrl, buttonImageUrl);
    }
}
