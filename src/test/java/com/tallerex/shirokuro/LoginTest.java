/*
 * Drives the SDK login flow under Robolectric: each test opens the game's login activity, follows
 * the intents it starts through Host, and checks what reaches Unity, the plugin and the platform
 * server. openLoginScreen walks the first two hops, from DranobexLoginActivity to the SDK login
 * screen. answer feeds a URL to that screen's WebView client as if the page had navigated there.
 * The plugin comes from DranobexSDKPlugin.instance() and UnityPlayer.messages is static, so state
 * could carry between tests; setUp calls Host.reset before each one.
 */
package com.tallerex.shirokuro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.tallerex.dranobex.sdk.android.R;
import com.tallerex.dranobex.sdk.android.impl.common.BsmoInternalConstant;
import com.tallerex.dranobex.sdk.android.ui.BsmoLoginActivity;
import com.tallerex.dranobex.sdk.android.ui.BsmoOAuthCallbackActivity;
import com.tallerex.dranobex.sdk.android.ui.BsmoWebActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import platformstub.PlatformServer;

@RunWith(ShirokuroTestRunner.class)
public class LoginTest {
    private final DranobexSDKPlugin plugin = DranobexSDKPlugin.instance();

    @Before
    public void setUp() throws Exception {
        Host.reset();
    }

    /** The game opens the login activity; with no stored token the login screen follows. */
    private BsmoLoginActivity openLoginScreen() throws Exception {
        Host.start(new Intent(RuntimeEnvironment.getApplication(), DranobexLoginActivity.class));
        // With no stored token, the first intent started must be BsmoLoginActivity; asserting it
        // here stops a test early if another screen comes first.
        Intent login = Host.next();
        assertEquals(BsmoLoginActivity.class.getName(), login.getComponent().getClassName());
        return Host.start(login);
    }

    /** The login page answers with the URL, as its WebView hands it over. */
    private static void answer(BsmoLoginActivity screen, String url) {
        // Calls the client's override hook directly with the screen's own WebView, so the URL
        // takes the same branch as a page navigation without loading anything.
        screen.mClient.shouldOverrideUrlLoading((WebView) screen.findViewById(R.id.webview), url);
    }

    @Test
    public void withoutTokenTheLoginScreenOpensOnTheLoginUrlWithoutClose() throws Exception {
        BsmoLoginActivity screen = openLoginScreen();
        // Opening the login screen already sends the login-close message to Unity once. Later
        // tests clear the list before acting, so they count only their own messages.
        assertEquals("[StartUp.dranobexLoginClose()]", UnityPlayer.messages.toString());
        WebView web = screen.findViewById(R.id.webview);
        assertEquals(BsmoInternalConstant.URL_LOGIN, shadowOf(web).getLastLoadedUrl());
        // The close button is GONE on this path, so the screen offers no way out but the login
        // page itself.
        assertEquals(View.GONE, screen.findViewById(R.id.bsmo_btn_close).getVisibility());
        assertTrue(shadowOf(web).getLastAdditionalHttpHeaders().containsKey("bsmodashboard"));
    }

    @Test
    public void aLoginThroughThePlatformStoresTheUserAndClosesTheLogin() throws Exception {
        BsmoLoginActivity screen = openLoginScreen();
        UnityPlayer.messages.clear();
        answer(screen, "app://logined?access_token=token-alice");
        assertTrue(screen.isFinishing());

        Intent callback = Host.next();
        assertEquals(BsmoOAuthCallbackActivity.class.getName(), callback.getComponent().getClassName());
        Host.start(callback);
        // awaitNext is used here rather than next because the hand-off back to
        // DranobexLoginActivity is not started right away.
        Intent done = Host.awaitNext();
        assertEquals(DranobexLoginActivity.class.getName(), done.getComponent().getClassName());
        // A plain platform login carries no SNS extra; the sns=1 callback in the next test carries
        // 3.
        assertFalse(done.hasExtra("BSMO_CALLBACK_SNS_LOGIN_KEY"));
        Host.start(done);

        assertEquals("[StartUp.dranobexLoginClose()]", UnityPlayer.messages.toString());
        // The user id is the one the server holds for this token, read back from the stored user.
        assertEquals("1001", plugin.GetUserId());
        assertEquals("token-alice", plugin.GetAccessToken());
        assertNull("a stored token opens no screen", Host.next());
        // The app-use registration for the new token must have reached the server; the whole
        // received list is searched, since it may hold other requests as well.
        assertTrue(PlatformServer.received.stream().anyMatch(
                r -> "/rest/wapi/app_use/".equals(r.get("path")) && "token-alice".equals(r.get("accessToken"))));
    }

    @Test
    public void theOtherAnswersOfTheLoginPage() throws Exception {
        BsmoLoginActivity screen = openLoginScreen();
        answer(screen, "app://yes");
        Intent browser = Host.next();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        Uri oauth = browser.getData();
        assertEquals("www.sdk-platform.example", oauth.getHost());
        assertEquals("shirokuro-consumer-key", oauth.getQueryParameter("consumer_key"));
        assertEquals("shirokurobsmo://callback", oauth.getQueryParameter("callback_url"));
        assertTrue(screen.isFinishing());

        screen = openLoginScreen();
        answer(screen, "app://no");
        assertTrue(screen.isFinishing());

        // A callback with sns=1 and the state taken from the earlier OAuth URL is accepted. Its
        // token is stored, and the hand-off carries BSMO_CALLBACK_SNS_LOGIN_KEY set to 3.
        Host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("shirokurobsmo://callback?access_token=token-bob&sns=1&state="
                + oauth.getQueryParameter("state"))).setClass(screen, BsmoOAuthCallbackActivity.class));
        Intent sns = Host.awaitNext();
        assertEquals(3, sns.getIntExtra("BSMO_CALLBACK_SNS_LOGIN_KEY", 0));
        assertEquals("token-bob", plugin.GetAccessToken());

        // A callback without the matching state still returns to DranobexLoginActivity, but it
        // leaves the stored token unchanged.
        Host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("shirokurobsmo://callback?access_token=token-carol"))
                .setClass(screen, BsmoOAuthCallbackActivity.class));
        assertEquals(DranobexLoginActivity.class.getName(), Host.next().getComponent().getClassName());
        assertEquals("another app's token is not taken", "token-bob", plugin.GetAccessToken());

        // A done= callback opens BsmoWebActivity on that path joined to the service portal's https
        // host, so /m/dashboard/ becomes the portal's dashboard page.
        Host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("shirokurobsmo://?done=/m/dashboard/"))
                .setClass(screen, BsmoOAuthCallbackActivity.class));
        Intent web = Host.next();
        assertEquals(BsmoWebActivity.class.getName(), web.getComponent().getClassName());
        BsmoWebActivity page = Host.start(web);
        assertEquals("https://www.service-portal.example/m/dashboard/",
                shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
