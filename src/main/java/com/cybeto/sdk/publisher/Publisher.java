package com.cybeto.sdk.publisher;

/** The publisher side of the SDK, as the host app sees it. */
public interface Publisher {

    /** Which offers the backend should serve. */
    enum AppOffersType {
        /**
         * fetchConfig sends the constant's name as offersType, so renaming a constant changes the
         * request.
         */
        ANY, REGULAR, CROSS_PROMO
    }

    /** Where the user started an offer. */
    enum AppOfferStartOrigin {
        DEFAULT_BTN(0);

        private final int value;

        AppOfferStartOrigin(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
