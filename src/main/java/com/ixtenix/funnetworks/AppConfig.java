package com.ixtenix.funnetworks;

/**
 * Build settings of the library, taken from the app's build.
 */
public class AppConfig {
    /** Release-candidate build: debug commands and debug logs are on. */
    public static boolean RC = com.ixtenix.talkingtomcamp1.BuildConfig.RC;
}
