/*
 * Turns a fired alarm back into a posted notification. The notification and its identifier travel
 * as intent extras and are handed to the system notification manager.
 */
package com.hg.framework;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Reached by the alarm that scheduleNotification sets; posts the notification that the alarm
 * carries.
 */
public class NotificationReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Notification notification = intent.getParcelableExtra(FrameworkWrapper.EXTRA_NOTIFICATION);
        // A missing identifier defaults to 0, and posting under an identifier that is already
        // shown replaces that notification.
        int notificationIdentifier = intent.getIntExtra(FrameworkWrapper.EXTRA_NOTIFICATION_ID, 0);
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(notificationIdentifier, notification);
    }
}
