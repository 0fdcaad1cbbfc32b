/*
 * Posts one notification per advertiser id that launches a publisher app, using that app's icon,
 * name, sound and color resources, looked up by the names the configuration gives. Each post
 * records its time in a preferences file keyed by advertiser id. clearAllMessages cancels either
 * every id recorded in that file or a given list. cleanNotifications cancels the entries of a
 * caller-supplied id-to-time map that are older than the configured timeout and removes them from
 * the map. Every call uses the advertiser id as tag with the same NOTIFICATION_ID, so a new post
 * replaces the previous one for that advertiser.
 */
package com.cybeto.sdk.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import androidx.core.app.NotificationCompat;

import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.SharedPreferencesHelper;
import com.cybeto.sdk.common.util.Utils;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Class that is responsible for creating notifications from rewarding configuration
 */
public class RewardingNotification {

	public static final String TAG = RewardingNotification.class.getName();

	/**
	 * Preferences file that maps advertiser id to last post time in milliseconds; sendMessage
	 * writes it and clearAllMessages(Context) reads and empties it.
	 */
	public static final String PREF_NOTIFICATIONS_LIST = "bee7NotificationsList";

	/**
	 * Shared by every notification; the advertiser id tag is what tells them apart, so notify and
	 * cancel must pass the same tag.
	 */
	public static final int NOTIFICATION_ID = 33333;

	/**
	 * Send rewarding notification that opens the publisher app
	 */
	public static void sendMessage(Service serviceContext, String advertiserId, RewardingConfiguration conf, boolean rewarded) {
		// Passes withAmount false and amount 0, so the text is never run through MessageFormat.
		sendMessage(serviceContext, advertiserId, conf, rewarded, false, 0);
	}

	/**
	 * Send rewarding notification that opens the publisher app
	 * @param withAmount whether the notification text is formatted with the amount
	 * @param amount amount inserted into the notification text
	 */
	public static void sendMessage(Service serviceContext, String advertiserId, RewardingConfiguration conf, boolean rewarded, boolean withAmount, int amount) {
		String title = conf.getShortTitle();
		String text = conf.getText();
		String appId = conf.getPublisherId();

		Logger.debug(TAG, "Push message: {0}", title);
		// These two only gate the post; the shown text comes from getRandomNotificationText
		// further down.
		if (title == null || text == null) {
			Logger.error(TAG, "Can't send notification without a message");
			return;
		}

		long when = System.currentTimeMillis();
		// Null when the publisher package is missing or has no launcher activity, in which case
		// nothing is posted.
		Intent notificationIntent = serviceContext.getPackageManager().getLaunchIntentForPackage(appId);
		if (notificationIntent == null) {
			Logger.error(TAG, "Cannot find launcher activity class");
			return;
		}
		int soundId = 0;
		String appName = "";
		int icon = 0, smallIcon = 0;
		int color = 0;

		try {
			// The publisher app's icon is the default for both icons; if the package can't be
			// found, a fail event is recorded and nothing is posted.
			ApplicationInfo ai = serviceContext.getPackageManager().getApplicationInfo(appId, PackageManager.GET_META_DATA);
			icon = ai.icon;
			smallIcon = icon;
		} catch (PackageManager.NameNotFoundException ex) {
			Logger.error(TAG, ex, "Can't load icon");
			SharedPreferencesHelper.addProcFailEvent(serviceContext, "RN Can't load icon: ");
			return;
		}

		// Each getIdentifier lookup returns 0 when the name is not found, which keeps the earlier
		// value; an exception skips the remaining lookups but still lets the post go ahead with
		// the values set so far.
		try {
			int appNameId = serviceContext.getResources().getIdentifier("app_name", "string", appId);
			if (appNameId != 0) {
				appName = serviceContext.getResources().getString(appNameId);
			}
			if (!conf.getSound().isEmpty()) {
				soundId = serviceContext.getResources().getIdentifier(conf.getSound(), "raw", appId);
			}
			// A custom icon replaces both the large and the small icon; a custom small icon
			// checked next overrides only the small one.
			if (!conf.getIcon().isEmpty()) {
				int res = serviceContext.getResources().getIdentifier(conf.getIcon(), "drawable", appId);
				if (res != 0) {
					icon = res;
					smallIcon = icon;
				}
			}
			if (!conf.getSmallIcon().isEmpty()) {
				int res = serviceContext.getResources().getIdentifier(conf.getSmallIcon(), "drawable", appId);
				if (res != 0) {
					smallIcon = res;
				}
			}
			if (!conf.getColor().isEmpty()) {
				int res = serviceContext.getResources().getIdentifier(conf.getColor(), "color", appId);
				if (res != 0) {
					color = serviceContext.getResources().getColor(res);
				}
			}
		} catch (Exception ex) {
			Logger.debug(TAG, ex, "Failed to get resources");
		}
		// Reached with 0 only if the application icon was 0 and no custom icon was found.
		if (icon == 0) {
			Logger.error(TAG, "Can't find icon");
			SharedPreferencesHelper.addProcFailEvent(serviceContext, "RN Can't find icon: ");
			return;
		}

		Uri sound = null;
		// The sound URI is built from the raw resource name only when its identifier was found; if
		// parsing fails, soundId is reset so the default sound is used.
		if (soundId > 0) {

			try {
				sound = Uri.parse("android.resource://" + appId + "/raw/" + conf.getSound());
			} catch (Exception ex) {
				Logger.debug(TAG, ex, "Failed to get custom notification sound");
				soundId = 0;
			}
		}

		// The request code is the current time masked to its low 28 bits, which keeps it a
		// non-negative int; FLAG_ONE_SHOT lets the intent be sent only once.
		PendingIntent contentIntent = PendingIntent.getActivity(serviceContext, (int) (System.currentTimeMillis() & 0xfffffff), notificationIntent, PendingIntent.FLAG_ONE_SHOT);

		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(serviceContext);

		// From Lollipop on, the small icon is forced back to the main icon, dropping any custom
		// small icon.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			smallIcon = icon;
		}
		mBuilder.setSmallIcon(smallIcon);
		mBuilder.setWhen(when);

		// With a custom sound, DEFAULT_SOUND is left out so the URI from setSound plays; otherwise
		// the system default sound is used.
		if (soundId != 0) {
			mBuilder.setDefaults(Notification.DEFAULT_LIGHTS);
		}
		else {
			mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
		}
		mBuilder.setAutoCancel(true);
		// NoSuchMethodError is caught so a builder without setVisibility still posts the
		// notification, after recording a fail event.
		try {
			mBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
		}
		catch (NoSuchMethodError ex) {
			Logger.debug(TAG, ex, "Failed call to setVisibility");
			SharedPreferencesHelper.addProcFailEvent(serviceContext, "RN Failed call to setVisibility: ");
		}
		if (color != 0) {
			mBuilder.setColor(color);
		}
		if (sound != null) {
			mBuilder.setSound(sound);
		}

		mBuilder.setContentIntent(contentIntent);
		String randomTxt = conf.getRandomNotificationText(rewarded, appId, withAmount);
		// The amount is filled in only when withAmount is set and amount is above 0; for example
		// "You got {0} coins" with 50 becomes "You got 50 coins".
		if (withAmount && amount > 0) {
			randomTxt = MessageFormat.format(randomTxt, amount);
		}

		mBuilder.setTicker(randomTxt);
		// The app name is used as title when found; otherwise the title repeats the text.
		if (Utils.hasText(appName)) {
			mBuilder.setContentTitle(appName);
		}
		else {
			mBuilder.setContentTitle(randomTxt);
		}
		mBuilder.setContentText(randomTxt);
		// A large icon is set only before Lollipop, decoded from the icon resource id.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
			mBuilder.setLargeIcon(BitmapFactory.decodeResource(serviceContext.getResources(), icon));
		}

		NotificationManager mNotificationManager = (NotificationManager) serviceContext.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = mBuilder.build();
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;

		// Cancelling first removes the previous notification for this advertiser before the new
		// one is posted under the same tag and id.
		mNotificationManager.cancel(advertiserId, NOTIFICATION_ID);
		mNotificationManager.notify(advertiserId, NOTIFICATION_ID, notification);

		// save notification time
		serviceContext.getApplicationContext().getSharedPreferences(PREF_NOTIFICATIONS_LIST, Utils.getMultiProcessPrefMode())
				.edit().putLong(advertiserId, when).commit();
	}

	public static void clearAllMessages(Context context) {
		try {
			Logger.debug(TAG, "Clear all notifications");

			// Each stored key is an advertiser id used as a tag; after all are cancelled the whole
			// file is cleared, and an empty file leaves everything untouched.
			Map<String, ?> data = context.getApplicationContext().getSharedPreferences(PREF_NOTIFICATIONS_LIST, Utils.getMultiProcessPrefMode()).getAll();
			if (data != null && !data.isEmpty()) {
				NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				for (String key: data.keySet()) {
					mNotificationManager.cancel(key, NOTIFICATION_ID);
					Logger.debug(TAG, "Cleared notifications {0}", key);
				}
				context.getApplicationContext().getSharedPreferences(PREF_NOTIFICATIONS_LIST, Utils.getMultiProcessPrefMode())
						.edit().clear().commit();
			}
		}
		catch (Exception ex) {
			Logger.error(TAG, ex, "Failed to clear notifications");
		}
	}

	/**
	 * Cancels only and leaves the preferences file as is, so these ids stay recorded until
	 * clearAllMessages(Context) runs.
	 */
	public static void clearAllMessages(Context context, List<String> advertiserIds) {
		if (advertiserIds == null || advertiserIds.isEmpty()) {
			return;
		}
		try {
			Logger.debug(TAG, "Clear all notifications: {}", advertiserIds.toString());

			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			for (String appId: advertiserIds) {
				mNotificationManager.cancel(appId, NOTIFICATION_ID);
			}
		}
		catch (Exception ex) {
			Logger.error(TAG, ex, "Failed to clear notifications");
		}
	}

	/**
	 * Remove expired notifications
	 * @param notifications advertiser id->time
	 * @param conf rewarding config
	 */
	public static void cleanNotifications(Context context, Map<String, Long> notifications, RewardingConfiguration conf) {
		// A timeout of zero or below turns cleanup off entirely.
		if (conf.getNotificationTimeout() <= 0 || notifications == null || notifications.isEmpty()) {
			return;
		}
		Logger.debug(TAG, "Clean expired notifications");
		// The timeout is in seconds; 30 becomes 30000 ms.
		long timeOut = conf.getNotificationTimeout() * 1000L;

		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		long curr = System.currentTimeMillis();
		// The iterator's remove shrinks the caller's map in place during the loop. With a 30 s
		// timeout and curr 100000, an entry at 60000 is cancelled because 70000 > 60000, while one
		// at 75000 is kept.
		for (Iterator<Map.Entry<String, Long>> it = notifications.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry<String, Long>n = it.next();
			if (curr - timeOut > n.getValue()) {
				Logger.debug(TAG, "Canceled notification for {0}", n.getKey());
				mNotificationManager.cancel(n.getKey(), NOTIFICATION_ID);
				it.remove();
			}
		}
	}

}
