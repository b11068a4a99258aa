/*
 * Robolectric tests of where SplashScreenActivity routes after it loads config from the server
 * named in the "https" pref. launch() builds a fresh splash and polls for the intent it starts;
 * screen() turns that intent's component into a Class for comparison. The key-value pairs passed
 * to TestServer come back as stored prefs (terms_version "7"), and writing server.settings changes
 * what later launches receive. Prefs carry over between launches within a test, which is what the
 * second-launch checks rely on.
 */
package com.syriza.chatr.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import com.piyuapps.chat.R;
import com.syriza.chatr.TestServer;
import com.syriza.chatr.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private Intent launch() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Intent[] next = new Intent[1];
        // The splash starts its next screen only after the server answers, so the intent is
        // polled.
        TestServer.waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        return next[0];
    }

    private static Class<?> screen(Intent intent) throws Exception {
        return Class.forName(intent.getComponent().getClassName());
    }

    /** A first launch stores the config and a user id and lands on the welcome screen; accepting goes home; the next launch goes home at once; changed terms bring the welcome back. */
    @Test
    public void firstLaunchWelcomesThenGoesHome() throws Exception {
        try (TestServer server = new TestServer("terms_version", "7")) {
            AppUtils.setPref(app, "https", server.url);
            assertEquals(WelcomeActivity.class, screen(launch()));
            // userId is digits, an underscore, 32 lowercase hex characters, an underscore, then
            // anything.
            assertTrue(AppUtils.getPref(app, "userId", "").matches("\\d+_[0-9a-f]{32}_.*"));
            assertEquals("7", AppUtils.getPref(app, "terms_version", ""));
            // share_preference ends up "rate" after the first launch.
            assertEquals("rate", AppUtils.getPref(app, "share_preference", ""));

            Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
            welcome.findViewById(R.id.accept_btn).performClick();
            assertEquals(MainActivity.class, screen(shadowOf(welcome).getNextStartedActivity()));
            // Accepting stores the served terms version as the accepted one.
            assertEquals("7", AppUtils.getPref(app, "accepted_terms_version", ""));

            String userId = AppUtils.getPref(app, "userId", "");
            assertEquals(MainActivity.class, screen(launch()));
            // The second launch keeps the same userId and raises launch_count to "2".
            assertEquals(userId, AppUtils.getPref(app, "userId", ""));
            assertEquals("2", AppUtils.getPref(app, "launch_count", ""));

            // terms_version 8 is now above the accepted 7, so the welcome screen returns.
            // indian_users stays "true" so the user is still admitted.
            Files.write(server.settings.toPath(), "{\"indian_users\":\"true\",\"terms_version\":\"8\"}".getBytes());
            assertEquals(WelcomeActivity.class, screen(launch()));
        }
    }

    /** Users the server does not flag get the not-available screen. */
    @Test
    public void unflaggedUserIsNotAdmitted() throws Exception {
        // indian_users "false" routes to NotAvailableActivity.
        try (TestServer server = new TestServer("indian_users", "false")) {
            AppUtils.setPref(app, "https", server.url);
            assertEquals(NotAvailableActivity.class, screen(launch()));
        }
    }

    /** Offline or with the server down the splash offers retry; retry checks again and goes on once the server answers. */
    @Test
    public void retryAfterNoNetworkOrServerDown() throws Exception {
        int port = TestServer.freePort();
        AppUtils.setPref(app, "https", "http://127.0.0.1:" + port);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // The current network is kept so it can be restored after simulating offline.
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        View retry = splash.findViewById(R.id.retry_lay);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.layout_retry).getVisibility());
        // Retry while still offline leaves the retry view showing.
        retry.performClick();
        assertEquals(View.VISIBLE, retry.getVisibility());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Back online but nothing listens on the port, so the check fails again: retry shows and
        // the progress view is GONE.
        retry.performClick();
        TestServer.waitFor(() -> retry.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, splash.findViewById(R.id.progress_lay).getVisibility());
        // A server on the same port makes the next retry go on to another screen.
        try (TestServer server = new TestServer(port)) {
            retry.performClick();
            TestServer.waitFor(() -> shadowOf(splash).getNextStartedActivity() != null);
        }
    }
}
