/*
 * Holds eight Firebase configuration strings as public, mutable fields, all set by the single
 * constructor. No value is checked, so any field may be null or empty, and callers can still
 * change them after construction.
 */
package com.ixtenix.talkingtomcamp.firebase;

public class FirebaseCredentials {
    public String apiKey;
    public String gcmSenderId;
    public String clientId;
    public String googleAppId;
    public String applicationId;
    public String projectId;
    public String storageBucket;
    public String databaseUrl;

    public FirebaseCredentials(String apiKey, String gcmSenderId, String clientId, String googleAppId, String applicationId, String projectId, String storageBucket, String databaseUrl) {
        this.apiKey = apiKey;
        this.gcmSenderId = gcmSenderId;
        this.clientId = clientId;
        this.googleAppId = googleAppId;
        this.applicationId = applicationId;
        this.projectId = projectId;
        this.storageBucket = storageBucket;
        this.databaseUrl = databaseUrl;
    }

}
