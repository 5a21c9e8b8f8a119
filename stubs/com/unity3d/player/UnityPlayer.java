/*
 * Stand-in for the Unity engine's UnityPlayer (the engine is not part of this project): it keeps
 * the current activity and logs each message that the Java side sends to a Unity object, so that
 * a run shows and a test can read what Unity would receive.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    /** "object.method(message)", one line a message, in the order sent. */
    public static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

    public static void UnitySendMessage(String object, String method, String message) {
        String line = object + "." + method + "(" + message.trim() + ")";
        messages.add(line);
        System.out.println("Unity <- " + line);
    }
}
