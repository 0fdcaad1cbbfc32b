/*
 * Schedules local reminders through AlarmManager and turns each firing alarm into a notification
 * via PushHandler. Each reminder takes a slot number from the counter stored under INTENT_ID. Its
 * message, swamp id and time are kept in shared preferences under keys suffixed with that number,
 * and the same number is the PendingIntent request code. setReminder stores a slot and then calls
 * setAlarm, which schedules the alarm and advances the counter. onReceive reads the slot back when
 * the alarm fires, and clearReminders empties every slot below the counter and resets it to 0.
 */
package com.ixtenix.talkingtomcamp.localreminder;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.ixtenix.funnetworks.push.PushHandler;
import com.ixtenix.talkingtomcamp.MainActivity;
import com.ixtenix.talkingtomcamp.R;

public class LocalReminderReceiver extends BroadcastReceiver {

	/**
	 * Preferences file shared with LocalReminderRebootReceiver, which reads the counter from it.
	 */
	final static String SHARED_PREFERENCE_NAME = "prefs";
	
	/**
	 * Serves both as the preference key of the next free slot number and as the extra key carrying
	 * a slot number in alarm intents.
	 */
	final static String INTENT_ID = "intentId";
	
	/**
	 * Key prefixes with the slot number appended, e.g. slot 3's text is stored under
	 * reminderText3.
	 */
	private final static String REMINDER_SWAMP_ID = "reminderSwampId";
	private final static String REMINDER_MSG = "reminderText";
	private final static String REMINDER_TS = "reminderMiliseconds";

    private static final String TAG = LocalReminderReceiver.class.getSimpleName();
	
	@Override
	public void onReceive(Context c, Intent intent) {
		
		// No notification is raised while the main activity is visible, and intents without extras
		// are ignored.
		if(MainActivity.isVisible()==false && intent.getExtras()!=null){ 

			int intentId = intent.getExtras().getInt(INTENT_ID);

			SharedPreferences sharedPref = c.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
			// A cleared or missing slot yields null message and swamp id, which are passed on
			// unchanged.
			String msg = sharedPref.getString(REMINDER_MSG+intentId, null);
			String swampId = sharedPref.getString(REMINDER_SWAMP_ID+intentId, null);
        	
        	Intent i = new Intent();
        	i.putExtra("short", c.getString(R.string.app_name));
        	i.putExtra("long", msg); 
        	i.putExtra("sound", "ttc_notification"); 
        	i.putExtra("icon", "push_message");
            i.putExtra("swamp", swampId);
            i.putExtra(INTENT_ID, intentId);
            // The slot number as a string doubles as the notification group.
            i.putExtra("group", intentId+"");
        	PushHandler.onMessage(c, i);
		}
	}
	
	public static void setAlarm(Context c, int intentId, boolean shouldIncrement) {

			SharedPreferences sharedPref = c.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
			
			// A time of 0 marks a slot that is empty or was cleared, so nothing is scheduled for
			// it.
			long scheduleTime = sharedPref.getLong(REMINDER_TS+intentId, 0);
			if(scheduleTime != 0)
			{
                AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
                Intent i = new Intent(c, LocalReminderReceiver.class);
                i.putExtra(INTENT_ID, intentId);
                PendingIntent pi = PendingIntent.getBroadcast(c, intentId, i, 0);
                // Any earlier alarm for this slot is cancelled first. PendingIntent matching
                // ignores extras, so the request code alone identifies the slot.
                am.cancel(pi);

				// Only a new reminder passes true. It is scheduled whatever its time, and the
				// counter moves past its slot, e.g. slot 4 leaves the counter at 5.
				if(shouldIncrement)
				{
					// setExact keeps the alarm from being batched on KitKat and later.
					if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
					    am.set(AlarmManager.RTC_WAKEUP, scheduleTime, pi);
					}else{
					    am.setExact(AlarmManager.RTC_WAKEUP, scheduleTime, pi);
					}
					SharedPreferences.Editor editor = sharedPref.edit();
					editor.putInt(INTENT_ID, intentId+1).commit();
				}
				else if(scheduleTime > System.currentTimeMillis())
				{
					// only reschedule reminders that have not passed yet
					if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
					{
					    am.set(AlarmManager.RTC_WAKEUP, scheduleTime, pi);
					}else{
					    am.setExact(AlarmManager.RTC_WAKEUP, scheduleTime, pi);
					}
				}
			}
	}

	/**
	 * commit writes synchronously, so the values are stored before setAlarm reads the time back.
	 */
	private static void storeToPreferences(SharedPreferences.Editor editor, int intentId, String id, String msg, long timeInMilliseconds)
	{
		editor.putString(REMINDER_MSG+intentId, msg);
		editor.putString(REMINDER_SWAMP_ID+intentId, id);

		editor.putLong(REMINDER_TS+intentId, timeInMilliseconds);
		editor.commit();
	}
	
	/**
	 * The slot used is the current counter value, and setAlarm then increments it, so consecutive
	 * calls get slots 0, 1, 2 and so on.
	 */
	public static void setReminder(Context c, String id, String msg, long timeInMilliseconds) {

				SharedPreferences sharedPref = c.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
				
				int intentId = sharedPref.getInt(INTENT_ID, 0);
				SharedPreferences.Editor editor = sharedPref.edit();
				storeToPreferences(editor, intentId, id, msg, timeInMilliseconds);

				setAlarm(c, intentId, true);
				
	}
	
	public static void clearReminders(Context c) {

				NotificationManager manager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
				// Removes every notification of the app, not only the reminder ones.
				manager.cancelAll();

				SharedPreferences sharedPref = c.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = sharedPref.edit();

				int intentId = sharedPref.getInt(INTENT_ID, 0);
				
                AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
				for(int i=0; i<intentId; ++i)
				{
					// Storing a 0 time marks the slot empty, so setAlarm and the reboot receiver
					// skip it.
					storeToPreferences(edit, i, null, null, 0);

	                Intent iLRR = new Intent(c, LocalReminderReceiver.class);
	                iLRR.putExtra(INTENT_ID, i);
                    iLRR.putExtra("group", i+"");
					PendingIntent pi = PendingIntent.getBroadcast(c, i, iLRR, 0);

					am.cancel(pi);
				}

                PushHandler.clearExpandedNotifications(c);
				// storeToPreferences has already committed each cleared slot, so this commit
				// writes only the counter reset.
				edit.putInt(INTENT_ID, 0);
				edit.commit();
	}
}
