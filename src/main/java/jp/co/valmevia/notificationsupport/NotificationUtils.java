/*
 * Builds and posts a single notification whose tap opens the given Intent. Title, text, small icon
 * and large icon are set only when their arguments are non-empty. On Android O and later it first
 * registers the default channel, named after the app, on every call. The notification is posted
 * under the given ID, so a later call with the same ID replaces it.
 */
package jp.co.valmevia.notificationsupport;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class NotificationUtils {

    public static void SetNotification(Context context, Intent intent, int id, String title, String msg, String small, String large) {
        NotificationManager
                notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Resources r = context.getResources();

        PendingIntent
                contentIntent =
                PendingIntent.getActivity(context, MyAppDefinition.REQUEST_CODE, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, MyAppDefinition.NOTIFICATION_CHANNEL_ID);
        builder.setContentIntent(contentIntent);
        if (null != title && 0 < title.length()) {
            builder.setContentTitle(title);
        }
        if (null != msg && 0 < msg.length()) {
            builder.setTicker(msg);
            builder.setContentText(msg);
        }

        builder.setWhen(System.currentTimeMillis());
        // DEFAULT_ALL applies the default sound, vibration and lights.
        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setAutoCancel(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            if (null != small && 0 < small.length()) {
                // The small icon is found by name among the app's drawables. The framework returns
                // 0 when no drawable has that name.
                int iconId = r.getIdentifier(small, "drawable", context.getPackageName());
                builder.setSmallIcon(iconId);
            }

            // The large argument only switches the large icon on; the bitmap is always the app's
            // own icon from generateAppIcon, not a resource named by the argument.
            if (null != large && 0 < large.length()) {
                int appIconResId = generateAppIcon(context);
                builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), appIconResId));
            }
        }

        Log.d("Notification", "SetNotification : " + msg);

        // Creating a channel again under the same ID keeps the existing channel, so repeating this
        // on each call is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String packageName = context.getPackageName();
            int appNameId = context.getResources().getIdentifier("app_name", "string", packageName);
            CharSequence name = context.getString(appNameId);
            NotificationChannel notificationChannel = new NotificationChannel(MyAppDefinition.NOTIFICATION_CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT);

            notificationManager.createNotificationChannel(notificationChannel);
            builder.setChannelId(MyAppDefinition.NOTIFICATION_CHANNEL_ID);
        }

        notificationManager.notify(id, builder.build());
    }

    /**
     * Manifestから自アプリのアイコンを取得する
     *
     * @return アイコンのリソースID（取得できない場合は0）
     */
    private static final int generateAppIcon(Context cnt) {
        final PackageManager pm = cnt.getPackageManager();
        ApplicationInfo ai = null;
        try {
            ai = pm.getApplicationInfo(cnt.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
        // The icon field is the application icon resource declared in the manifest.
        int appIconResId = ai.icon;

        Log.d("Unity Native", "appIconResId" + appIconResId);

        return appIconResId;
    }
}
