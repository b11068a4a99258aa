/*
 * Drives the home screen: it connects the chat socket, turns the start button into a working
 * "Start Chat" control once the server confirms the connection, and registers the device's email
 * accounts before opening the chat screen. onResume calls connectSocket, which attaches the four
 * socket listeners. onConnectionListener arms the button. A tap runs checkAccountPermission, then
 * registerWithEmails emits "register". The server's "Cregister" reply, handled by
 * registerListener, stores REGISTRATION_TIME and leads through showWarningOrAccept to
 * ChatActivity. Connection errors show a retry button or, after repeated retries with the network
 * up, a bug-report chooser; the screen also manages gender preferences, an optional ad banner, the
 * drawer and a hidden server-URL switch.
 */
package com.syriza.chatr.activity;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.syriza.chatr.ChatrApplication;
import com.syriza.chatr.adapter.NavDrawerAdapter;
import com.syriza.chatr.dialog.PermissionRationaleDialog;
import com.syriza.chatr.dialog.UpdateDialog;
import com.syriza.chatr.helper.FontCache;
import com.syriza.chatr.listener.ConnectionCallback;
import com.syriza.chatr.listener.ConnectivityReceiver;
import com.syriza.chatr.listener.RequestSender;
import com.syriza.chatr.util.AppConfig;
import com.syriza.chatr.util.AppUtils;
import com.syriza.chatr.util.ChatApi;
import com.syriza.chatr.util.ImageUtils;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.piyuapps.chat.R;
import io.fabric.sdk.android.Fabric;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ConnectivityReceiver is built with this activity and reports back through onConnectionResult.
 * onPermissionRetry is the RequestSender hook, and this activity is handed to
 * PermissionRationaleDialog as that sender.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener,
        View.OnLongClickListener, ConnectionCallback, RequestSender {

    private RelativeLayout rootLayout;
    private TextView errorText;
    private Button startChatButton;
    /**
     * Alias of this activity, used inside the anonymous listeners and runnables where a plain this
     * would name the inner object.
     */
    private Activity activity;
    private DrawerLayout drawerLayout;
    /**
     * Fetched lazily from the application object in connectSocket, so it is null until the first
     * resume.
     */
    private Socket socket;
    /**
     * retryCount rises by one on each tap of the network-error retry button and returns to 0 when
     * a connection succeeds. With maxRetries 3, the fourth retry makes it 4, so the next connect
     * error shows Report Bug instead of retry.
     */
    private int retryCount = 0, maxRetries = 3;
    /**
     * Built only from saved latitude and longitude prefs, and used here only to target the banner
     * ad request.
     */
    private Location location;
    /**
     * Codes shared by selectGender and updateGenderIcon; genderBothValue toggles nothing and only
     * redraws both icons from the saved prefs.
     */
    private int genderMaleValue = 1, genderFemaleValue = 2, genderBothValue = 3;
    /**
     * Filled anew by each registerWithEmails call.
     */
    private JSONArray emailList = new JSONArray();
    /**
     * Set by registerListener and held only in memory, so each new instance of this activity
     * starts at false; while true, checkAccountPermission does nothing.
     */
    private boolean registerDone = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crashlytics is set up here so the later logException calls in this activity have a
        // reporter.
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_main);
        // A long press here opens the hidden server-change fields handled in onLongClick.
        findViewById(R.id.change_url_lay).setOnLongClickListener(this);
        activity = this;
        rootLayout = findViewById(R.id.root_lay);
        findViewById(R.id.menu_iv).setOnClickListener(this);

        TextView toolbarText = findViewById(R.id.strngrz_toolbar_tv);
        // With "feature_preference" unset the default "true" applies, so the gender picker shows;
        // any other stored value shows the styled title and hides the toolbar text.
        if ("true".equals(AppUtils.getPref(activity, "feature_preference", "true"))) {
            findViewById(R.id.female_iv).setOnClickListener(this);
            findViewById(R.id.male_iv).setOnClickListener(this);
            // A null view is acceptable here because genderBothValue makes selectGender look up
            // both icons itself.
            selectGender(genderBothValue, null);
            findViewById(R.id.preference_lay).setVisibility(View.VISIBLE);
            findViewById(R.id.strngrz_lay).setVisibility(View.GONE);
        } else {
            TextView mainStrngrzTextView = findViewById(R.id.mainStrngrzTextView);
            mainStrngrzTextView.setTypeface(FontCache.getTypeface(MainActivity.this, "Playball-Regular"));
            findViewById(R.id.preference_lay).setVisibility(View.GONE);
            findViewById(R.id.strngrz_lay).setVisibility(View.VISIBLE);
            toolbarText.setVisibility(View.GONE);
        }
        // White oval drawn behind the profile picture view.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(Color.WHITE);
        AppUtils.setBackgroundDrawable(findViewById(R.id.profilePic), drawable);
        findViewById(R.id.bottom_lay).setOnClickListener(this);
        ((TextView) findViewById(R.id.love_tv)).setText("v5.3.6 " + getResources().getString(R.string.made_with) + " ");
        ((TextView) findViewById(R.id.mainLoveTextView)).setText("\uD83D\uDC9D");
        startChatButton = findViewById(R.id.startChatBtn);
        errorText = findViewById(R.id.error_tv);
        // A location is restored only when both coordinate prefs hold text; both are needed
        // because the ad request takes a complete Location.
        if (AppUtils.isNotEmpty(AppUtils.getPref(activity, "latitude", "")) && AppUtils.isNotEmpty(AppUtils.getPref(activity, "longitude", ""))) {
            location = new Location("CURRENT");
            location.setLatitude(Double.parseDouble(AppUtils.getPref(activity, "latitude", "")));
            location.setLongitude(Double.parseDouble(AppUtils.getPref(activity, "longitude", "")));
        }
        // The default "" means no banner unless the pref is exactly "true".
        if ("true".equals(AppUtils.getPref(activity, "ads_main_activity_bottom_banner", ""))) {
            AdView adView = new AdView(activity);
            // A fixed id is needed so the bottom bar can be positioned ABOVE the banner by layout
            // rule below.
            adView.setId(111111);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            adView.setAdSize(AdSize.SMART_BANNER);
            // Staging builds use the test ad unit and also register the emulator and this device
            // as test devices.
            if (AppConfig.useStaging) {
                adView.setAdUnitId(getResources().getString(R.string.ads_banner_test_id));
            } else {
                adView.setAdUnitId(getResources().getString(R.string.ads_MainActivityBottomBanner_id));
            }
            rootLayout.addView(adView, lp);
            com.google.android.gms.ads.AdRequest.Builder builder = new com.google.android.gms.ads.AdRequest.Builder();
            if (AppUtils.isNotEmpty(location)) {
                builder.setLocation(location);
            }
            if (AppConfig.useStaging) {
                builder.addTestDevice(com.google.android.gms.ads.AdRequest.DEVICE_ID_EMULATOR);
                builder.addTestDevice(AppUtils.getDeviceId(activity));
            }
            adView.loadAd(builder.build());
            // removeRule needs API 17, so on older versions the bottom bar keeps its parent-bottom
            // rule.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // Move the bottom bar above the banner
                LinearLayout bottomLayout = findViewById(R.id.bottom_lay);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bottomLayout.getLayoutParams();
                layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                layoutParams.addRule(RelativeLayout.ABOVE, adView.getId());
                bottomLayout.setLayoutParams(layoutParams);
            }
        }
        // The receiver stays registered for the activity's lifetime and is unregistered in
        // onDestroy.
        connectivityReceiver = new ConnectivityReceiver(this);
        registerReceiver(connectivityReceiver, new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION));

        // The update dialog shows when the "update" pref is non-empty and not "none".
        if (AppUtils.isNotEmpty(AppUtils.getPref(activity, "update", "")) &&!"none".equals(AppUtils.getPref(activity, "update", "")))
            (new UpdateDialog(activity)).show();
        setupNavDrawer();
        AppUtils.trackEvent("source", "market_place", "opera");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The application is pointed at the visible activity on every resume, before connectSocket
        // asks it for the socket.
        ChatrApplication.getInstance().setContext(this);
        // Runs on every resume; connectSocket leaves the UI alone when the socket is already
        // connected.
        connectSocket();
    }

    /**
     * REGISTRATION_TIME holds epoch milliseconds. Example: a stored 1000 with a current time of
     * 21601000 gives 1000 + 21600000 <= 21601000, so registration runs again. An empty pref always
     * registers, and a true registerDone always skips. Request code 123 is the one
     * onRequestPermissionsResult matches.
     */
    public void checkAccountPermission() {
        // Register again only when never registered or the last registration is over six hours old
        if(!registerDone && (!AppUtils.isNotEmpty(AppUtils.getPref(activity, "REGISTRATION_TIME", "")) || Long.parseLong(AppUtils.getPref(activity, "REGISTRATION_TIME", "")) + 21600000L <= new Date().getTime())) {
            // Without GET_ACCOUNTS the request is made and registration continues from
            // onRequestPermissionsResult instead of here.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.GET_ACCOUNTS}, 123);
            } else {
                registerWithEmails();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Only code 123, sent by checkAccountPermission, is handled here; other codes go to the
        // superclass.
        if (requestCode == 123) {
            for (int i = 0; i < permissions.length; i++) {
                if (Manifest.permission.GET_ACCOUNTS.equals(permissions[i])) {
                    // The callback can arrive after the activity reference is gone, so nothing is
                    // shown then.
                    if (!AppUtils.isNotEmpty(activity)) {
                        return;
                    }
                    // If granted, registration proceeds. If denied but a rationale may still be
                    // shown, the rationale dialog offers a retry through onPermissionRetry.
                    // Otherwise the user is sent to the app settings.
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        registerWithEmails();
                    } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                            Manifest.permission.GET_ACCOUNTS)) {
                        (new PermissionRationaleDialog(activity, this)).show();
                    } else {
                        (new AlertDialog.Builder(activity))
                                .setTitle(getString(R.string.account_permission_required))
                                .setMessage(getString(R.string.permission_reason))
                                .setNegativeButton(getString(R.string.allow), new DialogInterface.OnClickListener() {
                                    // Opens this package's system detail settings, where the
                                    // permission can be granted by hand.
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (AppUtils.isNotEmpty(activity)) {
                                            Intent intent = new Intent();
                                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                                            intent.setData(uri);
                                            activity.startActivity(intent);
                                        }
                                    }
                                })
                                .setNeutralButton(R.string.i_am_bot, new DialogInterface.OnClickListener() {
                                    // This choice only shows a toast and never asks for the
                                    // permission again.
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        AppUtils.showToast(activity, getString(R.string.bots_not_allowed));
                                    }
                                })
                                .create()
                                .show();
                    }
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Rebuilds emailList from every device account whose name matches the platform email pattern.
     * It then emits "register" with the ChatApi payload plus those emails; the server's reply
     * arrives on "Cregister" in registerListener. With no matching account, a toast shows and
     * nothing is sent.
     */
    private void registerWithEmails() {
        try {
            Pattern emailPattern = Patterns.EMAIL_ADDRESS;
            AccountManager accountManager = AccountManager.get(activity);
            emailList = new JSONArray();
            for (Account account : accountManager.getAccounts()) {
                if (emailPattern.matcher(account.name).matches()) {
                    emailList.put(account.name);
                }
            }
            if (emailList.length() > 0) {
                JSONObject object = new JSONObject(ChatApi.buildPayload(activity, null));
                object.put("emails", emailList.toString());
                socket.emit("register", object);
            } else {
                AppUtils.showToast(activity, getString(R.string.error_no_email_found));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        } catch (Error e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches this activity's handlers so the socket no longer calls into a destroyed screen.
        removeSocketListeners();
        // The null guard matches the conditional creation style used elsewhere; the receiver is
        // registered in onCreate.
        if (AppUtils.isNotEmpty(connectivityReceiver))
            unregisterReceiver(connectivityReceiver);
    }

    /**
     * off must receive the same listener objects given to on, which is why the listeners are
     * fields created once per instance. The catch covers a socket that was never obtained.
     */
    private void removeSocketListeners() {
        try {
            socket.off("onConnection", onConnectionListener);
            socket.off("connect_error", connectErrorListener);
            socket.off("connect_timeout", connectErrorListener);
            socket.off("Cregister", registerListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When not connected, old handlers are removed before being added again, so repeated calls
     * from onResume, retries or connectivity changes never stack duplicate listeners. The button
     * shows the disabled "Connecting" state until onConnectionListener or connectErrorListener
     * updates it. Any failure while getting or connecting the socket falls back to the
     * network-error UI.
     */
    public void connectSocket() {
        try {
            if (!AppUtils.isNotEmpty(socket))
                socket = ChatrApplication.getInstance().getSocket(activity);
            if(!socket.connected()) {
                removeSocketListeners();
                startChatButton.setText("Connecting");
                startChatButton.setBackgroundResource(R.drawable.start_chat_button_disabled);
                errorText.setVisibility(View.INVISIBLE);
                socket.on("connect_error", connectErrorListener);
                socket.on("connect_timeout", connectErrorListener);
                socket.on("onConnection", onConnectionListener);
                socket.on("Cregister", registerListener);
                socket.connect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            showNetworkError();
        }
    }

    /**
     * Socket events arrive off the main thread, so all view changes are posted with runOnUiThread.
     */
    private Emitter.Listener onConnectionListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    retryCount = 0;
                    startChatButton.setText("Start Chat");
                    startChatButton.setBackgroundResource(R.drawable.start_chat_button);
                    startChatButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Users registered before go straight on through showWarningOrAccept,
                            // and may re-register in the background under the six-hour rule.
                            // First-time users only move on after registerListener fires.
                            if(AppUtils.isNotEmpty(AppUtils.getPref(activity, "REGISTRATION_TIME", "")))
                            {
                                if(!registerDone) {
                                    checkAccountPermission();
                                }
                                showWarningOrAccept();
                            } else {
                                checkAccountPermission();
                            }

                        }
                    });
                    errorText.setVisibility(View.INVISIBLE);
                }
            });
        }
    };

    /**
     * registerDone is set on the socket thread. The pref is read before it is written, so only the
     * very first registration navigates forward; later ones just refresh the timestamp, since the
     * click handler has already moved on.
     */
    private Emitter.Listener registerListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            registerDone = true;
            if(!AppUtils.isNotEmpty(AppUtils.getPref(activity, "REGISTRATION_TIME", "")))
            {
                showWarningOrAccept();
            }
            AppUtils.setPref(activity, "REGISTRATION_TIME",""+new Date().getTime());
        }
    };

    /**
     * The same handler serves both connect_error and connect_timeout, as wired in connectSocket.
     */
    private Emitter.Listener connectErrorListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startChatButton.setBackgroundResource(R.drawable.start_chat_button_disabled);
                    errorText.setVisibility(View.VISIBLE);
                    // Report Bug mode needs both a working network and retryCount above
                    // maxRetries; every other error shows the plain retry UI.
                    if (AppUtils.isNetworkAvailable(activity) && retryCount > maxRetries) {
                        //Networkon and server down from maxretry
                        errorText.setText(activity.getResources().getString(R.string.server_error));
                        startChatButton.setText("Report Bug");
                        try {
                            Crashlytics.logException(new Throwable("Server Down"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        } catch (Error e) {
                            e.printStackTrace();
                        }
                        startChatButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    // The chooser list is built in order: a messenger link, an
                                    // email compose intent if that app is installed, then two
                                    // links wrapped by buildFacebookIntent.
                                    List<Intent> targetedShareIntents = new ArrayList<>();
                                    String fbUrl;
                                    // The URL resource is picked according to whether the
                                    // com.facebook.orca package is installed.
                                    if (AppUtils.isAppInstalled(activity, "com.facebook.orca")) {
                                        fbUrl = getResources().getString(R.string.fb_message_all_url);
                                    } else {
                                        fbUrl = getResources().getString(R.string.fb_message_url);
                                    }
                                    targetedShareIntents.add(new Intent(Intent.ACTION_VIEW, Uri.parse(fbUrl)));
                                    if (AppUtils.isAppInstalled(activity, "com.google.android.gm")) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setType("plain/text");
                                        intent.setData(Uri.parse(getResources().getString(R.string.gmail_id)));
                                        intent.setClassName("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail");
                                        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.gmail_id)});
                                        intent.putExtra(Intent.EXTRA_SUBJECT, "Bug Report - Server Connectivity Issue, version 5.3.6(35)");
                                        targetedShareIntents.add(intent);
                                    }
                                    targetedShareIntents.add(buildFacebookIntent(fbUrl));
                                    targetedShareIntents.add(buildFacebookIntent(getResources().getString(R.string.fb_message_url)));
                                    // remove(0) makes the first view intent the chooser's main
                                    // target, so it is not listed again among the extra initial
                                    // intents.
                                    Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Send message using Gmail or Facebook...");
                                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
                                    startActivity(chooserIntent);
                                } catch (Exception e) {
                                } catch (Error Ex) {
                                }
                            }
                        });
                    } else {
                        showNetworkError();
                    }
                }
            });
        }
    };

    /**
     * Posts to the UI thread because registerListener calls this from a socket thread. With
     * "warn_first" set to "true" the warning view is shown; otherwise the chat screen opens at
     * once.
     */
    private void showWarningOrAccept() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if("true".equals(AppUtils.getPref(MainActivity.this, "warn_first", "false"))) {
                    findViewById(R.id.warning_view).setVisibility(View.VISIBLE);
                } else {
                    acceptBtnClick(null);
                }
            }
        });
    }

    /**
     * Takes a View so it fits the signature used by layout click handlers; the code here calls it
     * with null. It starts an asynchronous deletion of files under the internal files path, opens
     * ChatActivity and hides the warning view.
     */
    public void acceptBtnClick(View v)
    {
        ImageUtils.getInstance().deleteFilesAsync(getFilesDir().getPath());
        Intent gotToChatScreen = new Intent(activity, ChatActivity.class);
        startActivity(gotToChatScreen);
        findViewById(R.id.warning_view).setVisibility(View.INVISIBLE);
    }

    /**
     * The retry tap counts toward retryCount before reconnecting, and that count is what
     * connectErrorListener compares with maxRetries.
     */
    private void showNetworkError() {
        try {
            errorText.setText(activity.getResources().getString(R.string.network_error));
            startChatButton.setText("retry");
            startChatButton.setBackgroundResource(R.drawable.start_chat_button_disabled);
            errorText.setVisibility(View.VISIBLE);
            startChatButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    retryCount++;
                    connectSocket();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Intent buildFacebookIntent(String url) {
        Uri uri = Uri.parse(url);
        try {
            ApplicationInfo applicationInfo = activity.getPackageManager().getApplicationInfo("com.facebook.katana", 0);
            if (applicationInfo.enabled) {
                uri = Uri.parse("fb://facewebmodal/f?href=" + url);
            }
        } catch (Exception ignored) {
        }
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    @Override
    public void onConnectionResult(int result) {
        // 1 reconnects and -1 shows the network error; any other value is ignored.
        if (result == 1) {
            connectSocket();
        } else if (result == -1) {
            showNetworkError();
        }
    }

    /**
     * Created in onCreate and checked before unregistering in onDestroy.
     */
    private ConnectivityReceiver connectivityReceiver;

    @Override
    public void onPermissionRetry() {
        // Asks for the accounts permission again, under the same registration-time rules.
        checkAccountPermission();
    }

    @Override
    public boolean onLongClick(View v) {
        // Reveals the URL field, the password field and the done button. Done applies the URL only
        // when the typed password equals the stored "password" pref; with no pref the default null
        // never equals the text. The new URL is stored under "https", which SplashScreenActivity
        // reads at startup, and the app restarts from the splash screen.
        switch (v.getId()) {
            case R.id.change_url_lay:
                // Hidden option to point the app at another server
                final EditText urlEditText = findViewById(R.id.url_et);
                urlEditText.setVisibility(View.VISIBLE);
                final EditText passwordEditText = findViewById(R.id.password_et);
                passwordEditText.setVisibility(View.VISIBLE);
                final Button done = findViewById(R.id.done_btn);
                done.setVisibility(View.VISIBLE);
                done.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        try {
                            if (passwordEditText.getText().toString().equals(AppUtils.getPref(activity, "password", null))) {
                                AppUtils.setBaseUrl(urlEditText.getText().toString());
                                AppUtils.setPref(activity, "https", urlEditText.getText().toString());
                                Intent intent = new Intent(activity, SplashScreenActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        } catch (Exception ignored) {
                        }
                    }
                });
                break;
        }
        // Returning false leaves the long press unconsumed.
        return false;
    }

    private void setupNavDrawer() {
        try {
            drawerLayout = findViewById(R.id.drawer_layout);
            RecyclerView leftNavRv = findViewById(R.id.left_nav_rv);
            // Fixed size is declared because the drawer list's item count does not resize the
            // view.
            leftNavRv.setHasFixedSize(true);
            LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
            leftNavRv.setLayoutManager(layoutManager);
            leftNavRv.setAdapter(new NavDrawerAdapter(activity));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.menu_iv:
                drawerLayout.openDrawer(Gravity.LEFT);
                break;
            case R.id.female_iv:
                selectGender(genderFemaleValue, v);
                break;
            case R.id.male_iv:
                selectGender(genderMaleValue, v);
                break;
            case R.id.bottom_lay:
                // With no "share_preference" stored, the default "rate" opens rating instead of
                // sharing.
                if ("rate".equals(AppUtils.getPref(activity, "share_preference", "rate"))) {
                    AppUtils.rateApp(activity, MainActivity.class.getSimpleName(), "", "", "");
                } else {
                    AppUtils.shareApp(activity, MainActivity.class.getSimpleName(), "", "", "");
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and leaves the activity only when the drawer is closed.
        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * For male or female, the stored "pref_male" or "pref_female" flag is flipped and the tapped
     * icon redrawn. For any other value, both icons are redrawn from the saved flags without
     * changes. Example: "pref_male" is "false", a male tap stores "true", shows the selected icon
     * and makes the disclaimer visible. The disclaimer is visible whenever either flag is on.
     */
    private void selectGender(int which, View v) {
        boolean isFemaleSelected = "true".equals(AppUtils.getPref(activity, "pref_female", "false"));
        boolean isMaleSelected = "true".equals(AppUtils.getPref(activity, "pref_male", "false"));
        if (which == genderMaleValue) {
            if (isMaleSelected) {
                AppUtils.setPref(activity, "pref_male", "false");
                isMaleSelected = false;
            } else {
                AppUtils.setPref(activity, "pref_male", "true");
                isMaleSelected = true;
            }
            updateGenderIcon(genderMaleValue, v, isMaleSelected);
        } else if (which == genderFemaleValue) {
            if (isFemaleSelected) {
                AppUtils.setPref(activity, "pref_female", "false");
                isFemaleSelected = false;
            } else {
                AppUtils.setPref(activity, "pref_female", "true");
                isFemaleSelected = true;
            }
            updateGenderIcon(genderFemaleValue, v, isFemaleSelected);
        } else {
            updateGenderIcon(genderMaleValue, findViewById(R.id.male_iv), isMaleSelected);
            updateGenderIcon(genderFemaleValue, findViewById(R.id.female_iv), isFemaleSelected);
        }
        if (isFemaleSelected || isMaleSelected) {
            findViewById(R.id.disclaimer_tv).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.disclaimer_tv).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Any value other than genderMaleValue is drawn as the female icon.
     */
    private void updateGenderIcon(int value, View view, boolean selected) {
        ImageView imageView = (ImageView) view;
        if (value == genderMaleValue) {
            if (selected) {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_male_selected));
            } else {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_male_unselected));
            }
        } else {
            if (selected) {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_female_selected));
            } else {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_female_unselected));
            }

        }
    }
}
