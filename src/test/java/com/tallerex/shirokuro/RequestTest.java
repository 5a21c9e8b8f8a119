/*
 * Runs each request form of BsmoRequestDownloader, BsmoUser's person reads and a resumed file
 * download against PlatformServer. Each result is collected by an Answer listener whose await
 * blocks until the callback comes and returns that Answer, so value, status and errorCode are read
 * after it. setUp stores a user and opens an SDK screen through Host.screen, so requests carry a
 * token and errors without a listener can show an alert.
 */
package com.tallerex.shirokuro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.tallerex.dranobex.sdk.android.api.BsmoRequestDownloader;
import com.tallerex.dranobex.sdk.android.api.BsmoResponseListObject;
import com.tallerex.dranobex.sdk.android.api.BsmoResponseMapAndEntrylistObject;
import com.tallerex.dranobex.sdk.android.api.BsmoUser;
import com.tallerex.dranobex.sdk.android.impl.util.BsmoRequestDownloaderImpl;
import com.tallerex.dranobex.sdk.android.impl.util.BsmoResponseParser;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** Every request form of BsmoRequestDownloader against the platform stand-in, and its errors. */
@RunWith(ShirokuroTestRunner.class)
public class RequestTest {
    private final BsmoRequestDownloader downloader = new BsmoRequestDownloader();

    @Before
    public void setUp() throws Exception {
        Host.reset();
        Host.storeUser("token-alice", "1001", "alice");
        Host.screen();
    }

    /**
     * Pairs arguments into a map: params("count", "5") gives {count=5}. An odd count throws
     * ArrayIndexOutOfBoundsException at the last key, and a repeated key keeps the later value.
     */
    private static HashMap<String, String> params(String... keyValues) {
        HashMap<String, String> params = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        return params;
    }

    @Test
    public void everyFormReadsItsAnswer() throws Exception {
        Answer<HashMap<String, String>> item = new Answer<>();
        // Relative paths go to the platform API; the key argument names the JSON member that is
        // read, here entry.
        downloader.startRequestResponseItem("rest/wapi/person/@me/@self/", params(), "entry", item);
        assertEquals("alice", item.await().value.get("nickname"));
        assertEquals(200, item.status);

        Answer<BsmoResponseListObject> list = new Answer<>();
        downloader.startRequestResponseList("rest/wapi/people/@me/@friends/", params("count", "5"), "entry", list);
        assertEquals(2, list.await().value.list.size());
        assertEquals("bob", list.value.list.get(0).get("nickname"));

        Answer<Boolean> bool = new Answer<>();
        downloader.startRequestResponseBoolean("rest/wapi/app_use/", params(), "result", bool);
        assertTrue(bool.await().value);

        Answer<JSONObject> json = new Answer<>();
        downloader.startRequestResponseBodyJson("rest/wapi/install/", params(), json);
        assertTrue(json.await().value.getString("installKey").length() > 0);

        Answer<BsmoResponseMapAndEntrylistObject> map = new Answer<>();
        // A null key reads the whole body: totalResults stays a string in the map, and the entries
        // go to entrylist.
        downloader.startRequestResponseMapAndEntrylist("rest/wapi/people/@me/@friends/", params(), null, map);
        assertEquals("2", map.await().value.map.get("totalResults"));
        assertEquals("1002", map.value.entrylist.get(0).get("id"));

        File avatar = new File(RuntimeEnvironment.getApplication().getCacheDir(), "avatar.png");
        Answer<String> file = new Answer<>();
        // An absolute URL is used as given, and the answer value is the path of the saved file.
        downloader.startRequestResponseFile("http://imgup.example/image/get_avatar/1001/", params(), avatar.getPath(), file);
        assertEquals(avatar.getPath(), file.await().value);
        byte[] png = Files.readAllBytes(avatar.toPath());
        // Bytes 1 to 3 of a PNG file spell PNG, which shows the body was written as raw bytes.
        assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));

        File part = new File(avatar.getParentFile(), "part.png");
        Files.write(part.toPath(), "partial".getBytes("US-ASCII"));
        // The resume is driven through the impl's fields: saveFile points at a file already
        // holding seven bytes, with continueDownload set. The server answers 200 with the whole
        // image, so the file ends equal to the first download.
        BsmoRequestDownloaderImpl resume = new BsmoRequestDownloaderImpl();
        resume.saveFile = part.getPath();
        resume.continueDownload = true;
        Answer<String> resumed = new Answer<>();
        resume.callbackListenerFile = resumed;
        resume.startDownloadWithUrl("http://imgup.example/image/get_avatar/1001/", null);
        resumed.await();
        assertArrayEquals("the server sent it whole (200)", png, Files.readAllBytes(part.toPath()));
    }

    @Test
    public void personReadsSelfBasicAndAdditionalWithAndWithoutFields() throws Exception {
        // A BsmoUser built from a map holding only an id reads another user, 1002.
        BsmoUser me = new BsmoUser(params("id", "1001"));
        Answer<HashMap<String, String>> self = new Answer<>();
        me.getSelf("1002", self);
        assertEquals("bob@mail.example", self.await().value.get("email"));

        Answer<HashMap<String, String>> basic = new Answer<>();
        me.getBasic("1002", basic);
        assertEquals("bob", basic.await().value.get("nickname"));
        // getBasic leaves out the email that getSelf returns.
        assertFalse(basic.value.containsKey("email"));

        Answer<HashMap<String, String>> additional = new Answer<>();
        // With a field list the answer is exactly id and area; nickname was asked for but does not
        // come back.
        me.getAdditional("1002", "area,nickname", additional);
        assertEquals(params("id", "1002", "area", "Osaka"), additional.await().value);

        Answer<HashMap<String, String>> selfFields = new Answer<>();
        me.getSelf("1002", "gender", selfFields);
        assertEquals(params("id", "1002", "gender", "male"), selfFields.await().value);
    }

    @Test
    public void errorsReachTheListenerOrAnAlert() throws Exception {
        Answer<HashMap<String, String>> notFound = new Answer<>();
        // An unknown path gives errorCode -1 together with the HTTP status 404.
        downloader.startRequestResponseItem("rest/wapi/nothing/", params(), null, notFound);
        assertEquals(Integer.valueOf(-1), notFound.await().errorCode);
        assertEquals(404, notFound.status);

        Answer<HashMap<String, String>> noAnswer = new Answer<>();
        // Port 1 gives no HTTP answer, so both errorCode and status are -1.
        downloader.startRequestResponseItem("https://api.example:1/rest/wapi/install/", params(), null, noAnswer);
        assertEquals(Integer.valueOf(-1), noAnswer.await().errorCode);
        assertEquals(-1, noAnswer.status);

        Answer<BsmoResponseListObject> unreadable = new Answer<>();
        // Reading a single-object answer as a list fails with ERROR_PARSE even though the status
        // is 200.
        downloader.startRequestResponseList("rest/wapi/person/@me/@self/", params(), "entry", unreadable);
        assertEquals(Integer.valueOf(BsmoResponseParser.ERROR_PARSE), unreadable.await().errorCode);
        assertEquals(200, unreadable.status);

        // With a null listener the error shows as an alert whose message joins a fixed text with
        // the status code.
        downloader.startRequestResponseItem("rest/wapi/nothing/", params(), null, null);
        assertEquals("Communication failed. レスポンスコードエラー 404", shadowOf(Host.alert()).getMessage().toString());
    }
}
