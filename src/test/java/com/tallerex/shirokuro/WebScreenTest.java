/*
 * Robolectric tests that open BsmoWebActivity through Host.start with a "url" extra and check what
 * the screen does. Links are driven by calling the screen's WebView client directly, as a page
 * would, and the outcome is read from Robolectric shadows: the last URL and headers the WebView
 * loaded, the next intent started, the last alert shown, and the drawable resource behind each
 * toolbar button. Login state comes from Host.storeUser followed by Dranobex.authorization.
 * Host.reset runs before every test, and the tests depend on the state each earlier step leaves
 * behind.
 */
package com.tallerex.shirokuro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.tallerex.dranobex.sdk.android.R;
import com.tallerex.dranobex.sdk.android.api.BsmoUser;
import com.tallerex.dranobex.sdk.android.api.Dranobex;
import com.tallerex.dranobex.sdk.android.impl.common.BsmoInternalConstant;
import com.tallerex.dranobex.sdk.android.ui.BsmoAdView;
import com.tallerex.dranobex.sdk.android.ui.BsmoLoginActivity;
import com.tallerex.dranobex.sdk.android.ui.BsmoStatusbar;
import com.tallerex.dranobex.sdk.android.ui.BsmoWebActivity;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The web dashboard screen: its layout, URL routing, toolbar, ad and status bar views. */
@RunWith(ShirokuroTestRunner.class)
public class WebScreenTest {
    @Before
    public void setUp() throws Exception {
        Host.reset();
    }

    /**
     * Later assertions compare the WebView's last loaded URL with this "url" extra, so the extra
     * is what the screen loads first.
     */
    static BsmoWebActivity open(String url) throws Exception {
        return Host.start(new Intent(RuntimeEnvironment.getApplication(), BsmoWebActivity.class).putExtra("url", url));
    }

    static WebView web(Activity screen) {
        return screen.findViewById(R.id.webview);
    }

    /** The page navigates to the URL, as the WebView hands it over. */
    static void tap(BsmoWebActivity screen, String url) {
        screen.mClient.shouldOverrideUrlLoading(web(screen), url);
    }

    /**
     * This returns the resource id that the button's drawable was created from, as Robolectric's
     * drawable shadow records it. Enabled and disabled toolbar states can then be compared by
     * R.drawable ids instead of by bitmap.
     */
    private static int image(Activity screen, int button) {
        return shadowOf(((ImageButton) screen.findViewById(button)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void opensWithItsLayout() throws Exception {
        // The layout checks below run without a stored login, so they describe the guest state.
        BsmoWebActivity screen = open("https://www.portal.example/m/");
        assertEquals("https://www.portal.example/m/", shadowOf(web(screen)).getLastLoadedUrl());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.toolBar).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.progressbar).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.bsmo_btn_close).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.maskForWebview).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.bsmoBtnClose).getVisibility());

        // The "loginType" preference is written before authorization. The close-button check is
        // then made on a newly opened screen, because the first screen has already set its button
        // visibility.
        RuntimeEnvironment.getApplication().getSharedPreferences("DranobexSDK", 0).edit()
                .putString("loginType", "requiredLogin").commit();
        Dranobex.getSharedInstance().authorization(screen, "login");
        screen = open("https://www.portal.example/m/");
        assertEquals(View.GONE, screen.findViewById(R.id.bsmo_btn_close).getVisibility());
    }

    @Test
    public void routesEachKindOfUrl() throws Exception {
        Host.storeUser("token-alice", "1001", "alice");
        BsmoWebActivity screen = open("https://www.portal.example/m/");
        // Each tap in this block should hand the URL to another app rather than load it.
        // Host.next() gives the intent that was started, and it is checked by its action, scheme
        // or host.
        tap(screen, "mailto:help@mail.example");
        assertEquals(Intent.ACTION_SENDTO, Host.next().getAction());
        tap(screen, "tel:0312345678");
        assertEquals(Intent.ACTION_DIAL, Host.next().getAction());
        tap(screen, "market://details?id=com.tallerex.shirokuro");
        assertEquals("market", Host.next().getData().getScheme());
        tap(screen, "https://www.portal.example/m/apps/?newwindow=1");
        assertEquals(Intent.ACTION_VIEW, Host.next().getAction());
        tap(screen, "https://elsewhere.example/");
        assertEquals("elsewhere.example", Host.next().getData().getHost());

        tap(screen, "file:///m/dashboard/?to=mypage");
        assertEquals("https://www.service-portal.example/m/dashboard/?to=mypage", shadowOf(web(screen)).getLastLoadedUrl());
        assertEquals("token-alice", shadowOf(web(screen)).getLastAdditionalHttpHeaders().get("accesstoken"));
        tap(screen, "file:///m/apps/");
        assertEquals("http://www.service-portal.example/m/apps/", shadowOf(web(screen)).getLastLoadedUrl());
        tap(screen, "https://www.portal.example/m/apps/");
        assertEquals("https://www.portal.example/m/apps/", shadowOf(web(screen)).getLastLoadedUrl());

        // Replacing the current user with an empty map clears its fields. Reaching the
        // profile-complete page should refetch the user, and the refetch is awaited with
        // Host.waitFor rather than asserted at once.
        Dranobex.getSharedInstance().setCurrentUser(new BsmoUser(new HashMap<String, String>()));
        tap(screen, "https://www.portal.example/m/myprofile/complete.htm");
        Host.waitFor(() -> "1001".equals(Dranobex.getSharedInstance().getCurrentUser().getUserId()));

        // Logout is expected to clear the access token, still load the logout page itself, and
        // switch the mypage button to its disabled image.
        tap(screen, "https://www.portal.example/m/login/logout.htm");
        assertNull(Dranobex.getSharedInstance().getAccessToken());
        assertEquals("https://www.portal.example/m/login/logout.htm", shadowOf(web(screen)).getLastLoadedUrl());
        assertEquals(R.drawable.bsmo_tb_btn_mypage_disable, image(screen, R.id.btnTbMypage));

        tap(screen, "https://www.portal.example/m/login/");
        assertEquals(BsmoInternalConstant.URL_LOGIN, shadowOf(web(screen)).getLastLoadedUrl());

        // The login is restored here so that the withdrawal page has a token to clear.
        Host.storeUser("token-alice", "1001", "alice");
        Dranobex.getSharedInstance().authorization(screen, null);
        tap(screen, "https://www.portal.example/m/withdrawal/complete.htm");
        assertNull(Dranobex.getSharedInstance().getAccessToken());

        // An invalid dashboard page is expected to show the expiry alert and send the WebView to
        // the login URL.
        tap(screen, "https://www.portal.example/m/dashboard/invalid.htm");
        assertEquals("Your login has expired. Please log in again.", shadowOf(Host.alert()).getMessage().toString());
        assertEquals(BsmoInternalConstant.URL_LOGIN, shadowOf(web(screen)).getLastLoadedUrl());

        // With checkActivities(true), Robolectric throws ActivityNotFoundException from
        // startActivity when no activity resolves the intent. The custom-scheme and unknown-scheme
        // links therefore end in an alert instead of a recorded intent.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tap(screen, "jp.co.dranobex.pf://open");
        AlertDialog noApp = Host.alert();
        assertEquals("The app could not be opened.", shadowOf(noApp).getMessage().toString());
        tap(screen, "unknown-scheme:page");
        // The alerts are compared by identity, so this only proves that a second, separate alert
        // was shown.
        assertTrue(Host.alert() != noApp);

        // The app's own scheme is expected to close the screen instead of loading anything.
        tap(screen, "shirokurobsmo://elsewhere");
        assertTrue(screen.isFinishing());
    }

    @Test
    public void toolbarButtonsWorkOnlyWithALogin() throws Exception {
        BsmoWebActivity guest = open("https://www.portal.example/m/");
        // Each row pairs a toolbar button id with its disabled drawable. A guest should see every
        // button disabled, and clicking them should leave the first URL loaded.
        for (int[] b : new int[][] {{R.id.btnTbMypage, R.drawable.bsmo_tb_btn_mypage_disable},
                {R.id.btnTbGame, R.drawable.bsmo_tb_btn_game_disable}, {R.id.btnTbChat, R.drawable.bsmo_tb_btn_chat_disable}}) {
            assertEquals(b[1], image(guest, b[0]));
            guest.findViewById(b[0]).performClick();
        }
        assertEquals("https://www.portal.example/m/", shadowOf(web(guest)).getLastLoadedUrl());

        // A screen opened after login is needed, because the guest screen's buttons were set up
        // without a login.
        Host.storeUser("token-alice", "1001", "alice");
        Dranobex.getSharedInstance().authorization(guest, null);
        BsmoWebActivity screen = open("https://www.portal.example/m/");
        assertEquals(R.drawable.bsmo_tb_btn_mypage, image(screen, R.id.btnTbMypage));
        screen.findViewById(R.id.btnTbMypage).performClick();
        assertEquals("https://www.portal.example/m/dashboard/?to=mypage", shadowOf(web(screen)).getLastLoadedUrl());
        screen.findViewById(R.id.btnTbGame).performClick();
        assertEquals("https://www.portal.example/m/dashboard/?to=apps", shadowOf(web(screen)).getLastLoadedUrl());
        screen.findViewById(R.id.btnTbReload).performClick();
        // Reload is counted on the shadow rather than by URL, because reloading leaves the last
        // loaded URL unchanged.
        assertEquals(1, shadowOf(web(screen)).getReloadInvocations());
        // Back is only taken through the WebView history when it reports that it can go back.
        // Without this, Back would take another branch.
        shadowOf(web(screen)).setCanGoBack(true);
        screen.findViewById(R.id.btnTbBack).performClick();
        assertEquals(1, shadowOf(web(screen)).getGoBackInvocations());
        screen.findViewById(R.id.bsmo_btn_close).performClick();
        assertTrue(screen.isFinishing());

        // With "isDisableButton" set, the back button is expected to finish the screen instead of
        // going back.
        BsmoWebActivity disabled = Host.start(new Intent(screen, BsmoWebActivity.class)
                .putExtra("url", "https://www.portal.example/m/").putExtra("isDisableButton", true));
        disabled.findViewById(R.id.btnTbBack).performClick();
        assertTrue(disabled.isFinishing());

        BsmoWebActivity back = open("https://www.portal.example/m/");
        // The shadow WebView is not told it can go back here, so the back key is expected to
        // finish the activity.
        back.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue("nothing to go back to", back.isFinishing());
    }

    @Test
    public void adViewShowsTheAdAndHandsOnItsLinks() throws Exception {
        BsmoWebActivity screen = open("https://www.portal.example/m/");
        BsmoAdView ad = new BsmoAdView(screen);
        // loadAd reports through a callback. Answer lets the test block until it arrives and then
        // read the value passed.
        Answer<Boolean> loaded = new Answer<>();
        ad.loadAd("top", loaded);
        assertTrue(loaded.await().value);
        WebView adWeb = (WebView) ad.getChildAt(0);
        // The ad markup is expected to be loaded as data, not as a URL, so the check reads
        // getLastLoadData and looks for the ad space key "top" in it.
        assertTrue(shadowOf(adWeb).getLastLoadData().data.contains("Ad top"));

        // A portal app-detail link in an ad is expected to open BsmoLoginActivity and carry the
        // link on as its "url" extra.
        ad.mClient.shouldOverrideUrlLoading(adWeb, "https://www.portal.example/m/apps/detail.htm?key=top");
        Intent platform = Host.next();
        assertEquals(BsmoLoginActivity.class.getName(), platform.getComponent().getClassName());
        assertEquals("https://www.portal.example/m/apps/detail.htm?key=top", platform.getStringExtra("url"));
        ad.mClient.shouldOverrideUrlLoading(adWeb, "https://shop.example/");
        assertEquals(Intent.ACTION_VIEW, Host.next().getAction());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Once checkActivities(true) is set, an unresolvable link should start nothing, so no
        // intent is waiting to be read.
        ad.mClient.shouldOverrideUrlLoading(adWeb, "unknown-scheme:page");
        assertNull(Host.next());
    }

    @Test
    public void statusbarShowsItsLayout() throws Exception {
        BsmoStatusbar bar = new BsmoStatusbar(open("https://www.portal.example/m/"));
        // The status bar's first child is expected to be a TextView showing the app name.
        assertEquals("Shirokuro", ((TextView) bar.getChildAt(0)).getText().toString());
    }
}
