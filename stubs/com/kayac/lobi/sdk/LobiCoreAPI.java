/*
 * Stand-in for the Lobi chat SDK's API (an outside chat service that can't be had here): each
 * call answers through its callback from what it is given, {"success":"1"} on success and an
 * "error" list otherwise.
 */
package com.kayac.lobi.sdk;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LobiCoreAPI {

    public interface APICallback {
        int SUCCESS = 0;
        int ERROR = 1;

        void onResult(int code, JSONObject response);
    }

    public static void signupWithBaseName(String baseName, String encryptedExId, String encryptIv,
            APICallback callback) {
        Log.i("Lobi", "signup " + baseName + " exId=" + encryptedExId);
        answer(callback, TextUtils.isEmpty(LobiCore.sClientId) ? "no client id is set up"
                : TextUtils.isEmpty(baseName) ? "no name" : null);
    }

    public static void updateUserIcon(File icon, APICallback callback) {
        Log.i("Lobi", "icon " + icon);
        answer(callback, icon != null && icon.canRead() && icon.length() > 0 ? null : "unreadable icon " + icon);
    }

    public static void updateUserName(String name, APICallback callback) {
        Log.i("Lobi", "name " + name);
        answer(callback, TextUtils.isEmpty(name) ? "no name" : null);
    }

    private static void answer(APICallback callback, String error) {
        try {
            JSONObject response = new JSONObject();
            if (error == null) {
                response.put("success", "1");
            } else {
                response.put("error", new JSONArray().put(error));
            }
            callback.onResult(error == null ? APICallback.SUCCESS : APICallback.ERROR, response);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
