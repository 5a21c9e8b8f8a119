/*
 * Checks three ways a notification reaches the device: a job scheduled by
 * UnityNotificationManager, an alarm broadcast, and a Firebase push message. It also checks the
 * deep-link entry activity. setUp starts the Unity activity and fetches the JobScheduler and
 * NotificationManager that every test inspects through Robolectric shadows. Job ids are offset by
 * baseJobId, so a Unity notification id n is looked up as baseJobId + n. assertOpensUnity holds
 * the channel, icons and target activity that the scheduled and pushed notifications share.
 */
package com.tallerex.shirokuro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PersistableBundle;

import com.google.firebase.MessagingUnityPlayerActivity;
import com.google.firebase.messaging.RemoteMessage;
import com.prime31.UnityPlayerNativeActivity;
import com.tallerex.dranobex.sdk.android.R;

import java.util.concurrent.TimeUnit;


import jp.co.valmevia.notificationsupport.MyFirebaseMessagingService;
import jp.co.valmevia.notificationsupport.MyNotificationJobService;
import jp.co.valmevia.notificationsupport.UnityNotificationManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** Local notifications from Unity, push notifications, and the deep-link launch. */
@RunWith(ShirokuroTestRunner.class)
public class NotificationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Base for job ids is the hash of the package name. SetNotification(5, ...) is expected under
     * baseJobId + 5, and MyNotificationJobService.schedule under baseJobId - 1.
     */
    private final int baseJobId = app.getPackageName().hashCode();
    private JobScheduler jobs;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        Host.start(new Intent(app, UnityPlayerNativeActivity.class));
        jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Checks the fields that tie a notification to the game: the default channel, the s_icon
     * resource as small icon, a large icon, and a content intent that starts
     * MessagingUnityPlayerActivity.
     */
    private void assertOpensUnity(Notification n) {
        assertEquals("default_channel_id", n.getChannelId());
        assertEquals(R.drawable.s_icon, n.getSmallIcon().getResId());
        assertNotNull(n.getLargeIcon());
        assertEquals(MessagingUnityPlayerActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void unityNotificationIsScheduledAsAJobThatPostsIt() throws Exception {
        // Id 5 with a 60000 ms delay: the job carries that delay as its minimum latency and the
        // message in its extras.
        UnityNotificationManager.SetNotification(5, 60000, "Shirokuro", "Your move", "ticker", 1, 1, 1,
                "l_icon", "s_icon", 0, MessagingUnityPlayerActivity.class.getName());
        JobInfo job = jobs.getPendingJob(baseJobId + 5);
        assertEquals(60000, job.getMinLatencyMillis());
        assertEquals("Your move", job.getExtras().getString("message"));

        // Host.runJob executes the job, which posts the notification under the Unity id 5, not
        // under the job id.
        Host.runJob(job);
        Notification n = shadowOf(notifications).getNotification(5);
        assertEquals("Shirokuro", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your move", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertOpensUnity(n);

        // Scheduling and then cancelling id 6 leaves only the job for id 5 pending.
        UnityNotificationManager.SetNotification(6, 0, "", "x", "", 0, 0, 0, "", "", 0, "");
        UnityNotificationManager.CancelNotification(6);
        assertEquals(1, jobs.getAllPendingJobs().size());
        // An empty bundle scheduled through MyNotificationJobService lands on baseJobId - 1.
        // cancel removes only that job; cancelAll removes every remaining one.
        MyNotificationJobService.schedule(app, new PersistableBundle());
        assertNotNull(jobs.getPendingJob(baseJobId - 1));
        MyNotificationJobService.cancel(app);
        assertEquals(null, jobs.getPendingJob(baseJobId - 1));
        MyNotificationJobService.cancelAll(app);
        assertTrue(jobs.getAllPendingJobs().isEmpty());
    }

    @Test
    public void theJobsIdAndTitleRules() throws Exception {
        // A negative id -3 still schedules its job at baseJobId - 3, but the notification is
        // posted under id 1. The empty title is replaced by the app name.
        UnityNotificationManager.SetNotification(-3, 0, "", "No title", "", 0, 0, 0, "", "", 0, "");
        Host.runJob(jobs.getPendingJob(baseJobId - 3));
        assertEquals("negative id: NOTIFICATION_ID, no title: app_name", "Shirokuro",
                shadowOf(notifications).getNotification(1).extras.getString(Notification.EXTRA_TITLE));

        // An empty message runs the job but posts nothing, so only the notification from id -3
        // remains.
        UnityNotificationManager.SetNotification(8, 0, "T", "", "", 0, 0, 0, "", "", 0, "");
        Host.runJob(jobs.getPendingJob(baseJobId + 8));
        assertEquals("an empty message posts nothing", 1, shadowOf(notifications).size());
    }

    @Test
    public void anAlarmBroadcastPostsTheNotificationThatOpensTheGivenActivity() throws Exception {
        // The alarm carries title, message, id, icon names and an activity class; the activity
        // extra picks what the notification opens, here UnityPlayerNativeActivity.
        Intent alarm = new Intent(app, UnityNotificationManager.class).putExtra("title", "Alarm")
                .putExtra("message", "Wake up").putExtra("id", 9).putExtra("s_icon", "s_icon")
                .putExtra("l_icon", "l_icon").putExtra("activity", UnityPlayerNativeActivity.class.getName());
        app.sendBroadcast(alarm);
        // sendBroadcast only queues delivery, so Host.settle is called before the result is read.
        Host.settle();
        Notification n = shadowOf(notifications).getNotification(9);
        assertEquals("Wake up", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(UnityPlayerNativeActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aPushMessagePostsItsData() throws Exception {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        Bundle data = new Bundle();
        data.putString("message", "A friend joined");
        data.putString("id", "12");
        // Data with no title takes the app name. The id arrives as the string "12" and becomes
        // notification id 12.
        service.onMessageReceived(new RemoteMessage(data));
        Notification n = shadowOf(notifications).getNotification(12);
        assertEquals("Shirokuro", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A friend joined", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertOpensUnity(n);

        data.putString("title", "News");
        // A negative id again maps to id 1; once id is removed, the message posts under 0.
        data.putString("id", "-4");
        service.onMessageReceived(new RemoteMessage(data));
        assertEquals("News", shadowOf(notifications).getNotification(1).extras.getString(Notification.EXTRA_TITLE));
        data.remove("id");
        service.onMessageReceived(new RemoteMessage(data));
        assertNotNull(shadowOf(notifications).getNotification(0));
    }

    @Test
    public void aDeepLinkStoresItsSchemeAndStartsTheGame() throws Exception {
        // The receiver counts the launch under the scheme name in preferences named after the
        // package (1 after one launch) and logs the full URI under the Fox tag.
        Activity receiver = Robolectric.buildActivity(IntentReceiveActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("shirokuro://invite?from=alice"))).create().start().resume().get();
        assertEquals(1, app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).getInt("shirokuro", 0));
        assertEquals("trackDeeplinkLaunch shirokuro://invite?from=alice", ShadowLog.getLogsForTag("Fox").get(0).msg);
        // Back is ignored: the activity keeps running until its delayed start of the game fires.
        receiver.onBackPressed();
        assertFalse(receiver.isFinishing());

        // Advancing the main looper by 10 ms runs the posted start of UnityPlayerNativeActivity,
        // after which the receiver is finishing.
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        assertEquals(UnityPlayerNativeActivity.class.getName(), Host.next().getComponent().getClassName());
        assertTrue(receiver.isFinishing());
    }
}
