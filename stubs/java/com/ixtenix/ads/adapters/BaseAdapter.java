// Stand-in for the maker's ad library (O7 Ads): an ad provider of the mediation, known by its backend identifier.
package com.ixtenix.ads.adapters;

public class BaseAdapter {
    private final String adProviderBEIdentifier;

    public BaseAdapter(String adProviderBEIdentifier) {
        this.adProviderBEIdentifier = adProviderBEIdentifier;
    }

    public String getAdProviderBEIdentifier() {
        return adProviderBEIdentifier;
    }
}
