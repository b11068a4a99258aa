/*
 * Robolectric tests of ChatActivity's location, banner and native-ad behaviour against a local
 * node server. open writes the given preference pairs before building the activity, then connects
 * a Stranger, sends startChat and waits until the chat view is shown. One test checks the location
 * stored on window focus. Another checks where the banners with ids 1111, 1112 and 11111 sit, and
 * that refresh still works before and after recreation. The last checks where ad rows fall among
 * sent texts and that status updates still reach the right rows.
 */
package com.syriza.chatr.activity;

import static android.location.LocationManager.NETWORK_PROVIDER;
import static android.os.Looper.getMainLooper;
import static com.syriza.chatr.TestServer.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdView;
import com.piyuapps.chat.R;
import com.syriza.chatr.Stranger;
import com.syriza.chatr.TestServer;
import com.syriza.chatr.helper.Message;
import com.syriza.chatr.helper.MessageAdapter;
import com.syriza.chatr.util.AppUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ChatAdsTest {
    /**
     * Preferences are written through the application so they exist before any activity is
     * created.
     */
    Application app = RuntimeEnvironment.getApplication();
    TestServer srv;
    Stranger s;
    ActivityController<ChatActivity> ctl;
    ChatActivity a;

    @After
    public void close() throws Exception {
        if (s != null) s.close();
        if (srv != null) srv.close();
    }

    /**
     * prefs are name/value pairs, so their count must be even. They are written before the
     * activity is built so that it reads them when it starts.
     */
    void open(String... prefs) throws Exception {
        srv = new TestServer();
        AppUtils.setBaseUrl(srv.url);
        for (int i = 0; i < prefs.length; i += 2) AppUtils.setPref(app, prefs[i], prefs[i + 1]);
        ctl = Robolectric.buildActivity(ChatActivity.class).setup();
        a = ctl.get();
        s = new Stranger(srv.url);
        s.emit("startChat");
        waitFor(() -> s.got.containsKey("Cconnected") && a.findViewById(R.id.container_chat).isShown());
    }

    List<Message> rows() {
        return ((MessageAdapter) ReflectionHelpers.getField(a, "messageAdapter")).getMessages();
    }

    /** Job: on the first window focus, with coarse location granted, the last known location is stored. */
    @Test
    public void storesLocationOnFocus() throws Exception {
        // Only coarse permission is granted, which is enough for LocationTracker. The network
        // provider is enabled and has a cached fix, so the cached-fix path is taken.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager lm = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        Location l = new Location(NETWORK_PROVIDER);
        l.setLatitude(12.5);
        l.setLongitude(-3.25);
        lm.setProviderEnabled(NETWORK_PROVIDER, true);
        lm.setLastKnownLocation(NETWORK_PROVIDER, l);
        open();
        ctl.windowFocusChanged(true);
        // Nothing waits here because the cached fix is stored before the window-focus call
        // returns.
        assertEquals("12.5", AppUtils.getPref(a, "latitude", ""));
        assertEquals("-3.25", AppUtils.getPref(a, "longitude", ""));
    }

    /** Job: with ads on, the banners sit in their containers, the list below the chat banner; refresh with no interstitial loaded, or none made yet after recreation, starts a new chat. */
    @Test
    public void bannersAndRefresh() throws Exception {
        String on = "ads_chat_activity_";
        // These preferences turn ads on and enable each banner position; launch_count and
        // ads_cycle are set to the values this layout check needs.
        open("ads_status", "true", "ads_chat_end_banner", "true", on + "loader_view_bottom_banner", "true",
                on + "disconnect_view_top_banner", "true", on + "chat_view_top_banner", "true", "launch_count", "4",
                "ads_cycle", "1");
        ctl.windowFocusChanged(true);
        ViewGroup end = a.findViewById(R.id.container_disconnect);
        // Banner 1111 sits in the end view, 1112 in the loader and 11111 in the chat view, and the
        // end view's last child is an AdView.
        assertSame(end, a.findViewById(1111).getParent());
        assertSame(a.findViewById(R.id.container_loader), a.findViewById(1112).getParent());
        assertSame(a.findViewById(R.id.container_chat), a.findViewById(11111).getParent());
        assertTrue(end.getChildAt(end.getChildCount() - 1) instanceof AdView);
        // The message list is laid out below the chat banner through a BELOW rule that points at
        // id 11111.
        assertEquals(11111, ((RelativeLayout.LayoutParams) a.findViewById(R.id.recyclerView).getLayoutParams())
                .getRule(RelativeLayout.BELOW));
        refresh();
        waitFor(() -> s.got.containsKey("Cdisconnected"));
        s.emit("startChat");
        waitFor(() -> a.findViewById(R.id.container_chat).isShown());
        // After recreation the refresh must still go back to the loader.
        a = ctl.recreate().get();
        refresh();
    }

    void refresh() {
        // The refresh is confirmed with the dialog's positive button, and the looper is idled
        // before the loader is checked.
        shadowOf(a).clickMenuItem(R.id.action_refresh);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(a.findViewById(R.id.container_loader).isShown());
    }

    /** Job: ad rows come every 4, 3, then 2 rows, show a banner, and sent/received marks still reach the own rows. */
    @Test
    public void adRows() throws Exception {
        // Traced positions: row 0 is the row from pairing, rows 1 to 3 are m0 to m2, ad at 4, m3
        // at 5, ad at 6, m4 at 7, ad at 8 and m5 at 9.
        open("nativeAdsUpperLimit", "4", "nativeAdsLowerLimit", "2");
        for (int i = 0; i < 6; i++) {
            ((EditText) a.findViewById(R.id.messageBox)).setText("m" + i);
            ((ViewGroup) a.findViewById(R.id.input_bar)).getChildAt(2).performClick();
            // Idling the looper for one second lets each send's posted work run before the next
            // text goes out.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        List<Integer> ads = new ArrayList<>();
        for (int i = 0; i < rows().size(); i++) if (rows().get(i).getType() == 4) ads.add(i);
        assertEquals(Arrays.asList(4, 6, 8), ads);
        assertEquals("m5", rows().get(9).getText());
        // Every row whose sender is -1 must reach status 1, and every other row status 2.
        waitFor(() -> rows().stream().allMatch(m -> m.getStatus() == (m.getSender() == -1 ? 1 : 2)));
        // Row 7 is m4. The receipt, keyed by that row's time, moves it to status 2 even though ad
        // rows come before it.
        s.emit("receive", "messageId", "" + rows().get(7).getTime());
        waitFor(() -> rows().get(7).getStatus() == 2);
        // The recyclerView container's first child is the ListView, and the view it builds for
        // position 4 holds an AdView as its first child.
        ListView list = (ListView) ((ViewGroup) a.findViewById(R.id.recyclerView)).getChildAt(0);
        assertTrue(((ViewGroup) list.getAdapter().getView(4, null, list)).getChildAt(0) instanceof AdView);
    }
}
