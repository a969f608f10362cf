/*
 * Static helpers that work with an Android context: saving or sharing PNG bytes, small file read
 * and write routines, and repeating alarms that AlarmReceiver turns into notifications. The image
 * methods return an empty string on success and an exception message or caller text otherwise,
 * instead of throwing. The two scheduling methods keep their last settings in default shared
 * preferences and reschedule only when a setting changed. Each alarm intent carries its channel id
 * as the action, so CancelAlarm can rebuild a matching one.
 */
package mivara.nativeservices;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.UUID;

public class Util {

    /**
     * Chunk size for readFileContent; it only limits how many bytes each read asks for.
     */
    private static final int DEFAULT_BUFFER_LENGTH = 4096;//default buffer
    /**
     * Saves into a subfolder of the public Pictures directory, e.g. folder "Shots" gives
     * Pictures/Shots/<random UUID>.png, so each call creates a new file instead of overwriting.
     */
    public static String SaveImageToExternalFolder(String folder, byte[] imageData)
    {
        try{
            File dir  = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            File path = new File(dir, folder);
            if(!path.exists())
            {
                // mkdirs also creates missing parent folders, and false means the folder could not
                // be made, which is reported as text that includes the folder name.
                if(!path.mkdirs())
                {
                    return "CREATE DIRECTORY ERROR: " + folder;
                }
            }
            //generate a unique filename
            String fileName = UUID.randomUUID() + ".png";
            File out = new File(path, fileName);
            writeFile(out, imageData);
            return "";
        }
        catch (Exception e){
            // getMessage can be null for some exceptions, so callers may receive null as well as
            // error text.
            return e.getMessage();
        }
    }

    /**
     * Writes to one fixed file in app-private storage, overwriting the previous share image. It
     * then exposes the file through a FileProvider content URI so the chosen app can read it.
     */
    public static String ShareImage(Context context, String title, String text, byte[] imageData)
    {
        try{
            File dir  = context.getFilesDir();
            String fileName = "ShareImage.png";
            File path = new File(dir, fileName);
            writeFile(path, imageData);

            // FileProvider requires this authority to equal the one declared for the provider,
            // here the package name.
            String authority = context.getPackageName();
            Uri imageUri = FileProvider.getUriForFile(context, authority, path);
            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_STREAM, imageUri);
            share.putExtra(Intent.EXTRA_TEXT, text);
            share.setType("image/png");
            context.startActivity(Intent.createChooser(share, title));
            // An empty string is returned as soon as the chooser has been started, before the user
            // picks a target.
            return "";
        }
        catch (Exception e){
            return e.getMessage();
        }
    }
    /**
     * Works like ShareImage but is limited to one package. When that package is absent, it returns
     * the caller-given notInstalledReturn before any file is written.
     */
    public static String ShareImageToApp(Context context, String packageName, String title, String text, String notInstalledReturn, byte[] imageData)
    {
        try{
            if(!isPackageExisted(context, packageName))
            {
                return notInstalledReturn;
            }
            File dir  = context.getFilesDir();
            String fileName = "ShareImage.png";
            File path = new File(dir, fileName);
            writeFile(path, imageData);

            String authority = context.getPackageName();
            Uri imageUri = FileProvider.getUriForFile(context, authority, path);
            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_STREAM, imageUri);
            share.putExtra(Intent.EXTRA_TEXT, text);
            // setPackage restricts the intent to the target app, so the chooser lists only that
            // app's matching activities.
            share.setPackage(packageName);
            share.setType("image/png");
            context.startActivity(Intent.createChooser(share, title));
            return "";
        }
        catch (Exception e){
            return e.getMessage();
        }
    }
    /**
     * Scans the installed application list in order and returns true at the first exact
     * package-name match.
     */
    public static boolean isPackageExisted(Context context,String targetPackage){
        for (ApplicationInfo packageInfo : context.getPackageManager().getInstalledApplications(0)) {
            if(packageInfo.packageName.equals(targetPackage)) return true;
        }
        return false;
    }


    /**
     * Reads until read returns -1, appending only the len bytes each call filled. For example, a
     * 10,000-byte stream may arrive as reads of 4096, 4096 and 1808 bytes. Closing the
     * ByteArrayOutputStream does not stop toByteArray from returning the collected bytes.
     */
    public static byte[] readFileContent(InputStream inputStream)
            throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buff = new byte[DEFAULT_BUFFER_LENGTH];
        int len;
        try {
            while (true) {
                //reading from the stream
                len = inputStream.read(buff);
                if (len == -1) {
                    break;
                } else {
                    out.write(buff, 0, len);
                }
            }
        } finally {
            //close the stream, also when a read fails
            inputStream.close();
        }
        //flush the stream
        out.flush();
        //close the  stream
        out.close();
        //return file content as byte array
        return out.toByteArray();
    }
    /**
     * Opens the file and hands the stream to the overload above, which closes it.
     */
    public static byte[] readFileContent(String filePath)
            throws Exception
    {
        FileInputStream inputStream = new FileInputStream(new File(filePath));
        return readFileContent(inputStream);
    }

    public static void writeFile(String path, byte[] data)
            throws Exception
    {
        writeFile(new File(path), data);
    }

    /**
     * FileOutputStream creates the file or truncates an existing one, and the parent folder must
     * already exist. The finally block closes the stream even when write throws.
     */
    public static void writeFile(File file, byte[] data)
            throws Exception
    {
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
            out.flush();
        } finally {
            out.close();
        }

    }

    public static void ScheduleNotification(){
    }

    /**
     * Specified notification will alarm at (hour, minute) every single day.
     */
    public static void StartRepeatDayNotification(Context context, String channelID, int hour, int minute, String title, String content){
        // The first call stores every setting and sets the alarm. Later calls compare the
        // arguments with the stored values and reschedule only when one differs, so repeating a
        // call with the same values leaves a running alarm untouched.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean registerDayAlarm = sharedPreferences.getBoolean(Constant.REGISTER_DAY_ALARM, false);
        if(!registerDayAlarm)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(Constant.REGISTER_DAY_ALARM,true);
            editor.putInt(Constant.NOTIFY_HOUR, hour);
            editor.putInt(Constant.NOTIFY_MINUTE, minute);
            editor.putString(Constant.NOTIFY_TITLE, title);
            editor.putString(Constant.NOTIFY_CONTENT, content);
            editor.putString(Constant.NOTIFY_DAY_CHANNEL, channelID);
            editor.commit();
            SetDayAlarm(context, channelID, hour, minute);
        }
        else
        {
            int savedHour = sharedPreferences.getInt(Constant.NOTIFY_HOUR, -1);
            int savedMinute = sharedPreferences.getInt(Constant.NOTIFY_MINUTE, -1);
            String savedTitle = sharedPreferences.getString(Constant.NOTIFY_TITLE,null);
            String savedContent = sharedPreferences.getString(Constant.NOTIFY_CONTENT,null);
            String savedChannel = sharedPreferences.getString(Constant.NOTIFY_DAY_CHANNEL,null);

            // title, content and channelID must be non-null, since equals is called on them.
            // Missing keys read back as -1 or null, so they always count as a change.
            if(hour != savedHour || minute != savedMinute || !title.equals(savedTitle) || !content.equals(savedContent) || !channelID.equals(savedChannel))
            {
                //update new setting
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt(Constant.NOTIFY_HOUR, hour);
                editor.putInt(Constant.NOTIFY_MINUTE, minute);
                editor.putString(Constant.NOTIFY_TITLE, title);
                editor.putString(Constant.NOTIFY_CONTENT, content);
                editor.putString(Constant.NOTIFY_DAY_CHANNEL, channelID);
                editor.commit();
                //cancel previous alarm
                if(savedChannel != null && savedChannel.length()>0) CancelAlarm(context, savedChannel);
                //set new alarm
                SetDayAlarm(context, channelID, hour, minute);
            }
        }

    }

    /**
     * Specified notification will alarm in a recurring period, at (hour, minute) and each delay minutes after.
     */
    public static void StartRepeatTimeNotification(Context context, String channelID, int hour, int minute, int delay, String title, String content){
        // Follows the same pattern as the daily method, with an extra delay, its own registration
        // flag and its own channel key. The hour, minute, title and content keys are the same ones
        // the daily method writes.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean registerTimeAlarm = sharedPreferences.getBoolean(Constant.REGISTER_TIME_ALARM, false);
        if(!registerTimeAlarm)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(Constant.REGISTER_TIME_ALARM,true);
            editor.putInt(Constant.NOTIFY_HOUR, hour);
            editor.putInt(Constant.NOTIFY_MINUTE, minute);
            editor.putInt(Constant.NOTIFY_DELAY, delay);
            editor.putString(Constant.NOTIFY_TITLE, title);
            editor.putString(Constant.NOTIFY_CONTENT, content);
            editor.putString(Constant.NOTIFY_TIME_CHANNEL, channelID);
            editor.commit();
            SetTimeAlarm(context, channelID, hour, minute, delay);
        }
        else
        {
            int savedHour = sharedPreferences.getInt(Constant.NOTIFY_HOUR, -1);
            int savedMinute = sharedPreferences.getInt(Constant.NOTIFY_MINUTE, -1);
            int savedDelay = sharedPreferences.getInt(Constant.NOTIFY_DELAY, -1);
            String savedTitle = sharedPreferences.getString(Constant.NOTIFY_TITLE,null);
            String savedContent = sharedPreferences.getString(Constant.NOTIFY_CONTENT,null);
            String savedChannel = sharedPreferences.getString(Constant.NOTIFY_TIME_CHANNEL,null);

            // Because both schedulers store under the same keys, a daily call with other values
            // makes the next interval call with unchanged arguments see a change and reschedule.
            if(hour != savedHour || minute != savedMinute || delay != savedDelay || !title.equals(savedTitle) || !content.equals(savedContent) || !channelID.equals(savedChannel))
            {
                //update new setting
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean(Constant.REGISTER_TIME_ALARM,true);
                editor.putInt(Constant.NOTIFY_HOUR, hour);
                editor.putInt(Constant.NOTIFY_MINUTE, minute);
                editor.putInt(Constant.NOTIFY_DELAY, delay);
                editor.putString(Constant.NOTIFY_TITLE, title);
                editor.putString(Constant.NOTIFY_CONTENT, content);
                editor.putString(Constant.NOTIFY_TIME_CHANNEL, channelID);
                editor.commit();
                //cancel previous alarm
                if(savedChannel != null && savedChannel.length()>0) CancelAlarm(context, savedChannel);
                //set new alarm
                SetTimeAlarm(context, channelID, hour, minute, delay);
            }
        }
    }


    /**
     * Rebuilds an intent with the same receiver class, action and request code 0 as the scheduling
     * methods use, so PendingIntent matching finds the alarm they set.
     */
    static void CancelAlarm(Context context, String channelID)
    {
        Intent alarmIntent = new Intent(context, AlarmReceiver.class);

        alarmIntent.setAction(channelID);
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmMgr.cancel(pending);
    }
    static void SetDayAlarm(Context context, String channelID, int hour, int minute)
    {
        // Start at (hour, minute) today, or tomorrow once that time has passed
        Calendar calendar = Calendar.getInstance();
        // Only hour and minute are set, so seconds and milliseconds come from now. For example, a
        // call at 14:30:25 with (9, 0) gives 09:00:25, already past today, so tomorrow.
        long now = System.currentTimeMillis();
        calendar.setTimeInMillis(now);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        if (calendar.getTimeInMillis() < now) calendar.add(Calendar.DAY_OF_YEAR, 1);

        // Repeat inexactly once a day
        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        //set alarm intent
        Intent alarmIntent = new Intent(context, AlarmReceiver.class);
        // Using the channel id as the action keeps alarms with different ids as separate
        // PendingIntents. A second alarm with the same id replaces the first.
        alarmIntent.setAction(channelID);
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
        // With setInexactRepeating the system may shift deliveries to batch them, so notifications
        // can arrive later than hour:minute.
        alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, pending);
    }
    static void SetTimeAlarm(Context context, String channelID, int hour, int minute, int delay)
    {
        // Start at (hour, minute) today, or tomorrow once that time has passed
        Calendar calendar = Calendar.getInstance();
        // As in SetDayAlarm, seconds and milliseconds are kept from the current time.
        long now = System.currentTimeMillis();
        calendar.setTimeInMillis(now);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        if (calendar.getTimeInMillis() < now) calendar.add(Calendar.DAY_OF_YEAR, 1);

        // Repeat every delay minutes
        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        //set alarm intent
        Intent alarmIntent = new Intent(context, AlarmReceiver.class);
        alarmIntent.setAction(channelID);
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
        // The interval is in milliseconds, e.g. delay 90 gives 90 × 1000 × 60 = 5,400,000 ms. The
        // 1000L makes the product a long, so large delays do not overflow int.
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                delay * 1000L * 60, pending);
    }

    /**
     * Returns the data string of the activity's current intent when it is a VIEW intent, otherwise
     * null. An intent delivered to onNewIntent is seen here only after setIntent has stored it.
     */
    public static String resolveIntentAction(Activity context){
        Intent intent = context.getIntent();
        if(intent != null && Intent.ACTION_VIEW.equals(intent.getAction()))
        {
            return intent.getDataString();
        }
        return null;
    }
}
