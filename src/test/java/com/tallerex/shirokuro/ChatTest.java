/*
 * Tests the chat chain in BsmoLobiManager. Each test resets the app and opens a BsmoWebActivity as
 * the current screen. It then starts chat by one route and compares the Lobi SDK calls, logged in
 * order under the tag "Lobi", with the expected steps. The tests cover a guest against a stored
 * user and the icon and name each sends. They also cover the toolbar button, page link and login
 * screen links, a missing Lobi SDK, a stored Lobi use, and failing updates, checks or sign-ups.
 */
package com.tallerex.shirokuro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.ImageButton;

import com.kayac.lobi.sdk.LobiCoreAPI;
import com.tallerex.dranobex.sdk.android.R;
import com.tallerex.dranobex.sdk.android.api.BsmoLobiUse;
import com.tallerex.dranobex.sdk.android.api.Dranobex;
import com.tallerex.dranobex.sdk.android.ui.BsmoLoginActivity;
import com.tallerex.dranobex.sdk.android.ui.BsmoWebActivity;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import jp.dranobex.chat.BsmoLobiManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import platformstub.PlatformServer;

/** Chat through the Lobi SDK: the sign-up chain, where it starts, and its failures. */
@RunWith(ShirokuroTestRunner.class)
public class ChatTest {
    /**
     * Fetched after Host.reset has cleared the singleton, so each test gets a fresh manager.
     */
    private BsmoLobiManager lobi;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        lobi = BsmoLobiManager.getSharedInstance();
    }

    /** What the Lobi SDK was asked, in order. */
    private static List<String> lobiSteps() {
        // The "setup" entries are dropped so the lists compare only the steps of the chain.
        return ShadowLog.getLogsForTag("Lobi").stream().map(l -> l.msg).filter(m -> !m.equals("setup"))
                .collect(Collectors.toList());
    }

    private static void awaitGroupList() throws InterruptedException {
        Host.waitFor(() -> lobiSteps().contains("group list opened"));
        // The chain also closes its loading dialog, so a test continues only after both the last
        // step and the close have happened.
        Host.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aGuestSignsUpWithTheDefaultIconAndName() throws Exception {
        BsmoWebActivity screen = Host.screen();
        assertTrue(lobi.presentLobiChat(screen));
        awaitGroupList();
        // With no stored user, the sign-up uses the default icon written to the cache directory
        // and exId is null, because no Lobi use is stored.
        File icon = new File(screen.getCacheDir(), "icon.png");
        assertTrue(icon.length() > 0);
        assertEquals(List.of("signup Guest exId=null", "icon " + icon, "name Guest", "group list opened"), lobiSteps());
    }

    @Test
    public void aUserIsCheckedThenSignsUpWithTheAvatarAndNickname() throws Exception {
        Host.storeUser("token-alice", "1001", "alice");
        BsmoWebActivity screen = Host.screen();
        lobi.presentLobiChat(screen);
        awaitGroupList();
        // For a stored user, the icon sent is the avatar thumbnail under the app's data directory,
        // not the default icon.
        File avatar = new File(screen.getApplicationInfo().dataDir, "bsmo/profile_thumbnail.png");
        assertTrue(avatar.length() > 0);
        assertEquals(List.of("signup alice exId=null", "icon " + avatar, "name alice", "group list opened"), lobiSteps());
    }

    @Test
    public void chatStartsFromTheButtonThePagesAndTheLoginScreen() throws Exception {
        Host.storeUser("token-carol", "1003", "carol");
        BsmoWebActivity screen = Host.screen();
        // Route one is the toolbar button; a user with no avatar still gets the default icon.
        screen.findViewById(R.id.btnTbChat).performClick();
        awaitGroupList();
        assertTrue("no avatar: the default icon", lobiSteps().contains("icon " + new File(screen.getCacheDir(), "icon.png")));

        WebScreenTest.tap(screen, "https://www.portal.example/m/chat2/");
        // Each start runs the whole chain again, so the second route is detected by a second
        // sign-up step.
        Host.waitFor(() -> lobiSteps().stream().filter(s -> s.startsWith("signup")).count() == 2);
        awaitGroupList();

        BsmoLoginActivity login = Host.start(new Intent(screen, BsmoLoginActivity.class)
                .putExtra("url", "https://www.portal.example/m/"));
        // The encrypted ex id carried by the link is what the sign-up step receives.
        WebScreenTest.tap(login, "app://chat2?clientId=other-client&encryptedExId=ex-9&encryptIv=iv-9");
        Host.waitFor(() -> lobiSteps().contains("signup carol exId=ex-9"));
        awaitGroupList();
        WebScreenTest.tap(login, "app://chat2?page=top");
        // Starts three and four bring the sign-up count to 4.
        Host.waitFor(() -> lobiSteps().stream().filter(s -> s.startsWith("signup")).count() == 4);
        awaitGroupList();
    }

    @Test
    public void withoutTheLobiSdkChatIsOff() throws Exception {
        Host.storeUser("token-alice", "1001", "alice");
        // Clearing the Lobi class reference makes the manager act as if the SDK were absent: the
        // toolbar button is drawn disabled and every route ends in an alert.
        ReflectionHelpers.setStaticField(BsmoLobiManager.class, "classLobiChat", null);
        BsmoWebActivity screen = Host.screen();
        assertEquals(R.drawable.bsmo_tb_btn_chat_disable,
                shadowOf(((ImageButton) screen.findViewById(R.id.btnTbChat)).getDrawable()).getCreatedFromResId());
        screen.findViewById(R.id.btnTbChat).performClick();
        WebScreenTest.tap(screen, "https://www.portal.example/m/chat2/");
        assertEquals("An error occurred.", shadowOf(Host.alert()).getMessage().toString());
        BsmoLoginActivity login = Host.start(new Intent(screen, BsmoLoginActivity.class)
                .putExtra("url", "https://www.portal.example/m/"));
        WebScreenTest.tap(login, "app://chat2?page=top");
        // An earlier alert is still the latest one, so Host.alert would return it immediately;
        // settling first lets the alert for this link appear before it is read.
        Host.settle();
        assertEquals("Error", shadowOf(Host.alert()).getTitle().toString());
        assertTrue(lobiSteps().isEmpty());
    }

    @Test
    public void theLobiUseIsStoredSentWithTheNextChatAndDroppedOnLogout() throws Exception {
        Host.storeUser("token-alice", "1001", "alice");
        BsmoWebActivity screen = Host.screen();
        Answer<HashMap<String, String>> use = new Answer<>();
        // The stored encrypted ex id is sent with the next chat sign-up and cleared again by
        // removeUserInfo.
        new BsmoLobiUse().registLobiUse("ex-1", "iv-1", use);
        assertEquals(200, use.await().status);
        assertTrue(PlatformServer.received.stream().anyMatch(r -> "/rest/wapi/lobi_use/".equals(r.get("path"))
                && "ex-1".equals(r.get("encryptedExId")) && "iv-1".equals(r.get("encryptIv"))));
        assertTrue(lobi.isRegisteredLobiUse());

        lobi.presentLobiChat(screen);
        awaitGroupList();
        assertEquals("signup alice exId=ex-1", lobiSteps().get(0));

        Dranobex.getSharedInstance().removeUserInfo();
        assertFalse(lobi.isRegisteredLobiUse());
    }

    /** Takes the place of a Lobi SDK update call that throws. */
    public static void refuse(Object value, LobiCoreAPI.APICallback callback) {
        throw new IllegalStateException("refused");
    }

    @Test
    public void aThrowingIconOrNameUpdateClosesTheDialog() throws Exception {
        BsmoWebActivity screen = Host.screen();
        Method refuse = ChatTest.class.getMethod("refuse", Object.class, LobiCoreAPI.APICallback.class);
        // Each pass makes one update throw while the other stays real. Restoring the field
        // afterwards means the next pass fails on its own update only.
        for (String update : new String[] {"methodUpdateUserIcon", "methodUpdateUserName"}) {
            Method kept = ReflectionHelpers.getStaticField(BsmoLobiManager.class, update);
            ReflectionHelpers.setStaticField(BsmoLobiManager.class, update, refuse);
            lobi.presentLobiChat(screen);
            // Taken right after the call, so it is the loading dialog that this start opened.
            Dialog loading = ShadowDialog.getLatestDialog();
            Host.waitFor(() -> !loading.isShowing());
            ReflectionHelpers.setStaticField(BsmoLobiManager.class, update, kept);
        }
        assertFalse(lobiSteps().contains("group list opened"));
    }

    @Test
    public void aFailedCheckOnlyClosesTheDialogAndAFailedSignupAlerts() throws Exception {
        Host.storeUser("token-expired", "1001", "alice");
        BsmoWebActivity screen = Host.screen();
        lobi.presentLobiChat(screen);
        Dialog loading = ShadowDialog.getLatestDialog();
        // A failed check only closes the loading dialog; no Lobi SDK call was made.
        Host.waitFor(() -> !loading.isShowing());
        assertTrue(lobiSteps().isEmpty());
        // The 401 also ends the login: its alert shows once the stale token is gone. The loading
        // dialog is an AlertDialog too, so the alert is found by its message.
        Host.waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog
                && "Your login has expired. Please log in again.".equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))));

        // The four-argument call goes straight to sign-up. Here the sign-up fails: it shows the
        // generic error alert and leaves no progress dialog showing.
        lobi.presentLobiChat("", "ex-1", "iv-1", screen);
        assertEquals("An error occurred.", shadowOf(Host.alert()).getMessage().toString());
        assertTrue(ShadowDialog.getShownDialogs().stream()
                .noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    }
}
