/*
 * Stand-in for the Unity activity that notifications open (the engine is not part of this
 * project): a plain activity that makes itself Unity's current activity.
 */
package com.google.firebase;

import com.prime31.UnityPlayerNativeActivity;

public class MessagingUnityPlayerActivity extends UnityPlayerNativeActivity {
}
