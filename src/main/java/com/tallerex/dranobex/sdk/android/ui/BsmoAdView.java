/*
 * Shows an ad inside a WebView centred in this layout. loadAd fetches the ad's HTML through
 * BsmoAd, then, on the Handler's thread, loads that HTML, keeps the link URL and tells the
 * caller's listener; errors reach the listener on that same thread. The nested client sends tapped
 * links out of the view and hides an optional progress bar when loading ends. Both constructors
 * run init, so the WebView and client exist before loadAd is called.
 */
package com.tallerex.dranobex.sdk.android.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.tallerex.dranobex.sdk.android.api.BsmoAd;
import com.tallerex.dranobex.sdk.android.api.BsmoOnRequestResultListener;
import com.tallerex.dranobex.sdk.android.impl.util.BsmoHelpers;
import com.tallerex.dranobex.sdk.android.impl.util.BsmoLogUtil;

import java.util.HashMap;

public class BsmoAdView extends RelativeLayout {

    /**
     * Created once in init and added as a child sized to its content; loadAd replaces the page it
     * shows.
     */
    private WebView mWebView;

    /**
     * Public so a caller can reach the client, for example to give it a progress bar; init creates
     * it only while still null.
     */
    public DefaultWebViewClient mClient;

    /**
     * Taken from the "linkUrl" entry of each successful response, so it is null when the response
     * has none.
     */
    private String mLinkUrl;

    /**
     * Bound to the thread that builds the view, so every runnable posted in loadAd runs there.
     */
    Handler mHandler = new Handler();

    public BsmoAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BsmoAdView(Context context) {
        super(context);
        init(context);
    }

    /**
     * The null checks keep a repeated init from adding a second WebView or replacing an existing
     * client. JavaScript is enabled so that ad HTML containing scripts runs.
     */
    private void init(Context context) {
        setGravity(Gravity.CENTER);
        if (mWebView == null) {
            mWebView = new WebView(context);
            mWebView.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

            this.addView(mWebView);
        }

        if (mClient == null) {
            mClient = new DefaultWebViewClient();
        }

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(mClient);
    }

    /**
     * Each call starts a new request for the given ad space key, so a later response overwrites
     * the page and link left by an earlier one.
     */
    public void loadAd(String adSpaceKey,
            final BsmoOnRequestResultListener<Boolean> listener) {
        BsmoAd ad = new BsmoAd();
        ad.getAdHtml(adSpaceKey, new BsmoOnRequestResultListener<HashMap<String, String>>() {
            @Override
            public void onResponse(final int statusCode, final HashMap<String, String> response) {
                // A response without "html" or "linkUrl" yields null for that key. The listener is
                // still told true. The WebView is touched only on the view's thread, like the
                // listener.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mWebView.loadData(response.get("html"), "text/html", null);
                        mLinkUrl = response.get("linkUrl");
                        listener.onResponse(statusCode, true);
                    }
                });
            }

            @Override
            public void onError(final int errorCode, final int statusCode) {
                // Errors are posted too, so the listener hears both outcomes on the same thread.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError(errorCode, statusCode);
                    }
                });
            }
        });
    }

    /**
     * A non-static inner class, so each client belongs to one BsmoAdView; progressbar stays null
     * unless a caller sets it.
     */
    public class DefaultWebViewClient extends WebViewClient {

        public ProgressBar progressbar;

        @Override
        public void onReceivedHttpAuthRequest(WebView view,
                HttpAuthHandler handler, String host, String realm) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The bar is hidden both here and in onReceivedError, so it goes away however loading
            // ends.
            if (progressbar != null) {
                progressbar.setVisibility(View.GONE);
            }
        }

        /**
         * Every navigation leaves this WebView, so returning true keeps the ad on its page.
         * Dranobex pages open through BsmoDashboard.openUrl; any other URL goes to an ACTION_VIEW
         * intent.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            BsmoLogUtil.d("DranobexSDK webview load", url);
            if (BsmoHelpers.isDranobexSite(url)) {
                // openUrl casts the current activity to Activity and starts BsmoLoginActivity for
                // a result.
                BsmoDashboard.openUrl(BsmoHelpers.getCurrentActivity(), url);
            } else {
                Uri uri = Uri.parse(url);
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                // Catching ActivityNotFoundException means a URL that no installed app handles is
                // only logged, not fatal.
                try {
                    view.getContext().startActivity(i);
                } catch (ActivityNotFoundException e) {
                    BsmoLogUtil.d("DranobexSDK webview load", "no app opens " + url);
                }
            }
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
            // The code, description and failing URL are joined with spaces into one log line.
            BsmoLogUtil.d("DranobexSDK webview error",
                    String.format("%d %s %s", errorCode, description, failingUrl));
            if (progressbar != null) {
                progressbar.setVisibility(View.GONE);
            }
        }
    }
}
