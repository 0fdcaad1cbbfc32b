/*
 * Checks local reminders end to end. A game command schedules an alarm, and firing that alarm's
 * pending intent posts a notification only while the game is paused. Erasing removes both the
 * posted notifications and the pending alarms, and a boot broadcast reschedules only the reminders
 * still in the future. setUp starts the game and keeps the alarm and notification managers,
 * together with their Robolectric shadows, for both tests.
 */
package com.ixtenix.talkingtomcamp.localreminder;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.ideaworks3d.marmalade.GameRunner;
import com.ixtenix.talkingtomcamp.MainActivity;
import com.ixtenix.talkingtomcamp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystem;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocalReminderTest {
    /**
     * Both system managers come from the Robolectric application, and their shadows expose the
     * alarms and notifications they hold.
     */
    private Application app;
    private AlarmManager alarmManager;
    private ShadowAlarmManager alarms;
    private NotificationManager notificationManager;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        GameRunner.start();
        app = RuntimeEnvironment.getApplication();
        alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        alarms = shadowOf(alarmManager);
        notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications = shadowOf(notificationManager);
    }

    @Test
    public void reminderIsNotifiedOnlyWhileTheGameIsAwayAndErased() throws Exception {
        // NativeLib is instrumented, so its clock is Robolectric's
        long before = ShadowSystem.currentTimeMillis();
        // The delay is in seconds: with 60 the trigger must fall 60000 to 70000 ms after the time
        // read before the call, and the upper bound leaves room for time passing.
        GameRunner.call("libO7_CreateNotification r1 \"Come back\" 60");
        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertTrue(alarm.triggerAtTime >= before + 60000 && alarm.triggerAtTime < before + 70000);

        // The alarm is fired while the game is still in the foreground, which drops the reminder.
        alarm.operation.send();
        GameRunner.idle();
        assertEquals("dropped while the game is visible", 0, notifications.size());

        // After the pause, firing the same alarm posts the notification checked below.
        GameRunner.call("pause");
        alarm.operation.send();
        GameRunner.idle();
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals(app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back", notification.extras.getString(Notification.EXTRA_TEXT));
        // The small icon is the "push_message" drawable looked up by name in the app's package.
        assertEquals(app.getResources().getIdentifier("push_message", "drawable", app.getPackageName()),
                notification.getSmallIcon().getResId());
        // The notification's channel carries a sound.
        assertNotNull(notificationManager.getNotificationChannel(notification.getChannelId()).getSound());

        GameRunner.call("libO7_CreateNotification r2 Later 120");
        // Erasing cancels the r2 alarm that is still pending and removes the r1 notification
        // already posted.
        GameRunner.call("libO7_EraseAllNotifications");
        assertEquals(0, notifications.size());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void rebootRearmsTheRemindersStillToCome() throws Exception {
        // createNotification takes an absolute time in milliseconds: "past" is 10 s ago and "soon"
        // 60 s ahead.
        MainActivity.getInstance().createNotification("past", "Gone", System.currentTimeMillis() - 10000);
        MainActivity.getInstance().createNotification("soon", "Later", System.currentTimeMillis() + 60000);
        // Cancels every alarm, so any alarm present after the broadcast was created by the boot
        // handling.
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            alarmManager.cancel(alarm.operation);
        }

        // Setting the package makes the broadcast reach the app's own receiver.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        GameRunner.idle();

        List<ScheduledAlarm> rearmed = alarms.getScheduledAlarms();
        assertEquals(1, rearmed.size());
        // Only one alarm comes back, and its intent carries intentId 1, the id this test expects
        // for the "soon" reminder.
        assertEquals(1, shadowOf(rearmed.get(0).operation).getSavedIntent().getIntExtra("intentId", -1));
    }
}
