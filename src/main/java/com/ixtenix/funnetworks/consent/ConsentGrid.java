package com.ixtenix.funnetworks.consent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The grid's consent part ("iGC"): whether consent is required, how long an answer stays valid
 * (ms, 0 = forever), the time before which answers no longer count (ms) and the providers.
 * The default grid requires nothing and lists no provider.
 */
public class ConsentGrid {

    private boolean consentRequired;
    private long consentValidPeriod;
    private long consentBaseTime;
    /**
     * Never null; the list is empty for the default grid.
     */
    private List<ConsentProvider> consentForAdNetworks = new ArrayList<ConsentProvider>();

    public ConsentGrid() {
    }

    /** Each provider must have an "id". */
    public ConsentGrid(JSONObject json) throws JSONException {
        // Missing keys read as false and 0: consent not required, answers never expire, and no
        // base time.
        consentRequired = json.optBoolean("consentRequired");
        consentValidPeriod = json.optLong("consentValidPeriod");
        consentBaseTime = json.optLong("consentBaseTime");
        JSONArray providers = json.optJSONArray("consentForAdNetworks");
        for (int i = 0; providers != null && i < providers.length(); i++) {
            // getJSONObject and getString throw JSONException when an entry is not an object or
            // has no id, so one bad provider fails the whole grid.
            consentForAdNetworks.add(new ConsentProvider(providers.getJSONObject(i).getString("id")));
        }
    }

    public boolean isConsentRequired() {
        return consentRequired;
    }

    public long getConsentValidPeriod() {
        return consentValidPeriod;
    }

    public long getConsentBaseTime() {
        return consentBaseTime;
    }

    public List<ConsentProvider> getConsentForAdNetworks() {
        return consentForAdNetworks;
    }

    @Override
    public String toString() {
        return "ConsentGrid{consentRequired=" + consentRequired + ", consentValidPeriod=" + consentValidPeriod
                + ", consentBaseTime=" + consentBaseTime + ", consentForAdNetworks=" + consentForAdNetworks + "}";
    }
}
