/*
 * Claim failure subtype carrying the reward, catchable apart from other failures.
 */
package com.cybeto.sdk.common;

public class ClaimRewardStrategyMismatchException extends ClaimRewardException {

    public ClaimRewardStrategyMismatchException(String message, Reward reward) {
        super(message, reward);
    }
}
