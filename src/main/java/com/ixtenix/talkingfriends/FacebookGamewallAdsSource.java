/*
 * Downloads an image from a URL into a Drawable; the other members keep no state and return fixed
 * values.
 */
package com.ixtenix.talkingfriends;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

public class FacebookGamewallAdsSource {

	private static final String TAG = "FacebookGamewallAdsSource";
	
    public FacebookGamewallAdsSource(Context context, String gamewallPlacementId) {
    }

    public void setFacebookGamewallListener(Object listener) {

    }

    public static String getTestID(Context context) {
    	return "";
    }

    boolean isInTestMode() {
        return false;
    }

    public void requestNewAds(Context context, int numberSmallTiles) {

    }

    public List getAds() {
    	return null; 
    }
    
    public static Drawable loadImageFromWeb(String url) {
		Drawable d = null;
		// The stream is closed by try-with-resources, and any failure, including a malformed URL
		// or content that is not an InputStream (ClassCastException), is caught and yields null.
		try (InputStream is = (InputStream)new URL(url).getContent()) {
			d = Drawable.createFromStream(is, "src name");
		} catch (Exception e) {
		}
		return d;
	}
}
