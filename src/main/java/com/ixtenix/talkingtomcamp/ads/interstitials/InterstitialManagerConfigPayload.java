/*
 * Jackson 1.x binding for the ad grid configuration, mapping short JSON keys onto the fields
 * InterstitialManager reads: transitions, per-show timeout lists, initial-silence limits and
 * banner screens. UpdateBanner entries are parsed alongside them.
 */
package com.ixtenix.talkingtomcamp.ads.interstitials;

import com.ixtenix.funnetworks.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class InterstitialManagerConfigPayload {
    /**
     * Defaults to an empty Ad, and Ad to an empty Ac, so absent keys still leave non-null objects
     * for the manager's null checks.
     */
    @JsonProperty("ad")
    public Ad ad = new Ad();

    private final static String TAG = InterstitialManagerConfigPayload.class.getSimpleName();

    public static class Ad {
        @JsonProperty("aC")
        public Ac aC = new Ac();
        @JsonProperty("updateBanner")
        public List<UpdateBanner> updateBanner = new ArrayList<UpdateBanner>();
    }

    public static class Ac {
        @JsonProperty("b")
        public Banner banner;
        /**
         * Seconds as decimal strings, indexed by show count and clamped to the last entry.
         */
        @JsonProperty("iTs")
        public String[] interstitialTimeouts;
        /**
         * An absent int key stays 0; with fIPSS 0 the check mSessionCount >= 0 holds for any
         * launch count of 0 or more, so the silence gate opens at once.
         */
        @JsonProperty("fIPT")
        public int interstitialInitialSilenceTime;
        @JsonProperty("fIPSS")
        public int interstitialInitialSilenceSessions;
        @JsonProperty("iPTs")
        public String[] interstitialPreloadTimeouts;
        @JsonProperty("iSTs")
        public ISTs[] transitions;
    }

    public static class UpdateBanner {
        @JsonProperty("adId")
        public String adId;
        @JsonProperty("impCount")
        public int impCount;
        @JsonProperty("t")
        public String type;
        @JsonProperty("expirationTime")
        public long expirationTime;
        @JsonProperty("actionUrl")
        public String actionUrl;
        @JsonProperty("previewUrl")
        public String previewUrl;
        @JsonProperty("aHT")
        public int aHT;

        /**
         * Logs every field on one debug line under this class's simple name.
         */
        public void printAsString() {
            Logger.debug(TAG, "UpdateBanner adId=" + adId
                    + " impCount=" + impCount
                    + " type=" + type
                    + " expirationTime=" + expirationTime
                    + " actionUrl=" + actionUrl
                    + " previewUrl=" + previewUrl
                    + " aHT=" + aHT);
        }
    }

    public static class Banner {
        @JsonProperty("sOSs")
        public String[] showOnScreens;
    }

    /**
     * One allowed screen transition, given as from-screen and to-screen names.
     */
    public static class ISTs {
        @JsonProperty("f")
        public String from;
        @JsonProperty("t")
        public String to;
    }
}
