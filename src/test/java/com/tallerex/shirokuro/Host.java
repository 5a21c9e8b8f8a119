package com.tallerex.shirokuro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.tallerex.dranobex.sdk.android.api.BsmoNotificationCenter;
import com.tallerex.dranobex.sdk.android.api.Dranobex;
import com.tallerex.dranobex.sdk.android.impl.util.BsmoHelpers;
import com.unity3d.player.UnityPlayer;

import java.util.function.BooleanSupplier;

import jp.dranobex.chat.BsmoLobiManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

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
