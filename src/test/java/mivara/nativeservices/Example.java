/*
 * Runs the library once from start to finish and prints each result instead of asserting. It hands
 * a deep link to Unity, saves image bytes and shares them, schedules two repeating alarms, and
 * fires those alarms into notifications. One activity is the Context for every Util call. Its
 * shadow queues the activities that get started, so each share that starts a chooser is followed
 * by printChooser, which takes that chooser off the queue. Alarms are fired by sending their
 * PendingIntents and then idling the main looper, which runs AlarmReceiver.
 */
package mivara.nativeservices;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.Arrays;

/**
 * The host's part, run by `mvn -q test -Dtest=Example`: Android launches DeepLinkActivity with a
 * link, a Unity script calls Util, and a scheduled alarm fires AlarmReceiver.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        // A short byte array is passed as the image. It is later printed back from the saved file
        // to show that the bytes were stored as given.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10};
        DeepLinkActivity activity = Robolectric.buildActivity(DeepLinkActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://game.example/invite?code=42"))).setup().get();
        // These are the messages the activity sent to Unity for the launch link.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            System.out.println("Handed to Unity: " + item.msg);
        }
        System.out.println("resolveIntentAction: " + Util.resolveIntentAction(activity));

        // An empty result means the save succeeded; on failure an error text is returned instead,
        // as UtilTest shows.
        System.out.println("SaveImageToExternalFolder: \"" + Util.SaveImageToExternalFolder("Snapshots", png) + "\"");
        // The file name is generated, so the saved file is found by listing the folder. saved[0]
        // expects the folder to hold only this file.
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Snapshots").listFiles();
        System.out.println("  saved " + saved[0] + ": " + Arrays.toString(Util.readFileContent(saved[0].getPath())));

        System.out.println("ShareImage: \"" + Util.ShareImage(activity, "Share your score", "I scored 42!", png) + "\"");
        printChooser(activity);
        // com.example.chat is not installed yet, so the call returns the given fallback text and
        // starts nothing. That is why no printChooser follows it.
        System.out.println("ShareImageToApp (not installed): \""
                + Util.ShareImageToApp(activity, "com.example.chat", "Share", "I scored 42!", "NOT INSTALLED", png) + "\"");
        PackageInfo chat = new PackageInfo();
        chat.packageName = "com.example.chat";
        // Registering the package with the shadow PackageManager lets the same call go through,
        // with the share aimed at that package.
        shadowOf(activity.getPackageManager()).installPackage(chat);
        System.out.println("ShareImageToApp (installed): \""
                + Util.ShareImageToApp(activity, "com.example.chat", "Share", "I scored 42!", "NOT INSTALLED", png) + "\"");
        printChooser(activity);

        AlarmManager alarmManager = activity.getSystemService(AlarmManager.class);
        Util.StartRepeatDayNotification(activity, "daily_reward", 9, 30, "Daily reward", "Your chest is ready");
        printAlarms(alarmManager);
        // Repeats every 30 minutes from 08:00. printAlarms after each call shows what is scheduled
        // at that point.
        Util.StartRepeatTimeNotification(activity, "energy", 8, 0, 30, "Energy", "Your energy is full");
        printAlarms(alarmManager);

        // Sends each PendingIntent at once instead of waiting for its trigger time. The broadcast
        // reaches AlarmReceiver only when the main looper is idled on the next line.
        for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // Prints what AlarmReceiver posted, with the title and text saved by the most recent
        // schedule.
        for (Notification n : shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("Notification on channel " + n.getChannelId() + ": "
                    + n.extras.getString(Notification.EXTRA_TITLE) + " / " + n.extras.getString(Notification.EXTRA_TEXT));
        }
    }

    private static void printChooser(DeepLinkActivity activity) {
        // getNextStartedActivity removes the intent it returns, so each chooser is printed only
        // once.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        System.out.println("  started " + chooser.getAction() + " \"" + chooser.getCharSequenceExtra(Intent.EXTRA_TITLE)
                + "\" over " + share.getAction() + " " + share.getType() + " package=" + share.getPackage()
                + " stream=" + share.getParcelableExtra(Intent.EXTRA_STREAM) + " text=\"" + share.getStringExtra(Intent.EXTRA_TEXT) + "\"");
    }

    private static void printAlarms(AlarmManager alarmManager) {
        for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            // triggerAtTime is epoch milliseconds and interval is in milliseconds, so dividing by
            // 60000 gives minutes. A daily alarm prints 1440.
            System.out.println("  alarm " + shadowOf(alarm.operation).getSavedIntent().getAction() + " at "
                    + new java.util.Date(alarm.triggerAtTime) + " every " + alarm.interval / 60000 + " min");
        }
    }
}
