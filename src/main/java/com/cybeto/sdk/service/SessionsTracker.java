package com.cybeto.sdk.service;

/**
 * Sessions in advertiser apps.
 */
public class SessionsTracker {

	/** App id of the hidden first reward given for a silent connect. */
	public static final String DUMMY_APP = "com.cybeto.sdk.dummy";
}
