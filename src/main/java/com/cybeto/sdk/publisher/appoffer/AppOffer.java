package com.cybeto.sdk.publisher.appoffer;

import com.cybeto.sdk.publisher.FrequencyCappingConfiguration;

/** An advertiser app offered to the user. */
public interface AppOffer {

    enum State {
        CONNECTED, NOT_CONNECTED, PENDING_INSTALL
    }

    String getId();

    String getName();

    String getVideoUrl();

    State getState();

    FrequencyCappingConfiguration.OfferType getOfferType();

    int getPriority();

    boolean getTestMode();

    double getScore();

    /** The score weighed by the impression probability. */
    double getAdjScore();

    int getImpCnt();

    /**
     * The factor getAdjScore weighs the score by. AppOfferImpl starts it at 1, so its adjusted
     * score equals the score until it is updated.
     */
    double getImpProb();

    /** Points for watching the offer's video. */
    int getVideoReward();
}
