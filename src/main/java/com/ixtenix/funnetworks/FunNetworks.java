package com.ixtenix.funnetworks;

import android.os.Environment;

import java.io.File;

/**
 * The library's backend settings.
 */
public class FunNetworks {
    /** A file whose presence switches the library to the development backend. */
    public static File getDevBackendMarker() {
        return new File(Environment.getExternalStorageDirectory(), ".o7devbackend");
    }
}
