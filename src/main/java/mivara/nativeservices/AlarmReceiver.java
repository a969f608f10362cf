/*
 * Posts a notification each time one of the scheduled alarms fires, using the title and text that
 * Util's scheduling methods stored in default shared preferences. On API 26 and up it first
 * creates a notification channel whose id is the package name. A stored boolean makes this happen
 * once, and the channel's name and description are looked up from string resources by name. It
 * then reuses one stored notification id, so each firing replaces the previous notification.
 * Tapping the notification opens the app's launch activity in a fresh task.
 */
package mivara.nativeservices;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.Random;

public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Both texts are read first, and nothing is posted unless both are set, which Util's
     * scheduling methods do before they set an alarm.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String title = sharedPreferences.getString(Constant.NOTIFY_TITLE, null);
        String content = sharedPreferences.getString(Constant.NOTIFY_CONTENT, null);
        //create channel if not yet
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {            // API 26
            // Whether the channel exists is tracked by this stored boolean rather than by asking
            // the system, so clearing app data makes the next firing create it again.
            boolean registerNotificationChannel = sharedPreferences.getBoolean(Constant.REGISTER_NOTIFICATION_CHANNEL, false);
            if(!registerNotificationChannel)
            {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean(Constant.REGISTER_NOTIFICATION_CHANNEL,true);
                editor.commit();

                // getIdentifier returns 0 when the app package has no string resource with that
                // name.
                int nameID = context.getResources().getIdentifier(Constant.NOTIFY_CHANNEL_NAME,"string",context.getPackageName());
                int descriptionID = context.getResources().getIdentifier(Constant.NOTIFY_CHANNEL_DESCRIPTION,"string",context.getPackageName());
                CharSequence name = context.getString(nameID);
                String description = context.getString(descriptionID);
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                // The channel id is the package name, the same id the builder below passes, so
                // notifications are posted into this channel.
                NotificationChannel channel = new NotificationChannel(context.getPackageName(), name, importance);
                channel.setDescription(description);
                // Register the channel with the system
                NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
                notificationManager.createNotificationChannel(channel);
            }
        }

        if (title != null && content != null) {
            //check small icon
            int icon_id = context.getResources().getIdentifier(Constant.SMALL_ICON_RESOURCE, "drawable", context.getPackageName());
            // -1 means unset: the first firing draws a non-negative id and saves it for every later one.
            int notificationId = sharedPreferences.getInt(Constant.NOTIFY_ID, -1);
            if (notificationId < 0) {
                notificationId = new Random().nextInt(Integer.MAX_VALUE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt(Constant.NOTIFY_ID, notificationId);
                editor.commit();
            }
            // When no drawable named ic_small exists, getIdentifier gives 0 and nothing is posted
            // for this firing.
            if(icon_id != 0) {
                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(context, context.getPackageName())
                                .setSmallIcon(icon_id)
                                .setContentTitle(title)
                                .setContentText(content)
                                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                                .setAutoCancel(true);
                // FLAG_ACTIVITY_NEW_TASK lets a broadcast receiver's context start an activity,
                // and CLEAR_TASK replaces the app's existing task so it opens fresh.
                Intent onClickIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                onClickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // Request code 0 with FLAG_UPDATE_CURRENT makes every firing reuse one
                // PendingIntent and update it in place.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, onClickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                mBuilder.setContentIntent(pendingIntent);
                // replace any previous notification with the same id
                NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
                notificationManagerCompat.cancel(notificationId);
                notificationManagerCompat.notify(notificationId, mBuilder.build());
            }
        }
    }

}
