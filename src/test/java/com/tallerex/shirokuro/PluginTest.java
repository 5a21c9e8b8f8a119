package com.tallerex.shirokuro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.prime31.UnityPlayerNativeActivity;
import com.tallerex.dranobex.sdk.android.R;
import com.tallerex.dranobex.sdk.android.impl.util.BsmoHelpers;
import com.tallerex.dranobex.sdk.android.ui.BsmoLoginActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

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
        Host.next();
    }

    private void storeUser(String token, String id, String nickname) {
        BsmoHelpers.getSharedPreferencesPrivate().edit().putString("access_token", token)
                .putString("userId", id).putString("nickname", nickname).commit();
    }

    @Test
    public void tokenQueriesWithoutAndWithAStoredToken() {
        assertEquals("{\"accessToken\":null,\"consumerKey\":\"shirokuro-consumer-key\"}", plugin.GetAccessTokens());
        assertNull(plugin.GetAccessToken());
        assertNull(plugin.GetUserId());

        storeUser("token-alice", "1001", "alice");
        plugin.Login(game);
        assertNull("a stored token opens no screen", Host.next());
        assertEquals("{\"accessToken\":\"token-alice\",\"consumerKey\":\"shirokuro-consumer-key\"}",
                plugin.GetAccessTokens());
        assertEquals("token-alice", plugin.GetAccessToken());
        assertEquals("shirokuro-consumer-key", plugin.GetConsumerKey());
        assertEquals("1001", plugin.GetUserId());
    }

    @Test
    public void dashboardOpensTheBundledTopPageForAStoredUser() throws Exception {
        storeUser("token-alice", "1001", "alice");
        plugin.Login(game);
        plugin.Dashboard(game);

        BsmoLoginActivity screen = Host.start(Host.next());
        WebView web = screen.findViewById(R.id.webview);
        assertEquals("file:///android_asset/bsmo_html/index.html", shadowOf(web).getLastLoadedUrl());
        screen.getAssets().open("bsmo_html/index.html").close();
    }

    @Test
    public void dranobexActivityWithoutUserOpensTheLoginPageAndCloses() throws Exception {
        Host.start(new Intent(game, DranobexActivity.class));
        assertEquals("[StartUp.dranobexLoginClose(), StartUp.dranobexClose()]", UnityPlayer.messages.toString());
        Intent login = Host.next();
        assertEquals(BsmoLoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(true, login.getBooleanExtra("cantClose", false));
    }
}
