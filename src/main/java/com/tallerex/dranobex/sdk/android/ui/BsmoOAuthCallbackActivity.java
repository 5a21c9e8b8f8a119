/*
 * Receives the OAuth redirect URI and passes it to Dranobex. A URI beginning with the callback
 * scheme, "://" and "?done=" goes to twitterCallback; any other non-null URI goes to
 * oauthCallback. The title bar is removed before the base onCreate runs.
 */
package com.tallerex.dranobex.sdk.android.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.tallerex.dranobex.sdk.android.R;
import com.tallerex.dranobex.sdk.android.api.Dranobex;
import com.tallerex.dranobex.sdk.android.impl.util.BsmoHelpers;
import com.tallerex.dranobex.sdk.android.impl.util.BsmoLogUtil;

public class BsmoOAuthCallbackActivity extends BsmoBaseActivity {
    @Override
    public void onCreate(Bundle bundle) {
        // A new Handler bound to this thread replaces the shared uiHandler.
        BsmoHelpers.uiHandler = new Handler();
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(bundle);

        this.setContentView(Dranobex.getSharedInstance().getResourceId(R.layout.bsmo_callback, "layout",
                "bsmo_callback"));

        BsmoLogUtil.d("DranobexSDK", "BsmoOAuthCallbackActivity");


        Intent intent = getIntent();
        if (intent != null) {
            Uri uri = intent.getData();

            StringBuilder strbuf = new StringBuilder();
            strbuf.append(getString(Dranobex.getSharedInstance().getResourceId(R.string.bsmo_callback_scheme, "string",
                    "bsmo_callback_scheme"))).append("://");
            String baseUri = strbuf.toString();

            if (uri != null) {
                if (uri.toString().startsWith(baseUri+"?done=")) {
                    BsmoLogUtil.d("DranobexSDK", "callback to " + uri);
                    Dranobex.getSharedInstance().twitterCallback(uri, this);
                } else {
                    Dranobex.getSharedInstance().oauthCallback(uri, this);
                }
            }
        }
    }
}
