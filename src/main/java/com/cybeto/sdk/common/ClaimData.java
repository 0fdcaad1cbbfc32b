/*
 * Carries a points claim from one app to another as JSON and checks it on receipt. The first
 * constructor stamps the current time, a random nonce and false flags, then computes the signature
 * over those fields. toJson writes every field under the keys that the parsing constructor reads
 * back. The parsing constructor rejects a claim whose publisherId is not the receiving package, or
 * whose signature, recomputed from the parsed fields, differs from the stored one. Both
 * constructors call sign() only after every other field is assigned, because it reads them all.
 */
package com.cybeto.sdk.common;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Claim of points that an advertiser app hands to a publisher app. The signature is a digest over
 * all fields and a random nonce, so a changed field is detected and each claim has its own
 * signature, which the publisher keeps to refuse a replayed claim.
 */
public class ClaimData {

    private final String appId;
    private final String publisherId;
    private final int points;
    private final long timestamp;
    private final boolean hidden;
    private final boolean filterByMax;
    /**
     * A fresh random UUID per claim, so two claims with equal fields made in the same millisecond
     * still get different signatures.
     */
    private final String nonce;
    private final String signature;

    public ClaimData(String appId, String publisherId, int points) {
        this.appId = appId;
        this.publisherId = publisherId;
        this.points = points;
        this.timestamp = System.currentTimeMillis();
        this.hidden = false;
        this.filterByMax = false;
        this.nonce = UUID.randomUUID().toString();
        // Must stay last: sign() reads every field, and run earlier it would hash a null nonce and
        // a zero timestamp.
        this.signature = sign();
    }

    /**
     * Parses a claim; throws SignatureException when it is not meant for myPackage or when the
     * signature does not match its fields.
     */
    public ClaimData(String json, String myPackage) throws JSONException, SignatureException {
        JSONObject j = new JSONObject(json);
        appId = j.getString("appId");
        publisherId = j.getString("publisherId");
        points = j.getInt("points");
        timestamp = j.getLong("ts");
        // Missing flags default to false, the same values the creating constructor sets, so JSON
        // without these keys still verifies when it was signed with false.
        hidden = j.optBoolean("hidden", false);
        filterByMax = j.optBoolean("filterByMax", false);
        nonce = j.getString("nonce");
        signature = j.getString("signature");
        // The package check runs before the signature check, so a claim meant for another package
        // reports that cause even when its signature is also wrong.
        if (!publisherId.equals(myPackage)) {
            throw new SignatureException("Claim is for " + publisherId + ", not " + myPackage);
        }
        // Any field that parses to another value, such as points 11 instead of 10, changes the
        // digest; the comparison is exact, so an uppercase hex signature fails too.
        if (!sign().equals(signature)) {
            throw new SignatureException("Bad claim signature");
        }
    }

    private String sign() {
        // Fields are joined with '|' in a fixed order, e.g. "app|pub|10|1000|false|false|" plus
        // the nonce; both constructors hash through this method, so changing the order breaks
        // verification of claims made with the old order.
        String s = appId + '|' + publisherId + '|' + points + '|' + timestamp + '|' + hidden + '|' + filterByMax + '|' + nonce;
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(d.length * 2);
            for (byte b : d) {
                // Each byte becomes two lowercase hex digits, so the 32-byte SHA-256 digest yields
                // a 64-character string.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so a failure here is turned into an
            // unchecked error instead of a checked exception for callers.
            throw new IllegalStateException(e);
        }
    }

    public JSONObject toJson() {
        try {
            // Keys must match those read by the parsing constructor; the timestamp is stored as
            // "ts".
            return new JSONObject().put("appId", appId).put("publisherId", publisherId).put("points", points)
                    .put("ts", timestamp).put("hidden", hidden).put("filterByMax", filterByMax)
                    .put("nonce", nonce).put("signature", signature);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getAppId() {
        return appId;
    }

    public int getPoints() {
        return points;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isFilterByMax() {
        return filterByMax;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        return "ClaimData [appId=" + appId + ", publisherId=" + publisherId + ", points=" + points
                + ", ts=" + timestamp + ", hidden=" + hidden + ", filterByMax=" + filterByMax + "]";
    }
}
