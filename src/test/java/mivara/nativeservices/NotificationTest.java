/*
 * Checks Util's alarm scheduling and the notification AlarmReceiver posts when an alarm fires,
 * using Robolectric's shadow AlarmManager and NotificationManager on the application context. A
 * schedule call sets one RTC_WAKEUP repeating alarm whose PendingIntent action is the first string
 * argument. Notifications, however, use a channel named after the package. Firing sends those
 * PendingIntents and idles the main looper so the receiver runs. The tests expect a second
 * schedule to replace the first alarm and later firings to replace the posted notification, so
 * both counts stay at one.
 */
package mivara.nativeservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.jalrirel.wonder.poly.resources.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    private final NotificationManager notificationManager = context.getSystemService(NotificationManager.class);

    private List<ScheduledAlarm> alarms() {
        return shadowOf(alarmManager).getScheduledAlarms();
    }

    private List<Notification> notifications() {
        return shadowOf(notificationManager).getAllNotifications();
    }

    /** Fires every scheduled alarm through its PendingIntent, as Android does. */
    private void fireAlarms() throws Exception {
        for (ScheduledAlarm alarm : alarms()) alarm.operation.send();
        // Sending only queues the broadcast; idling the main looper runs AlarmReceiver before any
        // assertion looks at notifications.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Expects exactly one alarm, RTC_WAKEUP, with the given repeat interval and the channel as its
     * action. Its first trigger must fall at hour:minute local time.
     */
    private void assertAlarm(String channel, int hour, int minute, long interval) {
        assertEquals(1, alarms().size());
        ScheduledAlarm alarm = alarms().get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(interval, alarm.interval);
        assertEquals(channel, shadowOf(alarm.operation).getSavedIntent().getAction());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(hour, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(minute, at.get(Calendar.MINUTE));
        long now = System.currentTimeMillis();
        // This one-day window forces a time that has passed onto the next day. For example, 09:00
        // scheduled at 10:00 must trigger tomorrow, 23 hours ahead, not this morning. The second
        // of slack allows a trigger at a minute that began just before now.
        assertTrue(alarm.triggerAtTime >= now - 1000 && alarm.triggerAtTime < now + AlarmManager.INTERVAL_DAY);
    }

    /** A minute ago: today's time has passed, so the alarm must start tomorrow. */
    private static Calendar aMinuteAgo() {
        Calendar past = Calendar.getInstance();
        past.add(Calendar.MINUTE, -1);
        return past;
    }

    @Test
    public void dayScheduleKeepsItsAlarmAndMovesItToANewChannel() {
        Util.StartRepeatDayNotification(context, "daily", 9, 30, "Hi", "Come back");
        assertAlarm("daily", 9, 30, AlarmManager.INTERVAL_DAY);
        ScheduledAlarm first = alarms().get(0);

        Util.StartRepeatDayNotification(context, "daily", 9, 30, "Hi", "Come back");
        // Scheduling the same channel and time again must leave the existing alarm object in place
        // rather than registering a new one.
        assertSame(first, alarms().get(0));

        // A different channel replaces the alarm, so one alarm remains, now at 20:05 with action
        // evening.
        Util.StartRepeatDayNotification(context, "evening", 20, 5, "Hi", "Come back");
        assertAlarm("evening", 20, 5, AlarmManager.INTERVAL_DAY);

        Calendar past = aMinuteAgo();
        // With today's slot already gone, assertAlarm's window passes only if the first trigger is
        // tomorrow.
        Util.StartRepeatDayNotification(context, "late", past.get(Calendar.HOUR_OF_DAY), past.get(Calendar.MINUTE), "Hi", "Come back");
        assertAlarm("late", past.get(Calendar.HOUR_OF_DAY), past.get(Calendar.MINUTE), AlarmManager.INTERVAL_DAY);
    }

    @Test
    public void timeScheduleRepeatsEveryDelayMinutes() {
        Util.StartRepeatTimeNotification(context, "often", 8, 0, 15, "Hi", "Energy is full");
        // 15 minutes is 900000 ms.
        assertAlarm("often", 8, 0, 15 * 60 * 1000L);
        ScheduledAlarm first = alarms().get(0);

        Util.StartRepeatTimeNotification(context, "often", 8, 0, 15, "Hi", "Energy is full");
        assertSame(first, alarms().get(0));

        Util.StartRepeatTimeNotification(context, "rarely", 8, 0, 90, "Hi", "Energy is full");
        assertAlarm("rarely", 8, 0, 90 * 60 * 1000L);

        Calendar past = aMinuteAgo();
        // 43200 minutes is 30 days. The expected interval, 43200*60 then *1000L = 2592000000 ms,
        // exceeds int range, so the L literal keeps it from overflowing. The first trigger must
        // still land within a day.
        Util.StartRepeatTimeNotification(context, "monthly", past.get(Calendar.HOUR_OF_DAY), past.get(Calendar.MINUTE), 43200, "Hi", "Energy is full");
        assertAlarm("monthly", past.get(Calendar.HOUR_OF_DAY), past.get(Calendar.MINUTE), 43200 * 60 * 1000L);
    }

    @Test
    public void alarmPostsTheSavedNotificationAndReplacesItLater() throws Exception {
        Util.StartRepeatDayNotification(context, "daily", 9, 30, "Hi", "Come back");
        fireAlarms();
        // The schedule is changed between firings, so the posted notification must carry the newer
        // title and text.
        Util.StartRepeatDayNotification(context, "daily", 9, 30, "Hello", "Your reward waits");
        fireAlarms();

        // Both firings used the same id, so the second notification replaced the first.
        assertEquals(1, notifications().size());
        Notification notification = notifications().get(0);
        assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your reward waits", notification.extras.getString(Notification.EXTRA_TEXT));
        // The channel is the package name, not the alarm's action daily.
        assertEquals(context.getPackageName(), notification.getChannelId());
        assertEquals(R.drawable.ic_small, notification.getSmallIcon().getResId());
        Intent onClick = shadowOf(notification.contentIntent).getSavedIntent();
        // Tapping the notification opens DeepLinkActivity.
        assertEquals(DeepLinkActivity.class.getName(), onClick.getComponent().getClassName());
    }

    @Test
    public void noNotificationBeforeAScheduleAndTheChannelIsCreatedOnce() throws Exception {
        // An explicit broadcast with no schedule saved: nothing is posted, but the channel checked
        // below must exist afterwards.
        context.sendBroadcast(new Intent(context, AlarmReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(notifications().isEmpty());

        NotificationChannel channel = notificationManager.getNotificationChannel(context.getPackageName());
        assertEquals("Reminders", channel.getName());
        assertEquals("Scheduled reminders from the game", channel.getDescription());

        notificationManager.deleteNotificationChannel(context.getPackageName());
        context.sendBroadcast(new Intent(context, AlarmReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        // After the channel is deleted, a second broadcast must not recreate it, so creation
        // happens only on the first broadcast.
        assertTrue(notificationManager.getNotificationChannels().isEmpty());
    }

    @Test
    public void theFirstFiringsIdIsKeptSoOneNotificationStays() throws Exception {
        // Each round is a fresh install; a drawn id that isn't kept leaves two notifications.
        for (int round = 0; round < 20; round++) {
            // Clearing default shared preferences and all notifications resets whatever the
            // previous round stored.
            PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
            notificationManager.cancelAll();
            Util.StartRepeatDayNotification(context, "daily", 9, 30, "Hi", "Come back");
            fireAlarms();
            // The second firing must reuse the id the first one used. Twenty rounds make it
            // unlikely that a fresh random id matching the old one by chance hides a missing save.
            fireAlarms();
            assertEquals(1, notifications().size());
        }
    }
}
