package com.ixtenix.talkingfriends.ad;

/**
 * Ad library version of this build.
 */
public interface AdVersions {

	/**
	 * Copied into FunNetworks.LIBRARY_VERSION by CommonAdManager and sent as the lV parameter on
	 * receipt requests.
	 */
	public static final String LIBRARY_VERSION = "12.8.1";

}
