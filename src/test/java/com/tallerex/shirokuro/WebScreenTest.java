package com.tallerex.shirokuro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.tallerex.dranobex.sdk.android.R;
import com.tallerex.dranobex.sdk.android.ui.BsmoWebActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(ShirokuroTestRunner.class)
public class WebScreenTest {
    @Before
    public void setUp() throws Exception {
        Host.reset();
    }

    private BsmoWebActivity open(String url) throws Exception {
        return Host.start(new Intent(RuntimeEnvironment.getApplication(), BsmoWebActivity.class).putExtra("url", url));
    }

    @Test
    public void opensWithItsLayout() throws Exception {
        BsmoWebActivity screen = open("https://www.portal.example/m/");
        assertEquals("https://www.portal.example/m/", shadowOf((WebView) screen.findViewById(R.id.webview)).getLastLoadedUrl());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.toolBar).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.progressbar).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.maskForWebview).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.bsmoBtnClose).getVisibility());
    }
}
