/*
 * Wraps one configured advertiser as an offer with a fixed state, passing most getters through to
 * the advertiser. It also holds an impression count and a show probability, set by updateScore,
 * and getAdjScore weighs the score by that probability.
 */
package com.cybeto.sdk.publisher.appoffer;

import com.cybeto.sdk.publisher.FrequencyCappingConfiguration;
import com.cybeto.sdk.publisher.PublisherConfiguration;

import java.util.List;

/** An offer made from an advertiser of the configuration. */
public class AppOfferImpl implements AppOffer {

    private final PublisherConfiguration.Advertiser configuration;
    private final State state;
    private int impCnt;
    /**
     * Starts at 1, so getAdjScore equals getScore until updateScore is called.
     */
    private double impProb = 1.0;

    public AppOfferImpl(PublisherConfiguration.Advertiser configuration, State state) {
        this.configuration = configuration;
        this.state = state;
    }

    public PublisherConfiguration.Advertiser getConfiguration() {
        return configuration;
    }

    /** The show probability after impCnt impressions; the last configured one holds beyond the list, 1 without one. */
    public double getFreqCapProbImpForIdx(int impCnt) {
        // The list is rebuilt from the JSON on each call.
        List<Double> probs = configuration.getFreqCapProbabilities();
        if (probs.isEmpty()) {
            return 1.0;
        }
        // The index is clamped to the list: with [1.0, 0.5, 0.2], an impCnt of 5 gives index 2, so
        // 0.2, and a negative count gives index 0.
        return probs.get(Math.max(0, Math.min(impCnt, probs.size() - 1)));
    }

    public void updateScore(int impCnt, double impProb) {
        this.impCnt = impCnt;
        // Neither value is checked or clamped here.
        this.impProb = impProb;
    }

    @Override
    public String getId() {
        return configuration.getId();
    }

    @Override
    public String getName() {
        return configuration.getName();
    }

    @Override
    public String getVideoUrl() {
        return configuration.getVideoUrl();
    }

    @Override
    public State getState() {
        return state;
    }

    @Override
    public FrequencyCappingConfiguration.OfferType getOfferType() {
        return configuration.getOfferType();
    }

    @Override
    public int getPriority() {
        return configuration.getPriority();
    }

    @Override
    public boolean getTestMode() {
        return configuration.isTestMode();
    }

    @Override
    public double getScore() {
        return configuration.getScore();
    }

    @Override
    public double getAdjScore() {
        // A score of 2.0 with impProb 0.5 gives 1.0.
        return configuration.getScore() * impProb;
    }

    @Override
    public int getImpCnt() {
        return impCnt;
    }

    @Override
    public double getImpProb() {
        return impProb;
    }

    @Override
    public int getVideoReward() {
        return configuration.getVideoReward();
    }

    @Override
    public String toString() {
        return "AppOffer [" + getId() + ", adjScore=" + getAdjScore() + "]";
    }
}
