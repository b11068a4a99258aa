/*
 * Robolectric tests of sending and receiving picture messages in ChatActivity, using a local
 * TestServer and a Stranger socket client that plays the chat partner. Each test must call open()
 * first. It points the app at the server, turns on the image feature pref, builds the activity and
 * has the stranger start a chat. rows, last and row read the activity's private messageAdapter by
 * reflection and build a view for the newest row. pick taps the camera icon and a button in the
 * image-source dialog, then returns the activity-for-result intent that was launched. close() runs
 * after each test and shuts the stranger and then the server, skipping any that was never created.
 */
package com.syriza.chatr.activity;

import static android.Manifest.permission.*;
import static android.app.Activity.RESULT_OK;
import static android.os.Looper.getMainLooper;
import static android.view.View.*;
import static com.syriza.chatr.TestServer.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.piyuapps.chat.R;
import com.syriza.chatr.Stranger;
import com.syriza.chatr.TestServer;
import com.syriza.chatr.dialog.ImagePreviewDialog;
import com.syriza.chatr.dialog.ImageSourceDialog;
import com.syriza.chatr.helper.Message;
import com.syriza.chatr.helper.MessageAdapter;
import com.syriza.chatr.util.AppUtils;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ChatPictureTest {
    /**
     * Base64 text whose decoded bytes are the image payload in every test; receivesAndDownloads
     * also sends this same text as the thumbnail.
     */
    static final String B64 = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";
    /**
     * Flag 0 is Base64.DEFAULT.
     */
    static final byte[] PNG = Base64.decode(B64, 0);
    TestServer srv;
    Stranger s;
    ChatActivity a;

    /**
     * Runs after each test, so a failed assertion still releases the sockets and the port.
     */
    @After
    public void close() throws Exception {
        if (s != null) s.close();
        if (srv != null) srv.close();
    }

    void open() throws Exception {
        srv = new TestServer();
        AppUtils.setBaseUrl(srv.url);
        // Picture sending depends on the feature_image pref, so it is set before the activity is
        // built.
        AppUtils.setPref(RuntimeEnvironment.getApplication(), "feature_image", "true");
        // setup() drives the activity through create, start and resume, so its views and listeners
        // exist when the lines below run.
        a = Robolectric.buildActivity(ChatActivity.class).setup().get();
        s = new Stranger(srv.url);
        s.emit("startChat");
        // Both conditions are needed: the stranger's "Cconnected" event alone does not prove that
        // the activity has switched to its chat layout.
        waitFor(() -> s.got.containsKey("Cconnected") && a.findViewById(R.id.container_chat).isShown());
    }

    List<Message> rows() {
        // The messages come from the activity's private adapter field, so a rename of
        // messageAdapter breaks every test here.
        return ((MessageAdapter) ReflectionHelpers.getField(a, "messageAdapter")).getMessages();
    }

    Message last() {
        return rows().get(rows().size() - 1);
    }

    View row() {
        // The first child of recyclerView is taken as a ListView, and getView with a null
        // convertView builds a fresh row for the newest message. That row is not attached, so
        // clicks only call its listeners.
        ListView l = (ListView) ((ViewGroup) a.findViewById(R.id.recyclerView)).getChildAt(0);
        return l.getAdapter().getView(rows().size() - 1, null, l);
    }

    IntentForResult pick(int button) {
        a.findViewById(R.id.camera_iv).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ImageSourceDialog);
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        // Returns null when nothing was started, which sendsFromGallery uses to show that the
        // daily limit blocks the picker.
        return shadowOf(a).getNextStartedActivityForResult();
    }

    JSONObject body() throws Exception {
        // The "Creceive" payload carries body as a JSON string, so it is parsed a second time.
        return new JSONObject(s.got.get("Creceive").getString("body"));
    }

    /** Job: a gallery pick is shown, uploaded and sent to the stranger, marked sent, and counts toward the daily limit. */
    @Test
    public void sendsFromGallery() throws Exception {
        open();
        // Storage is granted up front so that the camera tap opens the source dialog directly,
        // with no permission request.
        shadowOf(a.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        IntentForResult r = pick(R.id.gallery_btn);
        assertEquals(Intent.ACTION_PICK, r.intent.getAction());
        // 102 is the gallery request code; the camera uses 103.
        assertEquals(102, r.requestCode);
        File f = new File(a.getCacheDir(), "p.png");
        Files.write(f.toPath(), PNG);
        // The result is delivered to onActivityResult with a file Uri for the bytes just written
        // to the cache dir.
        shadowOf(a).receiveResult(r.intent, RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        Message m = last();
        // -1 marks the user's own message and 1 marks the stranger's (see receivesAndDownloads);
        // type 3 is a picture.
        assertEquals(-1, m.getSender());
        assertEquals(3, m.getType());
        // Status 1 means the upload has finished and the message has been sent.
        waitFor(() -> s.got.containsKey("Creceive") && m.getStatus() == 1);
        assertEquals(3, s.got.get("Creceive").getInt("type"));
        // The messageId sent out is the message time as a decimal string.
        assertEquals("" + m.getTime(), s.got.get("Creceive").getString("messageId"));
        assertTrue(body().getString("thumbnail").length() > 0);
        assertEquals(PNG.length, body().getLong("size"));
        // Fetches the sent url and compares the bytes, which proves a full round trip through the
        // server's storage.
        assertArrayEquals(PNG, new URL(body().getString("url")).openStream().readAllBytes());
        // A limit of 1 is already used up by the send above, so the next pick starts nothing and
        // only shows the usage toast.
        AppUtils.setPref(a, "gallery_daily_limit", "1");
        assertNull(pick(R.id.gallery_btn));
        assertEquals(a.getString(R.string.daily_gallery_usage), ShadowToast.getTextOfLatestToast());
    }

    /** Storage permission asked then granted opens the dialog; a camera shot is sent; cancel offers retry, which sends it once. */
    @Test
    public void cameraPermissionCancelRetry() throws Exception {
        open();
        AtomicInteger n = new AtomicInteger();
        // Counts every "Creceive" event the stranger gets, so the test can prove that the retry
        // sends the picture only once.
        s.socket.on("Creceive", x -> n.incrementAndGet());
        a.findViewById(R.id.camera_iv).performClick();
        PermissionsRequest p = shadowOf(a).getLastRequestedPermission();
        // Without storage permission the tap asks with request code 123 for both storage
        // permissions and shows no dialog yet.
        assertEquals(123, p.requestCode);
        assertArrayEquals(new String[] {READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE}, p.requestedPermissions);
        assertNull(ShadowDialog.getLatestDialog());
        shadowOf(a.getApplication()).grantPermissions(p.requestedPermissions);
        // An int array of zeros means both permissions were granted (PERMISSION_GRANTED is 0).
        a.onRequestPermissionsResult(123, p.requestedPermissions, new int[2]);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        IntentForResult r = pick(R.id.camera_btn);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, r.intent.getAction());
        assertEquals(103, r.requestCode);
        Uri u = r.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The capture is written through a content Uri of the app's provider.
        assertEquals("content://com.cryztalapps.chatr.provider", u.getScheme() + "://" + u.getAuthority());
        // The test writes the capture itself at the Uri's path, standing in for the camera app.
        File f = new File(u.getPath());
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), PNG);
        // The data intent is null because the camera's output goes to EXTRA_OUTPUT rather than
        // into the result.
        shadowOf(a).receiveResult(r.intent, RESULT_OK, null);
        View v = row();
        v.findViewById(R.id.progress_cancel_lay).performClick();
        // Cancelling the upload sets upload state 3 and shows the retry layout.
        assertEquals(3, last().getUploadState());
        assertEquals(VISIBLE, v.findViewById(R.id.retry_layout).getVisibility());
        v.findViewById(R.id.retry_layout).performClick();
        waitFor(() -> n.get() > 0 && last().getStatus() == 1);
        assertEquals(PNG.length, body().getLong("size"));
        // Exactly one event arrives, so the cancelled attempt sent nothing.
        assertEquals(1, n.get());
    }

    /** Job: a picture from the stranger shows a download button; a tap downloads it, then a tap opens the preview. */
    @Test
    public void receivesAndDownloads() throws Exception {
        open();
        // setDoOutput makes this a POST. The image is uploaded straight to /upload to get a url
        // the stranger can send.
        HttpURLConnection c = (HttpURLConnection) new URL(srv.url + "/upload").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(PNG);
        String url = new JSONObject(new String(c.getInputStream().readAllBytes())).getString("url");
        s.emit("send", "messageId", "p1", "type", 3,
                "body", new JSONObject().put("url", url).put("thumbnail", B64).put("size", PNG.length).toString());
        waitFor(() -> last().getSender() == 1);
        Message m = last();
        assertEquals(url, m.getText());
        assertEquals(3, m.getType());
        // Status 2 means a received picture that has not been downloaded yet, which shows the
        // download button.
        assertEquals(2, m.getStatus());
        View v = row(), dl = v.findViewById(R.id.download_layout), pr = v.findViewById(R.id.progress_layout);
        assertEquals(VISIBLE, dl.getVisibility());
        assertEquals(GONE, pr.getVisibility());
        v.findViewById(R.id.image_layout).performClick();
        // Tapping the picture starts the download, and status becomes 5 while the progress view
        // shows.
        assertEquals(5, m.getStatus());
        assertEquals(VISIBLE, pr.getVisibility());
        assertEquals(GONE, dl.getVisibility());
        waitFor(() -> {
            // Each poll advances the main looper by 300 ms so that UI updates posted by the
            // download can run.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
            // Status 4 means downloaded. After that neither the progress view nor the download
            // button shows.
            return m.getStatus() == 4 && pr.getVisibility() == GONE;
        });
        assertEquals(GONE, dl.getVisibility());
        // On a downloaded picture the same tap opens the preview dialog instead of downloading
        // again.
        v.findViewById(R.id.image_layout).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ImagePreviewDialog);
    }
}
