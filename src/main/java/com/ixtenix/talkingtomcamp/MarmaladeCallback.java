package com.ixtenix.talkingtomcamp;

/**
 * Marks Marmalade callback methods in the activity class.
 */
public @interface MarmaladeCallback {
}
