/*
 * Tests a page's image upload. The Gallery provider, registered under the authority "media",
 * answers every query with one row whose DATA column is a photo written in setUp. choose taps the
 * page's image link, picks an item in the dialog that appears and returns the activity start the
 * screen then asked for. Each test hands a result back with receiveResult and checks the progress
 * bar, the reload, the upload request the platform received and the resized file.
 */
package com.tallerex.shirokuro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import com.tallerex.dranobex.sdk.android.R;
import com.tallerex.dranobex.sdk.android.ui.BsmoWebActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import platformstub.PlatformServer;

/** A page's image upload: the dialog, the picture the host hands back, the resize and the upload. */
@RunWith(ShirokuroTestRunner.class)
public class ImageUploadTest {
    /** The host's gallery: every image it is asked for is the one photo on its storage. */
    public static class Gallery extends ContentProvider {
        /**
         * Set in setUp before any query is made; it is static because Robolectric creates the
         * provider instance itself.
         */
        static String photo;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // The result has one row and one column, whatever the uri, selection or order asked
            // for.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA});
            cursor.addRow(new Object[] {photo});
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Returns the given uri with "1" appended, so a caller that inserts gets a row uri
            // back.
            return Uri.withAppendedPath(uri, "1");
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private BsmoWebActivity screen;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        Host.storeUser("token-alice", "1001", "alice");
        Robolectric.setupContentProvider(Gallery.class, "media");
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A real 1600 by 1200 JPEG, so decoding and resizing work on actual image data.
            Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Gallery.photo = photo.getPath();
        screen = WebScreenTest.open("https://www.portal.example/m/myprofile/");
        // Discards one queued activity start, so that choose returns the start its dialog item
        // asks for rather than an earlier one.
        Host.next();
    }

    /** The page asks for an upload; the dialog's item is chosen; the host answers for it. */
    private Intent choose(int item) throws Exception {
        WebScreenTest.tap(screen, "app://image?purpose=avatar");
        AlertDialog dialog = Host.alert();
        // As the tests check, item 0 asks for the camera, item 1 asks for the gallery and item 2
        // only closes the dialog.
        shadowOf(dialog).clickOnItem(item);
        return Host.next();
    }

    private Map<String, String> lastUpload() {
        Map<String, String> last = null;
        // The received requests are copied to an array before scanning, so requests added
        // meanwhile do not disturb the loop. The last matching upload wins, and the result is null
        // when there was none.
        for (Map<String, String> r : PlatformServer.received.toArray(new Map[0])) {
            if ("/rest/wapi/image/upload/".equals(r.get("path"))) {
                last = r;
            }
        }
        return last;
    }

    @Test
    public void aGalleryImageIsResizedUploadedAndThePageReloaded() throws Exception {
        Intent pick = choose(1);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Gallery resolves any content uri to the stored photo, so the screen gets that file's
        // path.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));

        // The progress bar going invisible marks the end of the upload. After that, the page has
        // been reloaded once, the request carries the link's purpose and the stored token, and the
        // resized copy sits in the bsmo_img cache folder.
        Host.waitFor(() -> screen.findViewById(R.id.progressbar).getVisibility() == View.INVISIBLE);
        assertEquals(1, shadowOf(WebScreenTest.web(screen)).getReloadInvocations());
        Map<String, String> upload = lastUpload();
        assertEquals("avatar", upload.get("purpose"));
        assertEquals("token-alice", upload.get("accessToken"));
        assertTrue(new File(screen.getCacheDir(), "bsmo_img/tmp.jpg").length() > 0);
    }

    @Test
    public void cameraAndCancelAndAFailedUpload() throws Exception {
        // The camera route checks external storage through isMountedSD, so storage is marked as
        // mounted first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent camera = choose(0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());

        choose(2);
        assertTrue(!ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // Without this consumer key the platform rejects the upload. The finally block puts the
        // key back even when an assertion fails.
        PlatformServer.consumerKeys.remove("shirokuro-consumer-key");
        try {
            // Clearing the shadow's alerts makes Host.alert wait for the upload's alert instead of
            // returning the dialog opened by choose.
            ShadowAlertDialog.reset();
            shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, new Intent());
            assertEquals("The image could not be uploaded.", shadowOf(Host.alert()).getMessage().toString());
        } finally {
            PlatformServer.consumerKeys.add("shirokuro-consumer-key");
        }
        // The progress bar is hidden after a failed upload as well.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.progressbar).getVisibility());
    }
}
