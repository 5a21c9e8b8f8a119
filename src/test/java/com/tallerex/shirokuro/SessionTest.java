/*
 * Covers session events across the SDK: a 401 that ends the session, the install key fetched when
 * an SDK screen opens, and the option carried by the app-use registration. lastReceived searches
 * PlatformServer.received backwards for the newest request on a path, or null if there is none. It
 * holds the list's lock during the search so other threads cannot change the list mid-search.
 */
package com.tallerex.shirokuro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.tallerex.dranobex.sdk.android.api.BsmoAppUse;
import com.tallerex.dranobex.sdk.android.api.BsmoRequestDownloader;
import com.tallerex.dranobex.sdk.android.api.Dranobex;
import com.tallerex.dranobex.sdk.android.impl.common.BsmoInternalConstant;
import com.tallerex.dranobex.sdk.android.ui.BsmoLoginActivity;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import platformstub.PlatformServer;

/** The session's events: an expired token, the install key, the app use. */
@RunWith(ShirokuroTestRunner.class)
public class SessionTest {
    @Before
    public void setUp() throws Exception {
        Host.reset();
    }

    private static Map<String, String> lastReceived(String path) {
        synchronized (PlatformServer.received) {
            for (int i = PlatformServer.received.size() - 1; i >= 0; i--) {
                if (path.equals(PlatformServer.received.get(i).get("path"))) {
                    return PlatformServer.received.get(i);
                }
            }
        }
        return null;
    }

    @Test
    public void unauthorizedLogsOutAlertsAndLogsInAgainButNotForTheNoNotificationForm() throws Exception {
        Host.storeUser("token-expired", "1001", "alice");
        Host.screen();
        Answer<JSONObject> quiet = new Answer<>();
        // The NoNotification form receives the 401 but keeps the token and shows no alert.
        new BsmoRequestDownloader().startRequestResponseBodyJsonNoNotification("rest/wapi/person/@me/@self/",
                new HashMap<String, String>(), quiet);
        assertEquals(401, quiet.await().status);
        Host.settle();
        assertEquals("token-expired", Dranobex.getSharedInstance().getAccessToken());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // GetMyself with the same expired token takes the normal path: the session is cleared, an
        // expiry alert shows, and nothing reaches Unity.
        assertTrue(DranobexSDKPlugin.instance().GetMyself());
        AlertDialog alert = Host.alert();
        assertEquals("Your login has expired. Please log in again.", shadowOf(alert).getMessage().toString());
        assertNull(Dranobex.getSharedInstance().getAccessToken());
        assertNull(Dranobex.getSharedInstance().getCurrentUser());
        assertTrue("a 401 is not sent to Unity", UnityPlayer.messages.isEmpty());

        // The alert's positive button starts BsmoLoginActivity on the login URL.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
        Intent login = Host.next();
        assertEquals(BsmoLoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(BsmoInternalConstant.URL_LOGIN, login.getStringExtra("url"));
    }

    @Test
    public void anSdkScreenStoresTheInstallKeyThatThePlatformIssued() throws Exception {
        Host.screen();
        // The install key arrives asynchronously, so the test waits for it and then checks the
        // server issued it.
        Host.waitFor(() -> Dranobex.getSharedInstance().getInstallKey() != null);
        assertTrue(PlatformServer.installKeys.contains(Dranobex.getSharedInstance().getInstallKey()));
    }

    @Test
    public void aFailedInstallKeyAlertsAndItsButtonTriesAgain() throws Exception {
        AlertDialog alert;
        // Without the consumer key the install key request fails with an alert and no key; finally
        // restores the key since the set is shared.
        PlatformServer.consumerKeys.remove("shirokuro-consumer-key");
        try {
            Host.screen();
            alert = Host.alert();
        } finally {
            PlatformServer.consumerKeys.add("shirokuro-consumer-key");
        }
        assertEquals("Communication failed. ", shadowOf(alert).getMessage().toString());
        assertNull(Dranobex.getSharedInstance().getInstallKey());

        // Pressing the alert button repeats the request, which now succeeds and stores a key.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> Dranobex.getSharedInstance().getInstallKey() != null);
    }

    @Test
    public void theAppUseCarriesTheStoredOption() throws Exception {
        Host.storeUser("token-alice", "1001", "alice");
        Host.screen();
        // setAppUseOption returns true, and the next app-use registration sends the option along
        // with the token.
        assertTrue(Dranobex.getSharedInstance().setAppUseOption("campaign-7"));

        Answer<HashMap<String, String>> use = new Answer<>();
        new BsmoAppUse().registAppUse(use);
        assertEquals(200, use.await().status);
        Map<String, String> sent = lastReceived("/rest/wapi/app_use/");
        assertEquals("campaign-7", sent.get("option"));
        assertEquals("token-alice", sent.get("accessToken"));
    }
}
