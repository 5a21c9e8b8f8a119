/*
 * Lets Unity code schedule and cancel local notifications by ID and shows them when due. Below
 * Android O, SetNotification packs the details into Intent extras and sets an alarm that
 * broadcasts back to this receiver. onReceive then reads those extras and calls
 * NotificationUtils.SetNotification. From O on, it hands title, message and ID to
 * MyNotificationJobService instead. CancelNotification takes the same branch, so it rebuilds the
 * alarm's PendingIntent or cancels the job for that ID. Both static entry points take their
 * context from UnityPlayer.currentActivity.
 */
package jp.co.valmevia.notificationsupport;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PersistableBundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

//通知用マネージャークラス
public class UnityNotificationManager extends BroadcastReceiver {
    /**
     * delaytime is in milliseconds from now. The same id serves as the alarm request code, the
     * job's caller ID and the notification ID, so one pending notification exists per id.
     */
    public static void SetNotification(int id, long delaytime, String title, String msg, String ticker, int sound, int vibrate, int lights, String largeIcon, String smallIcon, int color, String activity) {

        Activity a = UnityPlayer.currentActivity;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            AlarmManager am = (AlarmManager) a.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(a, UnityNotificationManager.class);
            intent.putExtra("ticker", ticker);
            intent.putExtra("title", title);
            intent.putExtra("message", msg);
            intent.putExtra("id", id);
            intent.putExtra("color", color);
            // Unity passes flags as ints; only 1 becomes true.
            intent.putExtra("sound", sound == 1);
            intent.putExtra("vibrate", vibrate == 1);
            intent.putExtra("lights", lights == 1);
            intent.putExtra("l_icon", largeIcon);
            intent.putExtra("s_icon", smallIcon);
            intent.putExtra("activity", activity);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // On M and later setExact is used for exact timing, while older versions use set.
                // Either way the alarm wakes the device.
                am.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delaytime, PendingIntent.getBroadcast(a, id, intent, 0));
                Log.d("Notification", "AlarmManager.setExact");
            } else {
                am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delaytime, PendingIntent.getBroadcast(a, id, intent, 0));
                Log.d("Notification", "AlarmManager.set");
            }
        } else {
            // Only title, message and id reach the job; icons and activity are not carried on this
            // branch.
            PersistableBundle bundle = new PersistableBundle();
            bundle.putString("title", title);
            bundle.putString("message", msg);
            bundle.putInt("id", id);

            // A deadline of 0 makes schedule use its 30000 ms default, so the job must run within
            // 30 s after the delay.
            MyNotificationJobService.schedule(id, a.getApplicationContext(), bundle, delaytime, 0);
            Log.d("Notification", "NotificationJobService.scheduled");
        }
    }

    //アラーム用
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("Notification", "onReceive");
        String title = intent.getStringExtra("title");
        String msg = intent.getStringExtra("message");
        String small = intent.getStringExtra("s_icon");
        String large = intent.getStringExtra("l_icon");
        String activity = intent.getStringExtra("activity");
        // A missing id reads as 0.
        int id = intent.getIntExtra("id", 0);

        Log.d("Notification", msg);

        Class<?> cls = null;
        try {
            // The activity to open is given by its fully qualified class name, as passed into
            // SetNotification.
            cls = Class.forName(activity);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        Intent mainActivity = new Intent(context, cls);

        NotificationUtils.SetNotification(context, mainActivity, id, title, msg, small, large);
    }

    /**
     * Manifestから自アプリのアイコンを取得する
     *
     * @return アイコンのリソースID（取得できない場合は0）
     */
    private final int generateAppIcon(Context cnt) {
        final PackageManager pm = cnt.getPackageManager();
        ApplicationInfo ai = null;
        try {
            ai = pm.getApplicationInfo(cnt.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
        int appIconResId = ai.icon;

        Log.d("Unity Native", "appIconResId" + appIconResId);

        return appIconResId;
    }

    //アラームキャンセル
    public static void CancelNotification(int id) {
        Activity a = UnityPlayer.currentActivity;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            AlarmManager am = (AlarmManager) a.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(a, UnityNotificationManager.class);

            // Extras are not part of PendingIntent matching, so a bare Intent to this receiver
            // with the same request code finds the alarm's PendingIntent. FLAG_NO_CREATE returns
            // null instead of creating one when none exists.
            PendingIntent pendingIntent =
                    PendingIntent.getBroadcast(a, id, intent, PendingIntent.FLAG_NO_CREATE);
            if (pendingIntent != null) {
                am.cancel(pendingIntent);
                // Cancelling the PendingIntent as well removes it from the system, so a later
                // FLAG_NO_CREATE lookup for this id gets null.
                pendingIntent.cancel();
            }
        } else {
            // Passes the same id that SetNotification used as the caller ID, so the matching job
            // is removed.
            MyNotificationJobService.cancel(id, a.getApplicationContext());
        }
    }
}
