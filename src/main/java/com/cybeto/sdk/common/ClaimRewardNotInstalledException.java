/*
 * Claim failure subtype carrying the reward, so callers can catch it separately.
 */
package com.cybeto.sdk.common;

public class ClaimRewardNotInstalledException extends ClaimRewardException {

    public ClaimRewardNotInstalledException(String message, Reward reward) {
        super(message, reward);
    }
}
