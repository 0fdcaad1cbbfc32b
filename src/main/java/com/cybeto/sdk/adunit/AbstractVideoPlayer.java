/*
 * Abstract base whose subclasses implement preparing and releasing a player; it also exposes two
 * public string constants.
 */
package com.cybeto.sdk.adunit;

public abstract class AbstractVideoPlayer {
    public static final String PREF_COM_PLAYER    = "bee7PlayerConf";
    public static final String PREF_PLAYER_MUTE_CONF_KEY = "pref_player_mute_conf_key";

    protected abstract void preparePlayer();
    protected abstract void releasePlayer();
}
