/*
 * Flags saying whether the consent screen should appear and why, with helpers that test a set;
 * isNewProvider holds only when NEW_PROVIDER appears without FIRST_TIME.
 */
package com.ixtenix.funnetworks.consent;

import java.util.EnumSet;

public enum ConsentToolShow {
    SHOW,
    NO_SHOW,
    FIRST_TIME,
    AGE_GATE_FAIL,
    INVALID_CONSENT_TIME,
    EXPIRED_CONSENT_TIME,
    NEW_PROVIDER;

    public static boolean isShow(EnumSet<ConsentToolShow> set){
        return set.contains(ConsentToolShow.SHOW);
    }

    public static boolean isFirstTime(EnumSet<ConsentToolShow> set){
        return set.contains(ConsentToolShow.FIRST_TIME);
    }

    public static boolean isNewProvider(EnumSet<ConsentToolShow> set){
        return !set.contains(ConsentToolShow.FIRST_TIME) && set.contains(ConsentToolShow.NEW_PROVIDER);
    }
}
