/*
 * Base activity that ties each SDK screen to the shared Dranobex state. onCreate records this
 * activity as current, initializes Dranobex with the saved bundle, locks portrait, turns an event
 * code from the launching intent into a notification, and only then runs the platform onCreate. It
 * then opens a pending dashboard screen and, if Dranobex has no install key, requests one, saving
 * the result to private preferences. Instance state passes through Dranobex save and restore
 * before the platform handles it. The dranobex* methods are hooks that log by default and that
 * subclasses may override.
 */
package com.tallerex.dranobex.sdk.android.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.tallerex.dranobex.sdk.android.R;
import com.tallerex.dranobex.sdk.android.api.BsmoIssueInstall;
import com.tallerex.dranobex.sdk.android.api.BsmoNotificationCenter;
import com.tallerex.dranobex.sdk.android.api.BsmoOnRequestResultListener;
import com.tallerex.dranobex.sdk.android.api.Dranobex;
import com.tallerex.dranobex.sdk.android.impl.util.BsmoHelpers;
import com.tallerex.dranobex.sdk.android.impl.util.BsmoLogUtil;

import java.util.HashMap;

/**
 * Base for SDK screens. It registers itself as the current activity and prepares the shared
 * Dranobex before the platform onCreate runs.
 */
public abstract class BsmoBaseActivity extends Activity {
    @Override
    public void onCreate(Bundle bundle) {
        // Set first, because code run later in this method, such as the alert in callIssueInstall
        // and action2Url reached through checkOpenDashBoard, reads the current activity.
        BsmoHelpers.setCurrentActivity(this);
        Dranobex.getSharedInstance().initialize(this, bundle);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // A missing extra reads as 0 and posts nothing; values other than 1 and 2 are likewise
        // ignored.
        int action = getIntent().getIntExtra("BSMO_CALLBACK_EVENT_NOTIFY_KEY", 0);
        switch (action) {
            case 0:
                break;
            case 1:
                BsmoNotificationCenter.getSharedInstance().postNotification("completeAuth");
                break;
            case 2:
                BsmoNotificationCenter.getSharedInstance().postNotification("PFversionError");
                break;
            default:
                break;
        }
        super.onCreate(bundle);
        // Runs after super.onCreate, because BsmoDashboard.go may start another activity from this
        // one.
        checkOpenDashBoard();
        // A key is requested only when Dranobex reports none.
        if (Dranobex.getSharedInstance().getInstallKey() == null) {
            callIssueInstall();
        }
    }

    /**
     * Requests an install key from the server. On error an alert is shown whose button calls this
     * method again, so a lasting failure yields one alert per attempt with no limit. On success
     * the key is stored under PREF_INSTALL_KEY; a null response or one without "installKey"
     * changes nothing.
     */
    private void callIssueInstall() {
        BsmoIssueInstall api = new BsmoIssueInstall();
        api.issueInstall(new BsmoOnRequestResultListener<HashMap<String, String>>() {
            @Override
            public void onError(final int errorCode, final int statusCode) {
                // The message comes from the bsmo_error_communication string resolved through
                // getResourceId; the empty string is passed as a format argument.
                String msg = BsmoHelpers.getCurrentActivity()
                        .getString(Dranobex.getSharedInstance().getResourceId(R.string.bsmo_error_communication, "string",
                                "bsmo_error_communication"), "");
                BsmoHelpers.alert(null, msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callIssueInstall();
                    }
                });
            }

            @Override
            public void onResponse(final int statusCode, final HashMap<String, String> response) {
                if (response != null && response.containsKey("installKey")) {
                    String installKey = response.get("installKey");
                    SharedPreferences pref = BsmoHelpers.getSharedPreferencesPrivate();
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString("PREF_INSTALL_KEY", installKey);
                    // commit writes synchronously, so the key is on disk before the callback
                    // returns.
                    editor.commit();
                }
            }
        });
    }

    /**
     * Opens at most one screen per call: the app top flag is checked before the login flag. Each
     * flag is cleared before navigating, so it takes effect only once even if this runs again when
     * the started screen returns.
     */
    private void checkOpenDashBoard() {
        if (Dranobex.getSharedInstance().needDashboardAppTop) {
            Dranobex.getSharedInstance().needDashboardAppTop = false;
            BsmoDashboard.go(this, BsmoDashboard.ACTION_APP_TOP);
        } else if (Dranobex.getSharedInstance().needDashboardLogin) {
            Dranobex.getSharedInstance().needDashboardLogin = false;
            BsmoDashboard.go(this, BsmoDashboard.ACTION_LOGIN);
        }
    }

    @Override
    public void onRestart() {
        BsmoLogUtil.d("onRestart");
        // After a restart Dranobex is re-initialized without a bundle, and the flags are checked
        // again, so flags set while the activity was stopped act on its return.
        Dranobex.getSharedInstance().initialize(this, null);
        super.onRestart();
        checkOpenDashBoard();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Dranobex writes its state into the bundle first; onRestoreInstanceState reads it back in
        // the same order.
        Dranobex.getSharedInstance().save(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Dranobex.getSharedInstance().restore(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }

    /** 汎用用: 左上「戻る」ボタンをクリック */
    public void onClickBsmoHeaderLeft(View view) {
        this.finish();
    }

    /** 汎用用: 右上ボタンをクリック */
    public void onClickBsmoHeaderRight(View view) {

    }

    /** 汎用用: 左下ボタンをクリック */
    public void onClickBsmoFooterLeft(View view) {

    }

    /** 汎用用: 右下ボタンをクリック */
    public void onClickBsmoFooterRight(View view) {

    }

    /** currentUser変化時によばれるコールバック. 必要ならオーバーライドする */
    public void dranobexCurrentUserChanged() {
        BsmoLogUtil.d("dranobexCurrentUserChanged()");
    }

    /** PFAppのバージョンアップ要求時に呼ばれる */
    public void dranobexPFVersionUpRequest() {
        BsmoLogUtil.d("[PFApp]dranobexPFVersionUpRequest()");
        if (Dranobex.getSharedInstance().isSDK()) {
            // クライアントアプリの場合は何もしない
            BsmoLogUtil.d("for Dranobex Platform App only.");
            return;
        }
        // Captured as final for the click listener, so the store page opened is the one for this
        // app's own package.
        final String packageName = getPackageName();
        BsmoHelpers.alert(
                BsmoHelpers.getCurrentActivity().getString(R.string.bsmo_update_check_error_title),
                BsmoHelpers.getCurrentActivity().getString(R.string.bsmo_update_check_error_body),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Uri uri =
                                Uri.parse("https://play.google.com/store/apps/details?id="
                                        + packageName);
                        Intent i = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(i);
                        // With no access token, the cookie is removed before the screen is closed.
                        if (Dranobex.getSharedInstance().getAccessToken() == null) {
                            Dranobex.getSharedInstance().removeCookie();
                        }
                        // The activity finished is whichever is current at the click, which need
                        // not be this one.
                        if (BsmoHelpers.getCurrentActivity() != null) {
                            BsmoHelpers.getCurrentActivity().finish();
                        }
                    }
                });
    }

    /** Login完了時に呼ばれる */
    public void dranobexDidAuthorized() {
        BsmoLogUtil.d("dranobexDidAuthorized()");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 9999 is the request code used by BsmoDashboard.openUrl and by go with startForResult, so
        // when such a screen returns, this activity finishes whatever the result code.
        if (requestCode == 9999) {
            this.finish();
        }
    }
}
