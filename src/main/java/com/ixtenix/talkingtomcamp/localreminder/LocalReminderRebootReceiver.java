/*
 * Re-registers stored reminder alarms after the app receives a broadcast such as a device restart.
 * It walks every reminder slot from 0 up to the stored counter.
 */
package com.ixtenix.talkingtomcamp.localreminder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class LocalReminderRebootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		SharedPreferences sharedPref = context.getSharedPreferences(LocalReminderReceiver.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
		int maxIntentId = sharedPref.getInt(LocalReminderReceiver.INTENT_ID, 0);

		// re-register all stored reminders that are still in the future
		for(int i=0; i<maxIntentId; ++i)
		{
			// Passing false keeps the counter unchanged and lets setAlarm skip empty slots and
			// times already past.
			LocalReminderReceiver.setAlarm(context, i, false);
		}
		
	}

}
