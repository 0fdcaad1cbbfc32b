package com.quanorix;

/** Results of the channel login (messages 200, 400 and 300). */
public interface LoginListener {
    void onLoginSuccess(String mode, String accountName, int accountType, String openId, String accessToken);

    void onLogoutSuccess();

    /**
     * An error carries a numeric code along with the message.
     */
    void onError(int code, String message);
}
