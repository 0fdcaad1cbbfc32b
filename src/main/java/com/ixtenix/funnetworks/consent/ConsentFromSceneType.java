package com.ixtenix.funnetworks.consent;

/**
 * Where the game opens the consent tool: the main scene (0) or the settings (1).
 */
public enum ConsentFromSceneType {
    /**
     * fromInt maps by number, not ordinal, so reordering these constants does not change it.
     */
    MAIN,
    SETTINGS;

    /** Any other number is the main scene, never null. */
    public static ConsentFromSceneType fromInt(int type) {
        return type == 1 ? SETTINGS : MAIN;
    }
}
