// Stand-in for the maker's ad library (O7 Ads): the grid's switch back to the legacy ad providers.
package com.ixtenix.ads.models;

public class GridLegacyCheckPayload {
    public Ad ad = new Ad();

    public static class Ad {
        public boolean legacyAdProvidersGridForced;
    }
}
