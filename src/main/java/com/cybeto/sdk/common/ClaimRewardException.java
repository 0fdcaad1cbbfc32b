/*
 * Checked failure of a reward claim that can carry the refused Reward; it is null when only a
 * message was given.
 */
package com.cybeto.sdk.common;

public class ClaimRewardException extends Exception {

    private final Reward reward;

    public ClaimRewardException(String message) {
        this(message, null);
    }

    public ClaimRewardException(String message, Reward reward) {
        super(message);
        this.reward = reward;
    }

    /** The reward that was refused, or null. */
    public Reward getReward() {
        return reward;
    }
}
