/*
 * Robolectric tests of the chat screen against a local node server. open starts a fresh server,
 * points the app's base URL at it, builds ChatActivity, connects a Stranger and pairs the two; the
 * After method shuts both down. The helpers read views, the private chatId and messageAdapter
 * fields by reflection, and posted notifications. Each test then drives one flow: texting, ending
 * and re-chatting, reconnecting, refreshing, reporting, or recreating the screen.
 */
package com.syriza.chatr.activity;

import static com.syriza.chatr.TestServer.waitFor;
import static org.junit.Assert.*;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toolbar;

import com.piyuapps.chat.R;
import com.syriza.chatr.ChatrApplication;
import com.syriza.chatr.Stranger;
import com.syriza.chatr.TestServer;
import com.syriza.chatr.helper.Message;
import com.syriza.chatr.helper.MessageAdapter;
import com.syriza.chatr.util.AppUtils;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    private TestServer srv;
    private Stranger s;
    private ActivityController<ChatActivity> ctl;
    private ChatActivity a;

    /**
     * The null checks cover a test that fails inside open before these fields are set.
     */
    @After
    public void close() throws Exception {
        if (s != null) s.close();
        if (srv != null) srv.close();
    }

    /**
     * The base URL is set before the activity is built so the activity connects to this test's
     * server. The loader is checked while no partner exists yet.
     */
    private void open() throws Exception {
        srv = new TestServer();
        AppUtils.setBaseUrl(srv.url);
        ctl = Robolectric.buildActivity(ChatActivity.class).setup();
        a = ctl.get();
        assertTrue(shown(R.id.container_loader));
        s = new Stranger(srv.url);
        pair();
    }

    private void pair() throws Exception {
        // The old Cconnected entry is removed so the wait below sees the new pairing and not an
        // earlier one. The chatId the server sends must then equal the activity's own chatId.
        s.got.remove("Cconnected");
        s.emit("startChat");
        waitFor(() -> s.got.containsKey("Cconnected") && shown(R.id.container_chat));
        assertEquals(s.got.get("Cconnected").getString("chatId"), ReflectionHelpers.getField(a, "chatId"));
        assertTrue(sub().contains("online"));
    }

    private boolean shown(int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String sub() {
        return "" + ((Toolbar) a.findViewById(R.id.toolbar)).getSubtitle();
    }

    private List<Message> rows() {
        // The adapter is read from a on every call, so after a is replaced by a recreated activity
        // it reads the new screen's rows.
        return ((MessageAdapter) ReflectionHelpers.getField(a, "messageAdapter")).getMessages();
    }

    private Message last() {
        // This throws on an empty list; after pairing there is always at least the one row the
        // tests count.
        return rows().get(rows().size() - 1);
    }

    private void type(String text) {
        ((EditText) a.findViewById(R.id.messageBox)).setText(text);
    }

    /**
     * The send button is found by its position, as the third child of input_bar, so reordering
     * that layout breaks these tests.
     */
    private void send(String text) {
        type(text);
        ((ViewGroup) a.findViewById(R.id.input_bar)).getChildAt(2).performClick();
    }

    private void yes() {
        // The main looper is idled so the work posted by the dialog click runs before the next
        // assertion.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private String note() {
        return note(a);
    }

    private static String note(ChatActivity a) {
        // Returns the content text of the first posted notification, or "" when none has been
        // posted.
        var l = shadowOf((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        return l.isEmpty() ? "" : "" + shadowOf(l.get(0)).getContentText();
    }

    /** Job: pairing, sending with sent/acknowledged status, receiving, typing both ways; blank input sends nothing. */
    @Test
    public void pairsAndExchangesTexts() throws Exception {
        // The Creceive counter makes sure the text reaches the partner exactly once.
        open();
        AtomicInteger got = new AtomicInteger();
        s.socket.on("Creceive", x -> got.incrementAndGet());
        // Blank input adds no row; the single row is the one already present after pairing.
        send("   ");
        assertEquals(1, rows().size());
        send("hello");
        // A new own row starts at status -1. It goes to 1 on the server's Csent, and to 2 when the
        // partner sends receive with the row's time as messageId.
        assertEquals(-1, last().getStatus());
        String id = "" + last().getTime();
        waitFor(() -> last().getStatus() == 1 && s.got.containsKey("Creceive"));
        assertEquals("hello", s.got.get("Creceive").getString("body"));
        assertEquals(2, s.got.get("Creceive").getInt("type"));
        assertEquals(1, got.get());
        assertEquals(2, rows().size());
        s.emit("receive", "messageId", id);
        waitFor(() -> last().getStatus() == 2);
        // An incoming text appears as a sender 1 row, and the app answers with Cacknowledge
        // carrying the same messageId.
        s.emit("send", "messageId", "m1", "body", "hi there", "type", 2);
        waitFor(() -> last().getSender() == 1 && s.got.containsKey("Cacknowledge"));
        assertEquals("hi there", last().getText());
        assertEquals("m1", s.got.get("Cacknowledge").getString("messageId"));
        s.emit("typing");
        waitFor(() -> sub().contains(a.getString(R.string.typing_)));
        // The window gets focus before typing, as it also does in recreateKeepsChat, and the typed
        // text then reaches the partner as Ctyping.
        ctl.windowFocusChanged(true);
        type("hi");
        waitFor(() -> s.got.containsKey("Ctyping"));
    }

    /** Partner's stop shows the end view and adds up the counters; new chat searches again; back + Yes leaves; back again closes the screen, which then hears no report. */
    @Test
    public void endRechatAndLeave() throws Exception {
        open();
        // Traced counters: after one sent text and the partner's stop, chat_count goes from 4 to 5
        // and message_count from 30 to 32.
        AppUtils.setPref(a, "chat_count", "4");
        AppUtils.setPref(a, "message_count", "30");
        send("hello");
        s.emit("stopChat");
        waitFor(() -> shown(R.id.container_disconnect));
        assertEquals("5", AppUtils.getPref(a, "chat_count", ""));
        assertEquals("32", AppUtils.getPref(a, "message_count", ""));
        ((ViewGroup) ((ViewGroup) a.findViewById(R.id.container_disconnect)).getChildAt(0)).getChildAt(1).performClick();
        assertTrue(shown(R.id.container_loader));
        pair();
        // After the new pairing only one row is left, so the rows of the previous chat are gone.
        assertEquals(1, rows().size());
        a.onBackPressed();
        // Confirming the leave prompt shows the end view and makes the server send Cdisconnected
        // to the partner.
        yes();
        assertTrue(shown(R.id.container_disconnect));
        waitFor(() -> s.got.containsKey("Cdisconnected"));
        a.onBackPressed();
        assertTrue(a.isFinishing());
        // After the screen is destroyed, a report for the old chatId still reaches the shared
        // socket, as the counter shows, but no notification is posted.
        ctl.pause().stop().destroy();
        AtomicInteger got = new AtomicInteger();
        ChatrApplication.getInstance().getSocket(a).on("Creport", x -> got.incrementAndGet());
        s.emit("report", "chatId", s.got.get("Cconnected").getString("chatId"), "reason", "rude");
        waitFor(() -> got.get() == 1);
        assertEquals("", note());
    }

    /** After the network comes back, the home screen below reconnects and the chat screen still hears its events. */
    @Test
    public void homeReconnectKeepsChatListening() throws Exception {
        open();
        // The home screen is built while the chat screen exists. Closing the shared socket
        // disconnects the partner, and the connectivity broadcast makes the app connect again.
        Robolectric.buildActivity(MainActivity.class).setup();
        ChatrApplication.getInstance().getSocket(a).close();
        waitFor(() -> s.got.containsKey("Cdisconnected"));
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> ChatrApplication.getInstance().getSocket(a).connected());
        shadowOf(a).clickMenuItem(R.id.action_refresh);
        yes();
        // A refresh followed by a new pairing shows that the chat screen still handles events on
        // the reconnected socket.
        pair();
    }

    /** Refresh stops and searches again, but only shows the end view when the rate prompt comes up. */
    @Test
    public void refresh() throws Exception {
        open();
        shadowOf(a).clickMenuItem(R.id.action_refresh);
        yes();
        // With no rate prompt due, refresh goes straight back to the loader.
        assertTrue(shown(R.id.container_loader));
        waitFor(() -> s.got.containsKey("Cdisconnected"));
        pair();
        // rate_prompt_chats is set to 1 so the next refresh shows the rate prompt; then the end
        // view is shown instead of the loader.
        AppUtils.setPref(a, "rate_prompt_chats", "1");
        send("hello");
        shadowOf(a).clickMenuItem(R.id.action_refresh);
        yes();
        assertTrue(shown(R.id.container_disconnect));
        assertFalse(shown(R.id.container_loader));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /** Reports reach the partner both ways; a text received while paused raises a notification. */
    @Test
    public void reportsAndNotifies() throws Exception {
        open();
        shadowOf(a).clickMenuItem(R.id.action_report);
        // The report dialog's list is the first child of its content view, and its first reason is
        // picked.
        ListView list = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        list.performItemClick(list, 0, 0);
        waitFor(() -> s.got.containsKey("Creport"));
        s.emit("report", "chatId", s.got.get("Cconnected").getString("chatId"), "reason", "rude");
        // A report coming from the partner shows up as a notification whose text contains the
        // reason.
        waitFor(() -> note().contains("rude"));
        // Once the screen is paused, the text of an incoming message becomes the whole
        // notification text.
        ctl.pause();
        s.emit("send", "messageId", "m2", "body", "psst", "type", 2);
        waitFor(() -> note().equals("psst"));
    }

    /** Recreation keeps the rows and the chat view; the old screen hears no more events and the new one sets up typing again. */
    @Test
    public void recreateKeepsChat() throws Exception {
        open();
        send("hello");
        s.emit("send", "messageId", "m1", "body", "hi", "type", 2);
        // Three rows: the row present after pairing, the sent "hello" and the received "hi".
        waitFor(() -> rows().size() == 3 && last().getSender() == 1);
        ctl.windowFocusChanged(true);
        ChatActivity old = a;
        // The old instance is kept so the test can check afterwards that it raised no notification
        // for the later message.
        a = ctl.recreate().get();
        assertEquals(3, rows().size());
        assertEquals("hello", rows().get(1).getText());
        assertEquals("hi", last().getText());
        assertTrue(shown(R.id.container_chat));
        s.emit("send", "messageId", "m2", "body", "again", "type", 2);
        waitFor(() -> "again".equals(last().getText()));
        assertEquals(4, rows().size());
        // The empty text shows that no notification was raised for "again", although the old
        // instance has been paused and destroyed.
        assertEquals("", note(old));
        ctl.windowFocusChanged(true);
        type("hi");
        waitFor(() -> s.got.containsKey("Ctyping"));
    }
}
