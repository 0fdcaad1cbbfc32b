package com.bradedex.demand;

/**
 * What the channel user centre hands to the game side: the app id, the player's open id after a
 * login, the end of the SDK start and the screen-notch data.
 */
public interface BradedexInterface {
    void AppId(String AppId);

    void OpenId(String OpenId);

    void InitComplete(boolean isOk);

    /**
     * BangData is passed on as given; it is not parsed here.
     */
    void PhoneBang(String BangData);
}
