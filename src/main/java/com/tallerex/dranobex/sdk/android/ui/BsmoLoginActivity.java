package com.tallerex.dranobex.sdk.android.ui;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.tallerex.dranobex.sdk.android.R;
import com.tallerex.dranobex.sdk.android.api.Dranobex;
import com.tallerex.dranobex.sdk.android.impl.util.BsmoHelpers;
import com.tallerex.dranobex.sdk.android.impl.util.BsmoLogUtil;

import jp.dranobex.chat.BsmoLobiManager;

public class BsmoLoginActivity extends BsmoWebActivity {

    public static BsmoLoginActivity sharedInstance = null;

    @Override
    protected void shouldOverrideUrlLoadingApp(WebView view, String url) {
        // Prefixes are tested in order and the first match wins; a URL that matches none is
        // ignored.
        if (url.startsWith("app://yes")) {
            // oauthを要求
            Dranobex.getSharedInstance().oauthAuthorization(BsmoLoginActivity.this);
            finish();
        } else if (url.startsWith("app://logined")) {
            // The whole URL, query included, is passed on as data for the OAuth callback, with the
            // state that lets the callback take the token from this page.
            Intent intent =
                    new Intent(getApplicationContext(), BsmoOAuthCallbackActivity.class);
            intent.setData(Dranobex.getSharedInstance().withOAuthState(url));
            startActivity(intent);
            finish();
        } else if (url.startsWith("app://no")) {
            // SDKの場合
            if (Dranobex.getSharedInstance().isSDK()) {
                finish();
            } else {
                // Here the screen stays open behind the browser.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.portal.example/m/")));
            }
        } else if (url.startsWith("app://chat2?")) {
            // Without chat enabled, an error alert replaces the chat screen.
            if(!BsmoLobiManager.getSharedInstance().isEnableLobi()) {
                String title = getString(Dranobex
                        .getSharedInstance()
                        .getResourceId(R.string.bsmo_error_title_open_app, "string",
                                "bsmo_error_title_open_app"));
                String message = getString(Dranobex
                        .getSharedInstance()
                        .getResourceId(R.string.bsmo_error, "string",
                                "bsmo_error"));
                BsmoHelpers.alert(title, message);
                return;
            }
            Uri uri = Uri.parse(url);
            String clientId = uri.getQueryParameter("clientId");
            String encryptedExId = uri.getQueryParameter("encryptedExId");
            String encryptIv = uri.getQueryParameter("encryptIv");
            // Switching accounts needs all three query values; if any is missing, chat opens
            // without them.
            if (clientId == null || encryptedExId == null || encryptIv == null) {
                BsmoLogUtil.d("openLobiChat", "switchAccount without clientId, encryptedExId, encryptIv");
                BsmoLobiManager.getSharedInstance().presentLobiChat(BsmoLoginActivity.this);
            }
            else {
                BsmoLogUtil.d("openLobiChat", "switchAccount with clientId:" + clientId + ", encryptedExId:" + encryptedExId + ", encryptIv" + encryptIv);
				BsmoLobiManager.getSharedInstance().presentLobiChat(clientId, encryptedExId, encryptIv, BsmoLoginActivity.this);
            }
        }
    }
}
