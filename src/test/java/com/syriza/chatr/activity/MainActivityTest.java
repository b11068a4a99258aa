/*
 * Robolectric tests of MainActivity, the home screen. They cover the start-chat flow, the
 * accounts-permission branches, connection-error escalation, gender preferences, the drawer and
 * bottom bar, server change, and the update dialog and banner. Behaviour is set by prefs written
 * through AppUtils before main() builds a fresh activity, and by TestServer instances used as the
 * base URL. The helpers read the Start Chat button text and the error text, poll for the next
 * started intent, and assert that it is a given activity, the store page or a chooser.
 * Robolectric's getNextStartedActivity removes each intent it returns, so the asserts must follow
 * the clicks in order.
 */
package com.syriza.chatr.activity;

import static android.content.DialogInterface.*;
import static android.os.Looper.getMainLooper;
import static android.view.View.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.piyuapps.chat.R;
import com.syriza.chatr.ChatrApplication;
import com.syriza.chatr.TestServer;
import com.syriza.chatr.dialog.PermissionRationaleDialog;
import com.syriza.chatr.dialog.UpdateDialog;
import com.syriza.chatr.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Prefs are written on this application object, and every activity built in the tests reads
     * them from it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static Button button(Activity a) {
        return a.findViewById(R.id.startChatBtn);
    }

    private static String error(Activity a) {
        return ((TextView) a.findViewById(R.id.error_tv)).getText().toString();
    }

    /**
     * The button text changes only after the server answers on another thread, so it is polled
     * rather than read once.
     */
    private static void waitText(Activity a, String text) throws Exception {
        TestServer.waitFor(() -> text.equals(button(a).getText().toString()));
    }

    private static Intent next(Activity a) throws Exception {
        // A one-element array lets the polling lambda keep the intent it found.
        Intent[] i = new Intent[1];
        TestServer.waitFor(() -> (i[0] = shadowOf(a).getNextStartedActivity()) != null);
        return i[0];
    }

    private static void started(Activity a, Class<?> type) {
        // Pops the next started intent, so it fails if the click started nothing or something else
        // first.
        assertEquals(type.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    private static void store(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        // The store intent is recognised only by the package id at the end of its data string.
        assertTrue(i.getDataString().endsWith("details?id=com.piyuapps.chat"));
    }

    private static void chooser(Activity a) {
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).getNextStartedActivity().getAction());
    }

    private static void icon(Activity a, int view, int drawable) {
        // Compares the resource id the drawable was loaded from, which is how the selected and
        // unselected icons are told apart.
        assertEquals(drawable, shadowOf(((ImageView) a.findViewById(view)).getDrawable()).getCreatedFromResId());
    }

    private static void idle() {
        // Runs the tasks posted to the main looper, which dialog button clicks and broadcasts need
        // before their effects can be checked.
        shadowOf(getMainLooper()).idle();
    }

    /** Start Chat registers the device's email with the server and opens the chat; once registered, warn_first shows the warning, whose button opens the chat. */
    @Test
    public void startChatRegistersAndOpensChat() throws Exception {
        try (TestServer server = new TestServer()) {
            AppUtils.setBaseUrl(server.url);
            shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
            // A Google-type account supplies the email that registration uses.
            shadowOf(AccountManager.get(app)).addAccount(new Account("a@example.com", "com.google"));
            MainActivity a = main();
            waitText(a, "Start Chat");
            button(a).performClick();
            assertEquals(ChatActivity.class.getName(), next(a).getComponent().getClassName());
            // REGISTRATION_TIME is filled only once the server has accepted the registration, so
            // the second click runs as a registered user.
            TestServer.waitFor(() -> !AppUtils.getPref(app, "REGISTRATION_TIME", "").isEmpty());

            // With warn_first set, the click shows warning_view instead of starting the chat.
            AppUtils.setPref(app, "warn_first", "true");
            button(a).performClick();
            idle();
            View warning = a.findViewById(R.id.warning_view);
            assertEquals(VISIBLE, warning.getVisibility());
            assertNull(shadowOf(a).getNextStartedActivity());
            ((ViewGroup) warning).getChildAt(1).performClick();
            started(a, ChatActivity.class);
            assertEquals(INVISIBLE, warning.getVisibility());
        }
    }

    /** The accounts permission: asked on Start Chat; a due rationale shows its dialog, whose retry asks again; a final denial offers Allow (app settings) and I am a bot; granted without an email account toasts; going offline shows the network error. */
    @Test
    public void permissionBranchesAndConnectivity() throws Exception {
        try (TestServer server = new TestServer()) {
            AppUtils.setBaseUrl(server.url);
            // The only account has a non-Google type, so the grant near the end finds no email and
            // toasts.
            shadowOf(AccountManager.get(app)).addAccount(new Account("someone", "com.other"));
            MainActivity a = main();
            waitText(a, "Start Chat");
            button(a).performClick();
            String[] p = {Manifest.permission.GET_ACCOUNTS};
            PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
            assertEquals(123, r.requestCode);
            assertArrayEquals(p, r.requestedPermissions);

            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(p[0], true);
            // Result -1 is PERMISSION_DENIED. Because the rationale is due, the rationale dialog
            // shows, and its positive button asks again with a new request object.
            a.onRequestPermissionsResult(123, p, new int[]{-1});
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(d instanceof PermissionRationaleDialog && d.isShowing());
            d.getButton(BUTTON_POSITIVE).performClick();
            idle();
            assertNotSame(r, shadowOf(a).getLastRequestedPermission());

            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(p[0], false);
            a.onRequestPermissionsResult(123, p, new int[]{-1});
            d = ShadowAlertDialog.getLatestAlertDialog();
            Button allow = d.getButton(BUTTON_NEGATIVE), bot = d.getButton(BUTTON_NEUTRAL);
            assertTrue(d.isShowing() && allow.isShown() && bot.isShown());
            assertEquals(a.getString(R.string.allow), allow.getText().toString());
            assertEquals(a.getString(R.string.i_am_bot), bot.getText().toString());
            bot.performClick();
            idle();
            assertEquals(a.getString(R.string.bots_not_allowed), ShadowToast.getTextOfLatestToast());
            allow.performClick();
            idle();
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());

            shadowOf(app).grantPermissions(p[0]);
            a.onRequestPermissionsResult(123, p, new int[]{0});
            assertEquals(a.getString(R.string.error_no_email_found), ShadowToast.getTextOfLatestToast());

            // A null active network plus the connectivity broadcast makes the activity show retry
            // with the network error.
            shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            idle();
            assertEquals("retry", button(a).getText().toString());
            assertEquals(a.getString(R.string.network_error), error(a));
        }
    }

    /** With no server, connect errors offer retry with the network error; the fourth failed retry turns it into Report Bug with the server error, which opens a chooser. */
    @Test
    public void connectErrorsEscalateToReportBug() throws Exception {
        // A free port with nothing listening, so every connection attempt fails.
        AppUtils.setBaseUrl("http://127.0.0.1:" + TestServer.freePort());
        MainActivity a = main();
        // Trace: the first load fails, then retries 1 to 3 each fail back to retry. The fourth
        // click (retry 4) fails and turns the button into Report Bug with the server error.
        for (int i = 0; i < 4; i++) {
            waitText(a, "retry");
            assertEquals(a.getString(R.string.network_error), error(a));
            button(a).performClick();
        }
        waitText(a, "Report Bug");
        assertEquals(a.getString(R.string.server_error), error(a));
        button(a).performClick();
        chooser(a);
    }

    /** Gender toggles persist, swap their icons and show the disclaimer while one is on, also in a new activity; feature_preference false shows the title layout instead. */
    @Test
    public void genderTogglesPersist() {
        MainActivity a = main();
        // Turning male on stores "true", swaps its icon and shows the disclaimer.
        a.findViewById(R.id.male_iv).performClick();
        assertEquals("true", AppUtils.getPref(app, "pref_male", ""));
        icon(a, R.id.male_iv, R.drawable.ic_male_selected);
        assertEquals(VISIBLE, a.findViewById(R.id.disclaimer_tv).getVisibility());

        // A new activity reads the stored toggles back: male stays selected, female is not, and
        // the disclaimer shows.
        a = main();
        icon(a, R.id.male_iv, R.drawable.ic_male_selected);
        icon(a, R.id.female_iv, R.drawable.ic_female_unselected);
        assertEquals(VISIBLE, a.findViewById(R.id.disclaimer_tv).getVisibility());
        a.findViewById(R.id.female_iv).performClick();
        icon(a, R.id.female_iv, R.drawable.ic_female_selected);
        // Male off stores "false" but the disclaimer stays, because female is still on.
        a.findViewById(R.id.male_iv).performClick();
        assertEquals("false", AppUtils.getPref(app, "pref_male", ""));
        icon(a, R.id.male_iv, R.drawable.ic_male_unselected);
        assertEquals(VISIBLE, a.findViewById(R.id.disclaimer_tv).getVisibility());
        // With both off the disclaimer turns INVISIBLE.
        a.findViewById(R.id.female_iv).performClick();
        assertEquals("false", AppUtils.getPref(app, "pref_female", ""));
        assertEquals(INVISIBLE, a.findViewById(R.id.disclaimer_tv).getVisibility());

        // feature_preference "false" hides the preference and toolbar title views and shows
        // strngrz_lay instead.
        AppUtils.setPref(app, "feature_preference", "false");
        a = main();
        assertEquals(VISIBLE, a.findViewById(R.id.strngrz_lay).getVisibility());
        assertEquals(GONE, a.findViewById(R.id.preference_lay).getVisibility());
        assertEquals(GONE, a.findViewById(R.id.strngrz_toolbar_tv).getVisibility());
    }

    /** The menu opens the drawer, whose three rows rate, share and show the terms; back closes it without finishing; the bottom bar rates, or shares for another share_preference. */
    @Test
    public void drawerAndBottomBar() {
        MainActivity a = main();
        View nav = a.findViewById(R.id.left_nav_rv);
        assertFalse(nav.isShown());
        a.findViewById(R.id.menu_iv).performClick();
        idle();
        assertTrue(nav.isShown());
        ListView rows = (ListView) ((ViewGroup) nav).getChildAt(0);
        // Three rows: 0 opens the store, 1 a chooser, 2 WelcomeActivity.
        assertEquals(3, rows.getChildCount());
        rows.getChildAt(0).performClick();
        store(a);
        rows.getChildAt(1).performClick();
        chooser(a);
        rows.getChildAt(2).performClick();
        started(a, WelcomeActivity.class);
        // Back with the drawer open only closes it, so the activity does not finish.
        a.onBackPressed();
        assertFalse(nav.isShown());
        assertFalse(a.isFinishing());

        // The bottom bar opens the store by default; with share_preference set to "share" it opens
        // a chooser.
        a.findViewById(R.id.bottom_lay).performClick();
        store(a);
        AppUtils.setPref(app, "share_preference", "share");
        a.findViewById(R.id.bottom_lay).performClick();
        chooser(a);
    }

    /** A long press offers a server change: a wrong password, or any with none stored, does nothing; the stored one saves the address and restarts the splash, which then takes its config and socket from the new server. */
    @Test
    public void changeServer() throws Exception {
        // The second server serves welcome_message "second", which shows later which server the
        // splash used.
        try (TestServer second = new TestServer("welcome_message", "second")) {
            io.socket.client.Socket old;
            try (TestServer first = new TestServer()) {
                AppUtils.setBaseUrl(first.url);
                MainActivity a = main();
                waitText(a, "Start Chat");
                // The socket is kept so the test can show that the server change replaces it.
                old = ChatrApplication.getInstance().getSocket(app);
                a.findViewById(R.id.change_url_lay).performLongClick();
                EditText url = a.findViewById(R.id.url_et), pw = a.findViewById(R.id.password_et);
                View done = a.findViewById(R.id.done_btn);
                assertTrue(url.isShown() && pw.isShown() && done.isShown());
                url.setText(second.url);
                // No password is stored yet, so this one is refused. Nothing starts, the https
                // pref stays empty and the activity keeps running.
                pw.setText("qwergy");
                done.performClick();
                assertNull(shadowOf(a).getNextStartedActivity());
                assertEquals("", AppUtils.getPref(app, "https", ""));
                assertFalse(a.isFinishing());
                // With "pw" stored and typed, done saves the address in the https pref, finishes
                // and starts the splash.
                AppUtils.setPref(app, "password", "pw");
                pw.setText("pw");
                done.performClick();
                assertEquals(second.url, AppUtils.getPref(app, "https", ""));
                assertTrue(a.isFinishing());
                Intent splash = shadowOf(a).getNextStartedActivity();
                assertEquals(SplashScreenActivity.class.getName(), splash.getComponent().getClassName());
                // The base URL is pointed back at the first server, so the "second"
                // welcome_message can only come from the saved https address.
                AppUtils.setBaseUrl(first.url);
                // next waits until the splash starts its next screen, which follows its config
                // load.
                next(Robolectric.buildActivity(SplashScreenActivity.class, splash).setup().get());
                assertEquals("second", AppUtils.getPref(app, "welcome_message", ""));
            }
            // The first server is closed by now, so a socket that connects must be the new one,
            // aimed at the second server.
            io.socket.client.Socket socket = ChatrApplication.getInstance().getSocket(app);
            assertNotSame(old, socket);
            socket.connect();
            TestServer.waitFor(socket::connected);
        }
    }

    /** update other than "none" shows the update dialog, whose button opens the store; the banner flag adds the ad to root_lay with the bottom bar above it. */
    @Test
    public void updateDialogAndBanner() {
        // "none" shows no update dialog, and with the banner flag unset no view has the id 111111.
        AppUtils.setPref(app, "update", "none");
        MainActivity a = main();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(a.findViewById(111111));

        // Any other update value shows UpdateDialog, and its positive button opens the store.
        AppUtils.setPref(app, "update", "5.4");
        AppUtils.setPref(app, "ads_main_activity_bottom_banner", "true");
        a = main();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d instanceof UpdateDialog && d.isShowing());
        d.getButton(BUTTON_POSITIVE).performClick();
        idle();
        store(a);
        // The banner flag adds an AdView with the id 111111 to root_lay.
        View ad = a.findViewById(111111);
        assertTrue(ad instanceof AdView);
        assertSame(a.findViewById(R.id.root_lay), ad.getParent());
        // bottom_lay is placed above the ad, and its ALIGN_PARENT_BOTTOM rule is 0, meaning unset.
        int[] rules = ((RelativeLayout.LayoutParams) a.findViewById(R.id.bottom_lay).getLayoutParams()).getRules();
        assertEquals(111111, rules[RelativeLayout.ABOVE]);
        assertEquals(0, rules[RelativeLayout.ALIGN_PARENT_BOTTOM]);
    }
}
