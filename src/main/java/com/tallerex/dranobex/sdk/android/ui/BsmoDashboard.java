/*
 * Static entry points that open portal pages in the SDK's web screens. action2Url maps each action
 * name to an address: most are fixed portal pages, the app top page adds the app id from
 * resources, and the dashboard top is a bundled asset page chosen by whether chat is enabled. go
 * either launches BsmoLoginActivity with that URL or hands the URL to a web screen that is already
 * open. Every path that starts an activity casts the given Context to Activity.
 */
package com.tallerex.dranobex.sdk.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tallerex.dranobex.sdk.android.R;
import com.tallerex.dranobex.sdk.android.api.Dranobex;
import com.tallerex.dranobex.sdk.android.impl.common.BsmoInternalConstant;
import com.tallerex.dranobex.sdk.android.impl.util.BsmoHelpers;
import com.tallerex.dranobex.sdk.android.impl.util.BsmoLogUtil;

import jp.dranobex.chat.BsmoLobiManager;

public class BsmoDashboard {
    /**
     * These action values are only read by action2Url; any other string opens the portal top page.
     */
    public static final String ACTION_APP_TOP = "apptop";

    public static final String ACTION_MYAPPS = "myapps";

    public static final String ACTION_MYPAGE = "mypage";

    public static final String ACTION_LOGIN = "login";

    public static final String ACTION_REGISTER = "register";

    public static final String ACTION_INAPPLOGIN = "inapplogin";

    public static final String ACTION_DASHBOARD_TOP = "dashboardtop";

    public static final String ACTION_GAME = "game";

    public static final String ACTION_TOP = "top";

    public static final String ACTION_CHAT = "chat";

    public static final String ACTION_SNS_LOGIN = "sns_login";

    /**
     * The private constructor leaves only the static methods.
     */
    private BsmoDashboard() {}

    /**
     * With no current user the login page opens; otherwise the dashboard top.
     */
    public static void go(Context context) {
        if (Dranobex.getSharedInstance().getCurrentUser() == null) {
            go(context, ACTION_LOGIN);
        } else {
            go(context, ACTION_DASHBOARD_TOP);
        }
    }

    /**
     * In SDK mode this starts BsmoLoginActivity with request code 0, so
     * BsmoBaseActivity.onActivityResult does not finish the caller; only the login action adds
     * cantClose. Otherwise nothing new starts: the URL goes to BsmoLoginActivity.sharedInstance,
     * and the call does nothing while that is null.
     */
    public static void go(Context context, String action) {
        BsmoLogUtil.d("DranobexSDK BsmoDashboard", "gogo dashboard " + action);
        String url = BsmoDashboard.action2Url(action);

        if (Dranobex.getSharedInstance().isSDK()) {
            Intent i = new Intent(context, BsmoLoginActivity.class);
            i.putExtra("url", url);
            if (ACTION_LOGIN.equals(action)) {
                i.putExtra("cantClose", true);
            }
            ((Activity) context).startActivityForResult(i, 0);
        } else {
            BsmoLoginActivity activity = BsmoLoginActivity.sharedInstance;
            if (activity != null) {
                activity.go(url);
            }
        }
    }

    /**
     * With startForResult the code is 9999, so a BsmoBaseActivity caller finishes once the started
     * screen returns. Without it nothing is launched: the URL loads into the current activity when
     * that is a BsmoWebActivity, which BsmoLoginActivity also is, and is dropped otherwise.
     */
    public static void go(Context context, String action, boolean startForResult) {
        BsmoLogUtil.d("DranobexSDK BsmoDashboard", "go dashboard " + action);
        String url = BsmoDashboard.action2Url(action);
        if (startForResult) {
            Intent i = new Intent(context, BsmoLoginActivity.class);
            i.putExtra("url", url);
            if(ACTION_LOGIN.equals(action)){
                i.putExtra("cantClose", true);
            }
            ((Activity) context).startActivityForResult(i, 9999);
        }
        else {
            if (Dranobex.getSharedInstance().isSDK()) {
                Activity activity = BsmoHelpers.getCurrentActivity();
                if(activity != null && activity instanceof BsmoWebActivity){
                    ((BsmoWebActivity) activity).go(url);
                }
            } else {
                Activity activity = BsmoHelpers.getCurrentActivity();
                if(activity == null)
                    return;
                if(activity instanceof BsmoWebActivity){
                    ((BsmoWebActivity) activity).go(url);
                } else if(activity instanceof BsmoLoginActivity){
                    ((BsmoLoginActivity) activity).go(url);
                }
            }
        }
    }

    /**
     * Opens any URL in a new BsmoLoginActivity with request code 9999 and no cantClose extra.
     */
    public static void openUrl(Context context, String url) {
        Intent i = new Intent(context, BsmoLoginActivity.class);
        i.putExtra("url", url);
        ((Activity) context).startActivityForResult(i, 9999);
    }

    /**
     * Each test calls equals on the constant, so a null action reaches the last branch. For
     * example, "chat" gives the chat_db dashboard page in SDK mode and the chat2 page otherwise.
     */
    protected static String action2Url(String action) {
        if (ACTION_TOP.equals(action)) {
            return "https://www.portal.example/m/";
        } else if (ACTION_MYAPPS.equals(action)) {
            return "https://www.portal.example/m/apps/my_apps.htm";
        } else if (ACTION_MYPAGE.equals(action)) {
            return "https://www.portal.example/m/dashboard/?to=mypage";
        } else if (ACTION_LOGIN.equals(action)) {
            return BsmoInternalConstant.URL_LOGIN;
        } else if(ACTION_INAPPLOGIN.equals(action)) {
            return "https://www.portal.example/m/login/";
        } else if (ACTION_APP_TOP.equals(action)) {
            // Reading the app id needs a current activity.
            String appId = BsmoHelpers.getCurrentActivity().getString(
                    Dranobex.getSharedInstance().getResourceId(R.string.bsmo_app_id, "string",
                            "bsmo_app_id"));
            return String.format("https://www.portal.example/m/apps/detail.htm?key=%s", appId);
        } else if (ACTION_DASHBOARD_TOP.equals(action)) {
            // Both choices are pages bundled in the app's assets, so the dashboard top loads
            // without a network request.
            if (BsmoLobiManager.getSharedInstance().isEnableLobi()){
                return "file:///android_asset/bsmo_html/index.html";
            }
            else{
                return "file:///android_asset/bsmo_html/index_nochat.html";
            }
        } else if (ACTION_GAME.equals(action)) {
            return "https://www.portal.example/m/dashboard/?to=apps";
        } else if (ACTION_CHAT.equals(action)) {
            if(Dranobex.getSharedInstance().isSDK()){
                return "https://www.portal.example/m/dashboard/?to=chat_db";
            }
            return "https://www.portal.example/m/dashboard/?to=chat2";
        } else if (ACTION_SNS_LOGIN.equals(action)) {
            return "https://www.portal.example/m/dashboard/?to=sns_login";
        } else { // invalid
            return "https://www.portal.example/m/";
        }
    }
}
