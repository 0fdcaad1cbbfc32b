package com.ixtenix.talkingtomcamp.ads.interstitials;

/**
 * A screen change (from one screen to another) after which the grid allows an interstitial.
 */
public class InterstitialTransition {
    private String mTransitionFrom;
    private String mTransitionTo;

    public void setTransitionFrom(String transitionFrom) {
        mTransitionFrom = transitionFrom;
    }

    public void setTransitionTo(String transitionTo) {
        mTransitionTo = transitionTo;
    }

    /**
     * Both screens must match exactly. A transition with either end still unset never matches, so
     * it never allows an interstitial.
     */
    public boolean transitionEqualsTo(String from, String to) {
        return mTransitionFrom != null && mTransitionFrom.equals(from) && mTransitionTo != null && mTransitionTo.equals(to);
    }
}
