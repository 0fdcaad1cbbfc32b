/*
 * Resolves the icon and sound names to resource ids in the app's own package and sets up the
 * "push" channel on Android O and later, or puts the sound on the builder before that. It then
 * builds a notification whose tap launches the app's launch activity carrying the "swamp" extra,
 * and posts it under the intentId. A later message with the same id replaces the notification
 * still shown.
 */
package com.ixtenix.funnetworks.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import com.ixtenix.funnetworks.util.Logger;

/**
 * Shows a message as a notification. The intent carries "short" (title), "long" (text), "sound"
 * (raw resource name), "icon" (drawable name), "swamp" (message id, handed to the app when the
 * notification is opened) and "group"; the notification id is the "intentId" extra.
 */
public class PushHandler {
    private static final String TAG = PushHandler.class.getSimpleName();
    private static final String CHANNEL_ID = "push";

    public static void onMessage(Context context, Intent intent) {
        String pkg = context.getPackageName();
        // getIdentifier returns 0 for a name that is not found; a sound id of 0 leaves soundUri
        // null, meaning no custom sound.
        int icon = context.getResources().getIdentifier(intent.getStringExtra("icon"), "drawable", pkg);
        int sound = context.getResources().getIdentifier(intent.getStringExtra("sound"), "raw", pkg);
        Uri soundUri = sound == 0 ? null : Uri.parse("android.resource://" + pkg + "/" + sound);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists only updates its name, so the platform
            // keeps the sound set when the channel was first created.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, intent.getStringExtra("short"), NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(soundUri, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
            manager.createNotificationChannel(channel);
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context).setSound(soundUri);
        }
        Intent open = context.getPackageManager().getLaunchIntentForPackage(pkg);
        open.putExtra("swamp", intent.getStringExtra("swamp"));
        int id = intent.getIntExtra("intentId", 0);
        // The notification id is also the PendingIntent request code, so each id gets its own
        // PendingIntent, and FLAG_UPDATE_CURRENT gives an existing one with the same id the new
        // "swamp" extra.
        builder.setSmallIcon(icon)
                .setContentTitle(intent.getStringExtra("short"))
                .setContentText(intent.getStringExtra("long"))
                .setGroup(intent.getStringExtra("group"))
                .setContentIntent(PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setAutoCancel(true);
        Logger.debug(TAG, "Notification " + id + ": " + intent.getStringExtra("long"));
        manager.notify(id, builder.build());
    }

    /** Removes the notifications that are still shown. */
    public static void clearExpandedNotifications(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }
}
