package com.ixtenix.funnetworks.consent;

import android.content.Context;

import com.ixtenix.funnetworks.util.Util;

/**
 * One ad or tracking provider of the consent grid, with the user's answer for it. Stored and
 * handed to the game as JSON through ConsentTool's mapper, so the field names match the getter
 * property names.
 */
public class ConsentProvider {

    private String id;
    private long consentTimestamp;
    private boolean shown;
    private boolean consentProvided;

    /**
     * Leaves the id null and every answer unset.
     */
    public ConsentProvider() {
    }

    public ConsentProvider(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public long getConsentTimestamp() {
        return consentTimestamp;
    }

    public void setConsentTimestamp(long consentTimestamp) {
        this.consentTimestamp = consentTimestamp;
    }

    public boolean hasConsentBeenShownBefore() {
        return shown;
    }

    public void setShown(boolean shown) {
        this.shown = shown;
    }

    public boolean getConsentProvided() {
        return consentProvided;
    }

    public void setConsentProvided(boolean consentProvided) {
        this.consentProvided = consentProvided;
    }

    /** An answer given before the grid's base time no longer counts; a provider never answered has no time to judge. */
    public boolean isConsentTimeValid(long consentBaseTime) {
        // For example, with base time 1000, an answer at 999 no longer counts and one at 1000
        // does.
        return !shown || consentTimestamp >= consentBaseTime;
    }

    /** A period of 0 means that answers never expire. */
    public boolean isExpired(long consentValidPeriod, Context context) {
        // The comparison is strictly greater: with a period of 1000 and an answer at 5000, consent
        // expires only after 6000.
        return shown && consentValidPeriod > 0
                && Util.getVerifiedCurrentTimestamp(context) - consentTimestamp > consentValidPeriod;
    }

    public boolean isConsentValid(long consentValidPeriod, long consentBaseTime, Context context) {
        return isConsentTimeValid(consentBaseTime) && !isExpired(consentValidPeriod, context);
    }

    public boolean hasValidConsent(long consentValidPeriod, long consentBaseTime, Context context) {
        // A provider that was never answered has consentProvided false, so this returns false even
        // though its time checks pass.
        return consentProvided && isConsentValid(consentValidPeriod, consentBaseTime, context);
    }

    @Override
    public String toString() {
        return "ConsentProvider{id=" + id + ", consentTimestamp=" + consentTimestamp + ", shown=" + shown
                + ", consentProvided=" + consentProvided + "}";
    }
}
