package com.cybeto.sdk.publisher.appoffer;

/** Offers of a unit and which of them it shows. */
public class AppOffersModel {

    /** Which offers are wanted, by their state. */
    public enum AppOffersState {
        /**
         * Each constant except ALL names one or two AppOffer.State values.
         */
        ALL, CONNECTED_ONLY, NOT_CONNECTED_ONLY, PENDING_INSTALL_ONLY, NOT_CONNECTED_AND_PENDING_INSTALL
    }
}
