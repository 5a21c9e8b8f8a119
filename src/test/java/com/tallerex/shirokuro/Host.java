package com.tallerex.shirokuro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.content.ClipData;
import android.content.Intent;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PersistableBundle;

import com.tallerex.dranobex.sdk.android.api.BsmoNotificationCenter;
import com.tallerex.dranobex.sdk.android.api.Dranobex;
import com.tallerex.dranobex.sdk.android.impl.util.BsmoHelpers;
import com.tallerex.dranobex.sdk.android.ui.BsmoWebActivity;
import com.unity3d.player.UnityPlayer;

import java.util.function.BooleanSupplier;

import jp.co.valmevia.notificationsupport.MyNotificationJobService;
import jp.dranobex.chat.BsmoLobiManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import platformstub.PlatformServer;

/**
 * Plays Android's part for the tests and the example: starts activities as the system would,
 * destroys those that finish, and waits for the SDK's request threads.
 */
public class Host {
    /** A fresh app: no SDK singletons, no current activity, nothing Unity heard; the stand-in runs. */
    public static void reset() throws Exception {
        PlatformServer.start();
        ReflectionHelpers.setStaticField(Dranobex.class, "mDranobex", null);
        ReflectionHelpers.setStaticField(BsmoNotificationCenter.class, "mThis", null);
        ReflectionHelpers.setStaticField(BsmoLobiManager.class, "mThis", null);
        BsmoHelpers.setCurrentActivity(null);
        BsmoHelpers.isUseNativeActivity = false;
        UnityPlayer.currentActivity = null;
        UnityPlayer.messages.clear();
    }

    /** Creates and resumes the activity that the intent names; one that finished is destroyed. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) throws Exception {
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        settle();
        if (controller.get().isFinishing()) {
            controller.pause().stop().destroy();
        }
        return controller.get();
    }

    /** The activity start that the app asked for first and that was not yet taken, or null. */
    public static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The system runs the scheduled job, as JobScheduler would, and the job finishes. */
    public static void runJob(JobInfo job) throws Exception {
        JobParameters params = ReflectionHelpers.callConstructor(JobParameters.class,
                ClassParameter.from(IBinder.class, null), ClassParameter.from(String.class, null),
                ClassParameter.from(int.class, job.getId()), ClassParameter.from(PersistableBundle.class, job.getExtras()),
                ClassParameter.from(Bundle.class, null), ClassParameter.from(ClipData.class, null),
                ClassParameter.from(int.class, 0), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(Uri[].class, null), ClassParameter.from(String[].class, null),
                ClassParameter.from(Network.class, null));
        MyNotificationJobService service = Robolectric.setupService(MyNotificationJobService.class);
        service.onStartJob(params);
        Host.waitFor(() -> shadowOf(service).getIsJobFinished());
    }

    /** Waits for the app to ask for an activity, and takes that intent. */
    public static Intent awaitNext() throws InterruptedException {
        Intent[] found = new Intent[1];
        waitFor(() -> (found[0] = next()) != null);
        return found[0];
    }

    /** Stores a logged-in user as a login would, for the next start of an SDK activity to restore. */
    public static void storeUser(String token, String id, String nickname) {
        RuntimeEnvironment.getApplication().getSharedPreferences("DranobexSDK", 0).edit()
                .putString("access_token", token).putString("userId", id).putString("nickname", nickname).commit();
    }

    /** An SDK screen that stays open: the current activity for what follows. */
    public static BsmoWebActivity screen() throws Exception {
        return start(new Intent(RuntimeEnvironment.getApplication(), BsmoWebActivity.class)
                .putExtra("url", "https://www.portal.example/m/"));
    }

    /** The alert shown last, once it shows. */
    public static AlertDialog alert() throws InterruptedException {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    public static void settle() {
        ShadowLooper.idleMainLooper();
    }
}
