/*
 * Unity calls into the Dranobex SDK through one lazily created instance of this class. Calls can
 * open the dashboard or start login on a given activity, and can read the token, consumer key and
 * user id from the SDK's shared instance. They can also request the current user's profile, whose
 * result is sent back later to the StartUp object as JSON text.
 */
package com.tallerex.shirokuro;

import android.app.Activity;

import com.tallerex.dranobex.sdk.android.api.BsmoOnRequestResultListener;
import com.tallerex.dranobex.sdk.android.api.BsmoUser;
import com.tallerex.dranobex.sdk.android.api.Dranobex;
import com.tallerex.dranobex.sdk.android.ui.BsmoDashboard;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

import org.json.JSONObject;

public class DranobexSDKPlugin {

    /**
     * Creates the instance on the first call and returns that same one afterwards; the class has
     * no instance fields of its own.
     */
    public static DranobexSDKPlugin instance() {
		if (_instance == null) {
			_instance = new DranobexSDKPlugin();
		}
		return _instance;
	}
	private static DranobexSDKPlugin _instance;


    public void Dashboard(Activity mainActivity){
        BsmoDashboard.go(mainActivity);
    }

    public void Login(Activity mainActivity){
        Dranobex.getSharedInstance().authorization(mainActivity);
    }

    /**
     * Builds a two-key JSON object by hand: a null value is written as a bare null, otherwise the
     * value goes between quotes as is; token abc with no key gives
     * {"accessToken":"abc","consumerKey":null}.
     */
    public String GetAccessTokens(){
		StringBuilder sb = new StringBuilder();
		if(Dranobex.getSharedInstance().getAccessToken() == null){
			sb.append("{\"accessToken\":null");
		}else {
			sb.append(String.format("{\"accessToken\":\"%s\"", Dranobex.getSharedInstance().getAccessToken()));
		}
		
		if(Dranobex.getSharedInstance().getConsumerKey() == null){
			sb.append(",\"consumerKey\":null}");
		}else {
			sb.append(String.format(",\"consumerKey\":\"%s\"}", Dranobex.getSharedInstance().getConsumerKey()));
		}
        return sb.toString();
    }

    public String GetAccessToken(){
		return Dranobex.getSharedInstance().getAccessToken();
    }

    public String GetConsumerKey(){
		return Dranobex.getSharedInstance().getConsumerKey();
	}

    /**
     * Gives null instead of failing when the SDK reports no current user.
     */
    public String GetUserId(){
        BsmoUser user = Dranobex.getSharedInstance().getCurrentUser();
        if(user == null){
            return null;
        }else{
            return user.getUserId();
        }
    }

    /**
     * Returns false and sends no request when there is no current user. Otherwise returns true at
     * once, and the result arrives later as dranobexGetMyselfSuccess or dranobexGetMyselfError.
     */
    public boolean GetMyself(){
        BsmoUser user = Dranobex.getSharedInstance().getCurrentUser();
        if(user == null){
            return false;
        }
        user.getMySelf(new BsmoOnRequestResultListener<HashMap<String, String>>() {
            @Override
            public void onError(final int errorCode, final int statusCode) {

                // 401 はUnityに通知しない
                if(statusCode != 401){
                    final StringBuilder json = new StringBuilder();
                    // Both codes are written as quoted strings, so errorCode 3 with statusCode 500
                    // gives {"errorCode":"3", "statusCode":"500"} followed by a newline.
                    json.append(String.format("{\"errorCode\":\"%s\", \"statusCode\":\"%s\"}\n", errorCode, statusCode));
                    UnityPlayer.UnitySendMessage("StartUp", "dranobexGetMyselfError", json.toString());
                }
            }

            @Override
            public void onResponse(final int statusCode, final HashMap<String, String> ret) {
                final StringBuilder json = new StringBuilder();
                // Each value is quoted as a JSON string. A key missing from the map is formatted
                // as the text null inside quotes, e.g. "email":"null".
                json.append(String.format("{\"statusCode\":\"%s\", \"id\":%s, \"displayName\":%s, \"nickname\":%s, \"familyName\":%s, \"givenName\":%s, \"email\":%s, \"gender\":%s, \"area\":%s}\n",
                        statusCode, quote(ret.get("id")), quote(ret.get("displayName")), quote(ret.get("nickname")), quote(ret.get("familyName")), quote(ret.get("givenName")), quote(ret.get("email")), quote(ret.get("gender")), quote(ret.get("area"))));
                // The trailing newline from the format string stays part of the message Unity
                // receives.
                UnityPlayer.UnitySendMessage("StartUp", "dranobexGetMyselfSuccess", json.toString());
            }
        });
        return true;
    }

    /**
     * JSONObject.quote escapes quotes, backslashes and control characters, so a value a"b becomes
     * "a\"b" and cannot break the surrounding JSON.
     */
    private static String quote(String value) {
        return JSONObject.quote(String.valueOf(value));
    }
}
