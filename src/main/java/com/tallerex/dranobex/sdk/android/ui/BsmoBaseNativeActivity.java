/*
 * NativeActivity version of the SDK base screen, with the same startup path for screens built on
 * the native activity class. onCreate first marks the process as using a native activity, records
 * itself as current and initializes Dranobex with the saved bundle. It posts a notification for
 * the event code in the launching intent, and only then runs the platform onCreate. Afterwards it
 * opens a pending dashboard screen and, when no install key exists, asks the server for one and
 * stores it. Unlike BsmoBaseActivity it requests no screen orientation.
 */
package com.tallerex.dranobex.sdk.android.ui;

import android.app.NativeActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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

public abstract class BsmoBaseNativeActivity extends NativeActivity {
    @Override
    public void onCreate(Bundle bundle) {
        // Set before anything else and never reset to false in this class, so the flag stays on
        // for the rest of the process.
        BsmoHelpers.isUseNativeActivity = true;
        BsmoHelpers.setCurrentActivity(this);
        Dranobex.getSharedInstance().initialize(this, bundle);
        // With no extra the code is 0; only 1 and 2 post anything, "completeAuth" and
        // "PFversionError" respectively.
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
        // Called after the platform onCreate, since BsmoDashboard.go may start an activity from
        // this one.
        checkOpenDashBoard();
        if (Dranobex.getSharedInstance().getInstallKey() == null) {
            callIssueInstall();
        }
    }

    /**
     * Each error shows an alert whose button starts a fresh request, so retries repeat for as long
     * as the user keeps pressing it. A successful response without an "installKey" entry stores
     * nothing.
     */
    private void callIssueInstall() {
        BsmoIssueInstall api = new BsmoIssueInstall();
        api.issueInstall(new BsmoOnRequestResultListener<HashMap<String, String>>() {
            @Override
            public void onError(final int errorCode, final int statusCode) {
                // getCurrentActivity is used for the string, so the lookup depends on an activity
                // being current when the error arrives.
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
                    // commit is synchronous, so the key is saved before the callback returns.
                    editor.commit();
                }
            }
        });
    }

    /**
     * Only one flag is acted on per call, app top first. Clearing the flag before go means a
     * second call does not open the same screen twice.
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
        // Re-initialized with a null bundle, then the dashboard flags are checked again for
        // anything set while the activity was stopped.
        Dranobex.getSharedInstance().initialize(this, null);
        super.onRestart();
        checkOpenDashBoard();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Dranobex state goes into the bundle before the platform adds its own; restore follows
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
        // Kept final so the listener can build the store page address for this package.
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
                        // The cookie is removed only when there is no access token.
                        if (Dranobex.getSharedInstance().getAccessToken() == null) {
                            Dranobex.getSharedInstance().removeCookie();
                        }
                        // Finishes the activity current at the time of the click, not necessarily
                        // this one.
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
        // Any screen started with request code 9999 that returns causes this activity to finish,
        // regardless of resultCode.
        if (requestCode == 9999) {
            this.finish();
        }
    }
}
