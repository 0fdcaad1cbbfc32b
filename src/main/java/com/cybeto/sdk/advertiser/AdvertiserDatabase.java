/*
 * Advertiser's key-value store in "advertiser.db" at schema version 1; every value is digested
 * with the given secret.
 */
package com.cybeto.sdk.advertiser;

import android.content.Context;

import com.cybeto.sdk.common.AbstractDatabase;

final class AdvertiserDatabase extends AbstractDatabase {

    private static final String DATABASE_NAME = "advertiser.db";
    private static final int DATABASE_VERSION = 1;

    public AdvertiserDatabase(Context context, String secret) {
        super(context, DATABASE_NAME, DATABASE_VERSION, secret);
    }
}
