package com.ixtenix.talkingfriends.ad;

import android.app.Application;

/**
 * The ad provider of a store flavour, chosen by the build's dimension and loaded by name when the
 * application starts.
 */
public abstract class BaseProvider {
	protected boolean banners;
	protected boolean interstitials;
	protected boolean videos;

	/**
	 * Subclasses read these flags; NoAdProvider only keeps them.
	 */
	public void setAdType(boolean banners, boolean interstitials, boolean videos) {
		this.banners = banners;
		this.interstitials = interstitials;
		this.videos = videos;
	}

	public abstract void register(Application application);
}
