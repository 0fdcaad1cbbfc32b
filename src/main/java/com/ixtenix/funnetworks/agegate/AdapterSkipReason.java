package com.ixtenix.funnetworks.agegate;

/**
 * Why a tracking or ad adapter may or may not run for this user.
 */
public enum AdapterSkipReason {
    /**
     * canTrackAppsFlyer checks the age gate before consent, so AGE_GATE_FAILED takes precedence.
     */
    PASSED,
    AGE_GATE_FAILED,
    CONSENT_FAILED
}
