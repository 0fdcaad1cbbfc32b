package com.cybeto.sdk.publisher;

/** Starting an offer failed; the fields say why, for the click-fail event. */
public class AppOfferStartException extends Exception {

    public String reason;
    public int errorCode;
    public String clickUrl;

    public AppOfferStartException(String message) {
        super(message);
        reason = message;
        // clickUrl starts as "" rather than null. errorCode stays 0 with this constructor.
        clickUrl = "";
    }

    public AppOfferStartException(String message, int errorCode, String clickUrl) {
        this(message);
        this.errorCode = errorCode;
        this.clickUrl = clickUrl;
    }
}
