/*
 * Holds the fixed notification ID, channel ID and PendingIntent request code shared across the
 * package.
 */
package jp.co.valmevia.notificationsupport;

public class MyAppDefinition {
    public static final int NOTIFICATION_ID = 1;
    public static final String NOTIFICATION_CHANNEL_ID = "default_channel_id";
    public static final int REQUEST_CODE = 10385;
}
