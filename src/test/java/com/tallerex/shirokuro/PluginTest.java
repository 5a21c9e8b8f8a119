/*
 * Exercises DranobexSDKPlugin's calls from Unity: token and user queries, GetMyself's messages
 * back to Unity, the dashboard, and DranobexActivity without a user. setUp starts the Unity
 * activity and then DranobexLoginActivity. It takes the login screen intent that start produces
 * off Host, so it does not turn up in a test's own Host.next. Tests that need a user store one
 * with Host.storeUser and then call Login.
 */
package com.tallerex.shirokuro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.prime31.UnityPlayerNativeActivity;
import com.tallerex.dranobex.sdk.android.R;
import com.tallerex.dranobex.sdk.android.ui.BsmoLoginActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import platformstub.PlatformServer;

@RunWith(ShirokuroTestRunner.class)
public class PluginTest {
    private final DranobexSDKPlugin plugin = DranobexSDKPlugin.instance();
    private Activity game;

    /** The game's start: its Unity activity, then the login activity, as the game opens them. */
    @Before
    public void setUp() throws Exception {
        Host.reset();
        game = Host.start(new Intent(RuntimeEnvironment.getApplication(), UnityPlayerNativeActivity.class));
        Host.start(new Intent(game, DranobexLoginActivity.class));
        // Discards the login screen intent that opening without a stored token produces.
        Host.next();
    }

    @Test
    public void tokenQueriesWithoutAndWithAStoredToken() {
        // With no token the JSON still carries the consumer key, and accessToken is JSON null.
        assertEquals("{\"accessToken\":null,\"consumerKey\":\"shirokuro-consumer-key\"}", plugin.GetAccessTokens());
        assertNull(plugin.GetAccessToken());
        assertNull(plugin.GetUserId());

        Host.storeUser("token-alice", "1001", "alice");
        // Login with a stored token starts nothing.
        plugin.Login(game);
        assertNull("a stored token opens no screen", Host.next());
        assertEquals("{\"accessToken\":\"token-alice\",\"consumerKey\":\"shirokuro-consumer-key\"}",
                plugin.GetAccessTokens());
        assertEquals("token-alice", plugin.GetAccessToken());
        assertEquals("shirokuro-consumer-key", plugin.GetConsumerKey());
        assertEquals("1001", plugin.GetUserId());
    }

    @Test
    public void getMyselfSendsTheUserOrTheErrorToUnity() throws Exception {
        // Returns false and sends nothing without a user. True means a request went out, whose
        // result arrives later as one Unity message.
        assertFalse("no user, no request", plugin.GetMyself());
        Host.storeUser("token-alice", "1001", "alice");
        plugin.Login(game);
        UnityPlayer.messages.clear();

        assertTrue(plugin.GetMyself());
        // The answer comes asynchronously, so the test waits for exactly one message before
        // reading it.
        Host.waitFor(() -> UnityPlayer.messages.size() == 1);
        assertEquals("StartUp.dranobexGetMyselfSuccess({\"statusCode\":\"200\", \"id\":\"1001\", "
                + "\"displayName\":\"Alice Sato\", \"nickname\":\"alice\", \"familyName\":\"Sato\", "
                + "\"givenName\":\"Alice\", \"email\":\"alice@mail.example\", \"gender\":\"female\", "
                + "\"area\":\"Tokyo\"})", UnityPlayer.messages.get(0));

        // Without the consumer key the server answers 403, which reaches Unity as the error
        // callback. finally restores the key because the static set is shared by the following
        // tests.
        PlatformServer.consumerKeys.remove("shirokuro-consumer-key");
        try {
            plugin.GetMyself();
            Host.waitFor(() -> UnityPlayer.messages.size() == 2);
        } finally {
            PlatformServer.consumerKeys.add("shirokuro-consumer-key");
        }
        assertEquals("StartUp.dranobexGetMyselfError({\"errorCode\":\"-1\", \"statusCode\":\"403\"})",
                UnityPlayer.messages.get(1));
    }

    @Test
    public void dashboardOpensTheBundledTopPageForAStoredUser() throws Exception {
        Host.storeUser("token-alice", "1001", "alice");
        plugin.Login(game);
        plugin.Dashboard(game);

        // Dashboard with a user opens BsmoLoginActivity on the bundled index.html instead of the
        // login URL; opening the asset shows the file is packaged.
        BsmoLoginActivity screen = Host.start(Host.next());
        WebView web = screen.findViewById(R.id.webview);
        assertEquals("file:///android_asset/bsmo_html/index.html", shadowOf(web).getLastLoadedUrl());
        screen.getAssets().open("bsmo_html/index.html").close();
    }

    @Test
    public void dranobexActivityWithoutUserOpensTheLoginPageAndCloses() throws Exception {
        // Without a user, DranobexActivity sends both close messages to Unity and opens the login
        // screen with cantClose set to true.
        Host.start(new Intent(game, DranobexActivity.class));
        assertEquals("[StartUp.dranobexLoginClose(), StartUp.dranobexClose()]", UnityPlayer.messages.toString());
        Intent login = Host.next();
        assertEquals(BsmoLoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(true, login.getBooleanExtra("cantClose", false));
    }
}
