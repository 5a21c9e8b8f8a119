/*
 * Stand-in for the Lobi chat screens (an outside chat service that can't be had here): opening
 * the group list only logs that it opened.
 */
package com.kayac.lobi.sdk.chat;

import android.util.Log;

public class LobiChat {
    public enum GroupListType {
        PUBLIC, PRIVATE
    }

    public static void presentGroupList() {
        Log.i("Lobi", "group list opened");
    }
}
