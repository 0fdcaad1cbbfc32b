/*
 * Runs the rewarding-notification helper inside a service built by Robolectric and reads what it
 * posted back from the shadow notification manager. One configuration, parsed from JSON, drives
 * every call. The single test is one ordered sequence. Two notifications are posted under
 * different tags. One is cleared by tag, and the timeout sweep removes the other. A last post is
 * removed by the clear-all call, which must also leave the stored notification list empty.
 */
package com.cybeto.sdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RewardingNotificationTest {

    /**
     * Minimal service that Robolectric can build, so the helper gets a real Service context;
     * onBind returns null, so nothing can bind to it.
     */
    public static class RewardingService extends Service {
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }

    @Test
    public void sendAndClearNotifications() throws Exception {
        Service service = Robolectric.buildService(RewardingService.class).create().get();
        // The JSON is written with single quotes for readability, and replace turns them into the
        // double quotes JSON needs; notificationTimeout is what the sweep below checks the entry
        // made 61000 ms ago against.
        RewardingConfiguration conf = new RewardingConfiguration(new JSONObject(("{'shortTitle':'Reward','text':'Come back',"
                + "'publisherId':'com.ixtenix.talkingtomcamp','icon':'bee7_video_unit_offer_button',"
                + "'rewardedAmountTexts':['You got {0} coins'],'notificationTimeout':60}").replace('\'', '"')));
        ShadowNotificationManager notifications = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE));

        // The trailing 5 is the amount that fills {0} in the first rewardedAmountTexts entry,
        // which gives "You got 5 coins".
        RewardingNotification.sendMessage(service, "com.adv.one", conf, true, true, 5);
        RewardingNotification.sendMessage(service, "com.adv.two", conf, false);
        // Notifications are looked up by tag plus the shared NOTIFICATION_ID, so each advertiser
        // package string has its own slot.
        Notification one = notifications.getNotification("com.adv.one", RewardingNotification.NOTIFICATION_ID);
        assertEquals("You got 5 coins", one.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Camp", one.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Sent without an amount, the second notification carries the plain configured text.
        assertEquals("Come back", notifications.getNotification("com.adv.two", RewardingNotification.NOTIFICATION_ID)
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(2, notifications.size());

        // Only the listed tag is cancelled, so the second notification stays.
        RewardingNotification.clearAllMessages(service, Arrays.asList("com.adv.one"));
        assertEquals(1, notifications.size());

        Map<String, Long> times = new HashMap<String, Long>();
        // This timestamp is 61000 ms in the past, older than the configured timeout.
        times.put("com.adv.two", System.currentTimeMillis() - 61000);
        // The sweep cancels the expired notification and also removes its entry from the passed
        // map, as the isEmpty check shows.
        RewardingNotification.cleanNotifications(service, times, conf);
        assertEquals(0, notifications.size());
        assertTrue(times.isEmpty());

        RewardingNotification.sendMessage(service, "com.adv.one", conf, true);
        // The no-argument overload cancels whatever is posted and empties the
        // PREF_NOTIFICATIONS_LIST preferences.
        RewardingNotification.clearAllMessages(service);
        assertEquals(0, notifications.size());
        assertTrue(service.getSharedPreferences(RewardingNotification.PREF_NOTIFICATIONS_LIST, Context.MODE_PRIVATE).getAll().isEmpty());
    }
}
