package com.ixtenix.talkingfriends.billing.impl;

import com.ixtenix.talkingfriends.china.PreferencesBase;

public class BillingPreferences extends PreferencesBase {
    /**
     * Public key that every payment and purchase signature is checked against; purchases fail
     * verification without it.
     */
    public String PAY_PUBLIC;

    // Enables SDK init and lost order recovery
    public boolean IS_INITIALIZE = true;
}
