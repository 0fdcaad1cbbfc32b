package com.quanorix;

/** Result of picking from the photo album (message 308). */
public interface PhotoAlbumListener {
    /**
     * Both outcomes carry only a message, with no numeric code.
     */
    void onSuccess(String message);

    void onFail(String message);
}
