/*
 * Opens the publisher's database under a fixed file name and schema version, joining the given
 * secret with a fixed suffix before passing it to AbstractDatabase.
 */
package com.cybeto.sdk.publisher;

import android.content.Context;

import com.cybeto.sdk.common.AbstractDatabase;

final class PublisherDatabase extends AbstractDatabase {

    private static final String DATABASE_NAME = "publisher.db";
    private static final String HASH_SUFFIX = "HASH_SUFFIX_PLACEHOLDER";
    private static final int DATABASE_VERSION = 5;

    public PublisherDatabase(Context context, String secret) {
        super(context, DATABASE_NAME, DATABASE_VERSION, secret + HASH_SUFFIX);
    }

}
