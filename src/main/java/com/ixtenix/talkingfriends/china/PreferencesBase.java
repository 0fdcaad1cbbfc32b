package com.ixtenix.talkingfriends.china;

/**
 * Base of the billing settings: the public fields of a subclass are filled by
 * {@link com.ixtenix.talkingfriends.billing.BillingConfigurator} from its settings file.
 */
public abstract class PreferencesBase {
}
