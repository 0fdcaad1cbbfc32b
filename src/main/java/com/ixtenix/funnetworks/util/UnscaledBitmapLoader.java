package com.ixtenix.funnetworks.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes images at their pixel size, without density scaling.
 */
public class UnscaledBitmapLoader {
    /** Null when there is no data or it is no image. */
    public static Bitmap decodeByteArray(byte[] data) {
        if (data == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Keeps the bitmap's width and height equal to the encoded image's pixel size.
        options.inScaled = false;
        // BitmapFactory returns null when the bytes are not a decodable image.
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }
}
