/*
 * Callback contract with a single no-argument onCreate method.
 */
package com.ixtenix.talkingtomcamp;

public interface CampApplicationEvents
{
    public void onCreate();
}
