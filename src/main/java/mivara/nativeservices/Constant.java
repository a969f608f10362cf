/*
 * Holds the string keys shared by Util and AlarmReceiver. Some are resource names resolved at
 * runtime with getIdentifier, and the others are keys into default shared preferences. The daily
 * and interval alarms share the hour, minute, title and content keys.
 */
package mivara.nativeservices;

public class Constant {
    /**
     * These three must match resource names in the app package, such as the drawable ic_small.
     */
    static public final String SMALL_ICON_RESOURCE = "ic_small";
    static public final String NOTIFY_CHANNEL_NAME = "notify_channel_name";
    static public final String NOTIFY_CHANNEL_DESCRIPTION = "notify_channel_description";

    static public final String REGISTER_DAY_ALARM = "register_day_alarm";
    static public final String NOTIFY_DAY_CHANNEL = "notify_day_channel";
    static public final String NOTIFY_TIME_CHANNEL = "notify_time_channel";
    static public final String NOTIFY_HOUR = "notify_hour";
    static public final String NOTIFY_MINUTE = "notify_minute";
    static public final String NOTIFY_CONTENT = "notify_content";
    static public final String NOTIFY_TITLE = "notify_title";
    static public final String NOTIFY_ID = "notify_id";
    static public final String REGISTER_TIME_ALARM = "register_time_alarm";
    static public final String NOTIFY_DELAY = "notify_delay";
    static public final String REGISTER_NOTIFICATION_CHANNEL = "register_notification_channel";

}
