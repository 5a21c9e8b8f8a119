/*
 * Stand-in for the F.O.X ad tracking SDK (an ad service, not rebuilt): it only logs the deep link
 * that launched the activity.
 */
package co.cyberz.fox;

import android.app.Activity;
import android.util.Log;

public class Fox {
    public static void trackDeeplinkLaunch(Activity activity) {
        Log.i("Fox", "trackDeeplinkLaunch " + activity.getIntent().getData());
    }
}
