/*
 * Covers local notifications scheduled through FrameworkWrapper. Each schedule sets a wakeup alarm
 * on the elapsed-realtime clock and appends an identifier to the activity's "alarm" preference.
 * Firing an alarm posts a notification on the framework's channel, and its content intent
 * relaunches the game activity, which then exposes the payload. removeAllNotifications clears the
 * alarms, the posted notifications and the stored identifier list.
 */
package com.hg.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.SystemClock;

import com.hg.android.cocos2dx.Application;
import com.hg.framework.core.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

public class NotificationTest extends GameTestCase
{
    private ShadowAlarmManager alarms()
    {
        return shadowOf((AlarmManager)activity.getSystemService(Context.ALARM_SERVICE));
    }

    private NotificationManager notifications()
    {
        return (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Fires the next alarm and returns the notification it posted. */
    private Notification fire()
    {
        // Fires the earliest alarm, idles so the posting work runs, then takes the most recently
        // posted notification.
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        idle();
        return shadowOf(notifications()).getAllNotifications().get(shadowOf(notifications()).size() - 1);
    }

    @Test
    public void aScheduledNotificationIsPostedAndStartsTheGame()
    {
        FrameworkWrapper.startup();
        // The delay passed to scheduleNotification is in seconds, so 60 becomes now + 60000 ms on
        // this clock.
        long now = SystemClock.elapsedRealtime();
        FrameworkWrapper.scheduleNotification("Title", "Text", null, "moregames_button", true, 60, "payload");
        FrameworkWrapper.scheduleNotification("Later", "Other text", null, null, true, 3600, "later payload");
        // The earliest alarm is the 60-second one, even though two alarms are scheduled.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        assertEquals(now + 60000, alarm.getTriggerAtMs());
        String identifiers = activity.getPreferences(Context.MODE_PRIVATE).getString("alarm", "");
        // Each schedule appends an int identifier followed by ";", so two schedules give two
        // entries.
        assertTrue(identifiers.matches("-?\\d+;-?\\d+;"));

        Notification posted = fire();
        assertEquals("Title", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Text", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("com.hg.framework.core.notificationChannel", posted.getChannelId());
        assertEquals(R.drawable.moregames_button, posted.getSmallIcon().getResId());
        // The first stored identifier is the notification id of the first alarm.
        assertEquals(posted, shadowOf(notifications()).getNotification(Integer.parseInt(identifiers.split(";")[0])));

        assertNull(FrameworkWrapper.getNotificationData());
        assertFalse(FrameworkWrapper.hasPendingNotification());
        // The payload and the pending flag appear only after the game is launched from the
        // notification's saved intent.
        Robolectric.buildActivity(Application.class, shadowOf(posted.contentIntent).getSavedIntent()).setup();
        assertEquals("payload", FrameworkWrapper.getNotificationData());
        assertTrue(FrameworkWrapper.hasPendingNotification());
    }

    @Test
    public void removeAllNotificationsCancelsEveryAlarm()
    {
        FrameworkWrapper.scheduleNotification("Title", "First", null, null, true, 60, null);
        FrameworkWrapper.scheduleNotification("Title", "Second", null, null, true, 120, null);
        assertEquals(2, alarms().getScheduledAlarms().size());
        // A notification posted outside the framework is also removed, since the count drops to 0.
        notifications().notify(1, new Notification());

        FrameworkWrapper.removeAllNotifications();
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertEquals(0, shadowOf(notifications()).size());
        // The list is kept as an empty string rather than removed; with a null default, a removed
        // key would read as null.
        assertEquals("", activity.getPreferences(Context.MODE_PRIVATE).getString("alarm", null));
    }
}
