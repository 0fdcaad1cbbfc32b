/*
 * Holds the points and currency amounts for one app and campaign, plus display texts, localized
 * maps, icon URLs and flags. appId and campaignId are final; the amounts change through
 * addRewardAmount and setVirtualCurrencyAmount, and hidden and filterByMax through their setters.
 * The short constructor leaves every text and map null and the currency amount 0. The copy
 * constructor lets code sum amounts into a new object without changing the source Reward.
 */
package com.cybeto.sdk.common;

import java.util.Map;

/** Points earned in an advertiser app and the virtual currency they are worth to the publisher. */
public class Reward {

    private int bee7Points;
    private int virtualCurrencyAmount;
    private final String appId;
    private String name;
    private Map<String, String> l10nNames;
    private String shortName;
    private Map<String, String> l10nShortNames;
    private String description;
    private Map<String, String> l10nDescriptions;
    private Map<String, String> iconUrls;
    private boolean capExceeded;
    private final long campaignId;
    private boolean hidden;
    private boolean filterByMax;

    public Reward(int bee7Points, String appId, long campaignId) {
        this.bee7Points = bee7Points;
        this.appId = appId;
        this.campaignId = campaignId;
    }

    public Reward(int bee7Points, int virtualCurrencyAmount, String appId, String name, Map<String, String> l10nNames,
                  String shortName, Map<String, String> l10nShortNames, String description,
                  Map<String, String> l10nDescriptions, Map<String, String> iconUrls, boolean capExceeded, long campaignId) {
        // Chains to the short constructor so the final fields appId and campaignId are set in one
        // place.
        this(bee7Points, appId, campaignId);
        this.virtualCurrencyAmount = virtualCurrencyAmount;
        this.name = name;
        this.l10nNames = l10nNames;
        this.shortName = shortName;
        this.l10nShortNames = l10nShortNames;
        this.description = description;
        this.l10nDescriptions = l10nDescriptions;
        this.iconUrls = iconUrls;
        this.capExceeded = capExceeded;
    }

    /** A copy, so that amounts can be added to it without changing the original. */
    public Reward(Reward other) {
        // The maps are passed as references, so the copy and the original share the same map
        // objects; only the scalar fields are independent.
        this(other.bee7Points, other.virtualCurrencyAmount, other.appId, other.name, other.l10nNames, other.shortName,
                other.l10nShortNames, other.description, other.l10nDescriptions, other.iconUrls, other.capExceeded,
                other.campaignId);
        // hidden and filterByMax are not parameters of the full constructor, so they are copied
        // here; without these lines a copy would always reset them to false.
        this.hidden = other.hidden;
        this.filterByMax = other.filterByMax;
    }

    public int getBee7Points() {
        return bee7Points;
    }

    public int getVirtualCurrencyAmount() {
        return virtualCurrencyAmount;
    }

    public void setVirtualCurrencyAmount(int virtualCurrencyAmount) {
        this.virtualCurrencyAmount = virtualCurrencyAmount;
    }

    public String getAppId() {
        return appId;
    }

    public long getCampaignId() {
        return campaignId;
    }

    public boolean isCapExceeded() {
        return capExceeded;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isFilterByMax() {
        return filterByMax;
    }

    public void setFilterByMax(boolean filterByMax) {
        this.filterByMax = filterByMax;
    }

    public void addRewardAmount(int points, int virtualCurrency) {
        // Plain int addition: adding 25 points to 50 gives 75, negative arguments lower the
        // totals, and sums past Integer.MAX_VALUE wrap as Java int arithmetic does.
        bee7Points += points;
        virtualCurrencyAmount += virtualCurrency;
    }

    @Override
    public String toString() {
        return "Reward [appId=" + appId + ", points=" + bee7Points + ", vc=" + virtualCurrencyAmount
                + ", campaignId=" + campaignId + ", capExceeded=" + capExceeded + ", hidden=" + hidden
                + ", filterByMax=" + filterByMax + "]";
    }
}
