package com.cybeto.sdk.publisher;

import org.json.JSONObject;

/** Settings of the game wall unit ("GAMEWALL_AD"). */
public class GameWallConfiguration {

    public enum LayoutType {
        LIST, FULLSCREEN
    }

    public enum UnitType {
        GAME_WALL, VIDEO
    }

    private final JSONObject configJ;

    public GameWallConfiguration(JSONObject configJ) {
        // A null object reads as empty, so every getter falls back to its default.
        this.configJ = configJ == null ? new JSONObject() : configJ;
    }

    /** Delay (ms) before an offer click leaves the app, so the tutorial can show. */
    public long getRedirectingTimeout() {
        // 0 when unset, meaning no delay.
        return configJ.optLong("redirectingTimeout", 0);
    }

    public boolean isTutorialEnabledRedirecting() {
        return configJ.optBoolean("tutorialRedirecting", false);
    }

    /** Settings shared by all video units. */
    public static class VideoPrequalGlobalConfig {
        private final JSONObject configJ;

        public VideoPrequalGlobalConfig(JSONObject configJ) {
            // Handles null the same way as the outer class.
            this.configJ = configJ == null ? new JSONObject() : configJ;
        }

        /** Whether videos start muted. */
        public boolean isMuted() {
            return configJ.optBoolean("muted", false);
        }
    }
}
