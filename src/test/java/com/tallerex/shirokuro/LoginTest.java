package com.tallerex.shirokuro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.tallerex.dranobex.sdk.android.R;
import com.tallerex.dranobex.sdk.android.impl.common.BsmoInternalConstant;
import com.tallerex.dranobex.sdk.android.ui.BsmoLoginActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(ShirokuroTestRunner.class)
public class LoginTest {
    @Before
    public void setUp() throws Exception {
        Host.reset();
    }

    @Test
    public void withoutTokenTheLoginScreenOpensOnTheLoginUrlWithoutClose() throws Exception {
        Host.start(new Intent(RuntimeEnvironment.getApplication(), DranobexLoginActivity.class));
        assertEquals("[StartUp.dranobexLoginClose()]", UnityPlayer.messages.toString());

        Intent login = Host.next();
        assertEquals(BsmoLoginActivity.class.getName(), login.getComponent().getClassName());
        BsmoLoginActivity screen = Host.start(login);
        WebView web = screen.findViewById(R.id.webview);
        assertEquals(BsmoInternalConstant.URL_LOGIN, shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, screen.findViewById(R.id.bsmo_btn_close).getVisibility());
        assertTrue(shadowOf(web).getLastAdditionalHttpHeaders().containsKey("bsmodashboard"));
    }
}
