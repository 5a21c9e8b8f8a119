/*
 * Drives one whole game session under Robolectric, in the order a player meets it. The session
 * starts the game, logs in by feeding the login page its token redirect, reads the tokens and the
 * user ID, asks for the profile, opens the dashboard and its chat, and schedules a local
 * notification whose job it then runs. Host.start builds and resumes the activity an intent names,
 * and Host.next takes the oldest activity start the app has queued. Each Host.next call must
 * therefore come in the same order as the app's own starts. Work done on request threads is
 * awaited by polling the main looper.
 */
package com.tallerex.shirokuro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.tallerex.dranobex.sdk.android.R;
import com.tallerex.dranobex.sdk.android.ui.BsmoLoginActivity;
import com.unity3d.player.UnityPlayer;

import java.util.concurrent.TimeUnit;

import jp.co.valmevia.notificationsupport.UnityNotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the Unity engine's part, hosted by Robolectric: it starts the game and calls the plug-in
 * the way the game's C# code does. Each "Unity <-" line is what Unity receives.
 */
@RunWith(ShirokuroTestRunner.class)
public class UnityExample {
    /**
     * The plugin object that each call below goes through, fetched once for this test instance.
     */
    private final DranobexSDKPlugin plugin = DranobexSDKPlugin.instance();

    @Test
    public void play() throws Exception {
        Host.reset();
        say("the game starts from its link shirokuro://start");
        Host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("shirokuro://start"))
                .setClass(RuntimeEnvironment.getApplication(), IntentReceiveActivity.class));
        // Advancing the main looper by 10 ms lets the work the receiving activity posted run, so
        // the game activity's start is queued before Host.next takes it.
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        Activity game = Host.start(Host.next());
        say("game activity: " + game.getClass().getName());

        say("the game opens DranobexLoginActivity");
        game.startActivity(new Intent(game, DranobexLoginActivity.class));
        // DranobexLoginActivity is only started here; it asks for a second activity, and that
        // second start, taken next, is the login screen that gets kept.
        Host.start(Host.next());
        Activity login = Host.start(Host.next());
        say("login screen " + login.getClass().getSimpleName() + " shows " + page(login));

        // Read before the login so the output shows what the plugin answers with no user yet.
        say("GetAccessTokens() = " + plugin.GetAccessTokens());
        say("GetUserId() = " + plugin.GetUserId());

        say("the login page answers app://logined?access_token=token-alice");
        ((BsmoLoginActivity) login).mClient.shouldOverrideUrlLoading(login.findViewById(R.id.webview),
                "app://logined?access_token=token-alice");
        // The token redirect queues one start at once; the second comes later from a request
        // thread, so it is awaited by polling rather than taken with Host.next.
        Host.start(Host.next());
        Host.start(Host.awaitNext());
        say("GetAccessTokens() = " + plugin.GetAccessTokens());
        say("GetUserId() = " + plugin.GetUserId());
        // The count of Unity messages is taken before GetMyself, so the wait below ends only when
        // the profile request has sent a new one back.
        int heard = UnityPlayer.messages.size();
        say("GetMyself() = " + plugin.GetMyself());
        Host.waitFor(() -> UnityPlayer.messages.size() > heard);

        say("Dashboard()");
        plugin.Dashboard(game);
        // Dashboard queues a BsmoLoginActivity start; page() then reports which address its
        // WebView loaded.
        BsmoLoginActivity dashboard = Host.start(Host.next());
        say("dashboard shows " + page(dashboard));

        say("the player taps the dashboard's chat link");
        dashboard.mClient.shouldOverrideUrlLoading(dashboard.findViewById(R.id.webview),
                "https://www.portal.example/m/chat2/");
        // Each call into the Lobi SDK is logged under the tag "Lobi", and "group list opened" is
        // the last step of the chat chain. Waiting for it lets the loop below print the whole
        // chain.
        Host.waitFor(() -> ShadowLog.getLogsForTag("Lobi").stream().anyMatch(l -> l.msg.equals("group list opened")));
        for (ShadowLog.LogItem step : ShadowLog.getLogsForTag("Lobi")) {
            say("Lobi: " + step.msg);
        }

        say("Unity schedules a local notification in 60 s: SetNotification(3, 60000, \"Shirokuro\", \"Your turn\", ...)");
        // Schedules notification id 3 to fire after 60000 ms; the remaining arguments are passed
        // through as the plug-in takes them.
        UnityNotificationManager.SetNotification(3, 60000, "Shirokuro", "Your turn", "", 1, 1, 1, "l_icon", "s_icon", 0, "");
        JobScheduler jobs = (JobScheduler) game.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo job = jobs.getAllPendingJobs().get(0);
        say("job " + job.getId() + " waits " + job.getMinLatencyMillis() + " ms; the system runs it");
        // runJob calls the job service's onStartJob itself and waits until the job reports it has
        // finished, so the notification is posted by the time this returns.
        Host.runJob(job);
        NotificationManager nm = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id here is the first argument given to SetNotification.
        Notification posted = shadowOf(nm).getNotification(3);
        say("notification 3 posted: " + posted.extras.getString(Notification.EXTRA_TITLE) + " / "
                + posted.extras.getCharSequence(Notification.EXTRA_TEXT) + ", opens "
                + shadowOf(posted.contentIntent).getSavedIntent().getComponent().getShortClassName());
    }

    /**
     * The address most recently loaded into the screen's WebView, read from its Robolectric
     * shadow; the screen's layout must contain R.id.webview.
     */
    private static String page(Activity screen) {
        return shadowOf((WebView) screen.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    private static void say(String line) {
        // The "Example: " prefix lets the session's lines be picked out of the test output.
        System.out.println("Example: " + line);
    }
}
