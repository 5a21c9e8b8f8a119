/*
 * Stand-in for the Lobi chat SDK (an outside chat service that can't be had here): only the
 * members that jp.dranobex.chat.BsmoLobiManager looks up by reflection. It keeps what it is set up
 * with, so that its API can answer from it.
 */
package com.kayac.lobi.sdk;

import android.content.Context;
import android.util.Log;

public class LobiCore {
    static Context sContext;
    static String sClientId;

    public static void setup(Context context) {
        sContext = context;
        Log.i("Lobi", "setup");
    }

    public static void setup(Context context, String clientId) {
        setup(context);
        sClientId = clientId;
    }
}
