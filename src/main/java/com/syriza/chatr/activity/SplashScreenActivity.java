/*
 * Startup screen: it makes sure a user id exists, applies any saved server base URL, then posts an
 * empty JSON object to the config URL. On success, openNextScreen routes to the welcome, main or
 * not-available screen and finishes the splash. With no network, or when the request fails, a
 * retry button resends the same request through sendRequest.
 */
package com.syriza.chatr.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;

import com.syriza.chatr.ChatrApplication;
import com.syriza.chatr.listener.RequestCallback;
import com.syriza.chatr.util.AppConfig;
import com.syriza.chatr.util.AppUtils;
import com.syriza.chatr.util.ChatApi;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import io.fabric.sdk.android.Fabric;
import com.piyuapps.chat.R;

import java.util.Date;
import java.util.UUID;

import org.json.JSONObject;

public class SplashScreenActivity extends AppCompatActivity {

    private Activity activity;
    private View retryButton,retryLayout,progressLayout;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        activity = this;
        // Runs before anything else so the id exists before any later code reads it.
        ensureUserId();
        Fabric.with(this, new Crashlytics());
        ChatrApplication.getInstance().setContext(this);
        setContentView(R.layout.activity_splash_screen);
        // The "https" pref holds a server URL saved from MainActivity's hidden option; when
        // present, it replaces the base URL before the config request.
        String domain = AppUtils.getPref(activity, "https", "");
        if(AppUtils.isNotEmpty(domain)) {
            AppUtils.setBaseUrl(domain);
        }
        retryLayout = findViewById(R.id.layout_retry);
        retryButton = findViewById(R.id.retry_lay);
        progressLayout = findViewById(R.id.progress_lay);
        sendRequest(AppConfig.configUrl, new JSONObject());
    }

    /**
     * The id is made once and kept: epoch milliseconds, an underscore, a random UUID with its
     * hyphens removed, another underscore, then the device id.
     */
    private void ensureUserId() {
        if (!AppUtils.isNotEmpty(AppUtils.getPref(activity, "userId", ""))) {
            AppUtils.setPref(activity, "userId", new Date().getTime() + "_" + UUID.randomUUID().toString().replace("-", "") + "_" + AppUtils.getDeviceId(activity));
        }
    }

    /**
     * The offline branch sends no request and only shows the retry controls. Both retry handlers
     * call this method again with the same url and payload, so the check repeats on every attempt.
     */
    private void sendRequest(final String url, final JSONObject payload) {
        if(!AppUtils.isNetworkAvailable(activity)) {
            retryButton.setVisibility(View.VISIBLE);
            retryLayout.setVisibility(View.VISIBLE);
            progressLayout.setVisibility(View.GONE);
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    retryButton.setVisibility(View.GONE);
                    progressLayout.setVisibility(View.VISIBLE);
                    sendRequest(url, payload);
                }
            });
        } else {
            retryLayout.setVisibility(View.GONE);
            // The response body is not read here; success alone moves on to the next screen.
            ChatApi.postJson(url, payload, activity, new RequestCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    openNextScreen();
                }
                @Override
                public void onError(VolleyError error, Exception ex) {
                    retryLayout.setVisibility(View.VISIBLE);
                    retryButton.setVisibility(View.VISIBLE);
                    progressLayout.setVisibility(View.GONE);
                    retryButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            retryButton.setVisibility(View.GONE);
                            progressLayout.setVisibility(View.VISIBLE);
                            sendRequest(url, payload);
                        }
                    });
                }
            });
        }
    }

    /**
     * The welcome screen opens on the first launch or when "accepted_terms_version" differs from
     * "terms_version"; both default to "true", so two missing prefs count as matching.
     * launch_count rises on every pass. Example: a stored "0" goes to WelcomeActivity and saves
     * "1". Unless "indian_users" is "true", NotAvailableActivity opens whatever was chosen, and
     * finish removes the splash from the back stack.
     */
    private void openNextScreen() {
        long launchCount = Long.parseLong(AppUtils.getPref(activity, "launch_count", "0"));
        Intent gotToNextScreen;
        if (launchCount == 0 || !AppUtils.getPref(activity, "accepted_terms_version", "true").equals(AppUtils.getPref(activity, "terms_version", "true"))) {
            gotToNextScreen = new Intent(this, WelcomeActivity.class);
        } else gotToNextScreen = new Intent(this, MainActivity.class);
        AppUtils.setPref(activity, "launch_count", (launchCount + 1) + "");
        if ("true".equalsIgnoreCase(AppUtils.getPref(activity, "indian_users", "false")))
            startActivity(gotToNextScreen);
        else startActivity(new Intent(this, NotAvailableActivity.class));
        finish();
    }
}
