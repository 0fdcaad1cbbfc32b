/*
 * Returns fixed build settings for a release-candidate China build and holds a mutable vendor name
 * that getVendor normalizes.
 */
package com.ixtenix.talkingtomcamp;

public class BuildConfigWrapper {

	public static boolean getRc() {
        return true;
    }

    public static boolean getDebug() {
        return false;
    }

    public static String getBuildType() {
        return "rc";
    }
    
    static String vendor = "huawei";
    public static String getVendor() {
        // The first two checks test whether vendor is contained in the literal, so "sdk360" or
        // "360" maps to "360". The result is written back to the field. The default "huawei"
        // matches no branch and is returned unchanged.
        if ("sdk360".contains(vendor)) {
            vendor = "360";
        } else if ("sdk4399".contains(vendor)) {
            vendor = "m4399";
        } else if (vendor.contains("baidu")) {
            vendor = "baidu";
        } else if (vendor.contains("wandoujia")) {
            vendor = "uc";
        }
        return vendor;
    }

    public static boolean useNativeBilling() {
        return true;
    }

    public static boolean isChinaBuild() {
        return true;
    }

    public static void setVendor(String vendorString){
        vendor = vendorString;
    }
}
