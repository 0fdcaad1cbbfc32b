/*
 * Callback contract with a single onCreate method that receives the saved instance state Bundle.
 */
package com.ixtenix.talkingtomcamp;

import android.os.Bundle;

public interface CampActivityEvents
{
    public void onCreate(Bundle savedInstanceState);
}
