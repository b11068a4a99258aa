/*
 * Screen that asks a server over a shared socket for a chat partner, shows the conversation, and
 * ends or restarts the chat. Three containers (loader, chat, disconnect) are switched by
 * setViewState as socket events arrive. startChat emits "startChat", "Cconnected" supplies the
 * chatId and opens the chat view, "Creceive", "Csent", "Cacknowledge" and "Ctyping" update the
 * list and toolbar, and "Cdisconnected" moves to the disconnect view. Socket callbacks arrive off
 * the UI thread, so view work is posted with runOnUiThread. Ads, the location check, keyboard
 * tracking and the typing watcher are set up at the first window focus, and images go out after a
 * gallery pick or camera capture returns to onActivityResult. Chat id, view state, ad counters and
 * messages survive recreation through the saved instance state, plus a "chatId" preference that
 * keeps onCreate from starting a second chat.
 */
package com.syriza.chatr.activity;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.socket.emitter.Emitter;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.Crashlytics;
import io.fabric.sdk.android.Fabric;
import com.syriza.chatr.ChatrApplication;
import com.syriza.chatr.dialog.ImageSourceDialog;
import com.syriza.chatr.dialog.ReportDialog;
import com.syriza.chatr.helper.Message;
import com.syriza.chatr.helper.MessageAdapter;
import com.syriza.chatr.listener.ImageSourceListener;
import com.syriza.chatr.util.AppConfig;
import com.syriza.chatr.util.AppUtils;
import com.syriza.chatr.util.ChatApi;
import com.syriza.chatr.util.ImageUtils;
import com.syriza.chatr.util.LocationTracker;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.piyuapps.chat.R;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ChatActivity extends AppCompatActivity implements View.OnClickListener, ImageSourceListener {

    /**
     * True only while the chat view is shown; onPrepareOptionsMenu uses it to show or hide both
     * the refresh and the report menu items.
     */
    private boolean showRefresh = false;
    /**
     * Set in onPause and cleared in onResume and on send; while true, receiveListener also posts a
     * notification for each incoming message.
     */
    private boolean isMinimized = false;
    /**
     * Counts confirmed refreshes, starting at 1. The interstitial is only considered when
     * adCounter % adsCycle is 0. It is saved and restored with the instance state.
     */
    private int adCounter = 1;
    /**
     * Defaults to 5 and is replaced by the "ads_cycle" preference in loadAds. With 5 the counter
     * first reaches 5 on the fourth confirmed refresh (2, 3, 4, 5), then 10 on the ninth.
     */
    private int adsCycle = 5;
    /**
     * Same object as this, kept so helpers and the anonymous listener classes below can pass the
     * Activity as a Context.
     */
    private Activity activity;
    private RecyclerView messageList;
    private EditText messageBox;
    private View cameraButton;
    private Toolbar toolbar;
    /**
     * setViewState keeps exactly one of these three visible at a time.
     */
    private RelativeLayout loaderContainer,
            chatContainer,
            disconnectContainer;
    private MessageAdapter messageAdapter;
    private LocationTracker locationTracker;
    /**
     * Built in loadAds from the stored coordinates. It stays null when either coordinate is
     * missing and is only attached to ad requests when AppUtils.isValidLocation accepts it.
     */
    private Location location = null;
    /**
     * Null until "Cconnected" sets it; optString gives an empty string if the key is absent.
     * "Cdisconnected" resets it to null. It goes with every sent message and image and is passed
     * to ReportDialog.
     */
    private String chatId;
    private TextView statusText;
    private InterstitialAd interstitialAd;

    @SuppressWarnings("FieldCanBeLocal")
    private int currentView;
    /**
     * Updated by the global layout listener added at first window focus, so it reads false until
     * that listener has run.
     */
    private boolean keyboardOpen = false;

    /**
     * Kept so onActivityResult can dismiss the picker once the gallery or camera returns.
     */
    private ImageSourceDialog imageSourceDialog;
    private ImageSourceListener imageSourceListener;
    /**
     * These codes are both the source ids that onImageSourceSelected reacts to and the request
     * codes for startActivityForResult, so onActivityResult can tell the two results apart.
     */
    private final int galleryRequestCode = 102;
    private final int cameraRequestCode = 103;
    private final int storageRequestCode = 104;
    /**
     * Target of the camera capture via EXTRA_OUTPUT. Its path is saved in the instance state so
     * the photo can still be sent if the activity is recreated while the camera is open.
     */
    private File cameraImageFile;
    /**
     * Guards the one-time setup in onWindowFocusChanged.
     */
    private boolean isFirstTime = true;
    /**
     * Set by save and restore and cleared on the next switch to the chat view; while true,
     * setViewState leaves the message box text alone instead of loading the saved draft.
     */
    private boolean restoringState = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        activity = this;
        imageSourceListener = this;

        messageBox = findViewById(R.id.messageBox);
        cameraButton = findViewById(R.id.camera_iv);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(" " + getResources().getString(R.string.app_name));
        toolbar.setLogo(R.mipmap.ic_launcher);
        toolbar.setSubtitleTextAppearance(getBaseContext(), R.style.SubtitleTextAppearance);
        statusText = findViewById(R.id.lookingTextView);

        loaderContainer = findViewById(R.id.container_loader);
        chatContainer = findViewById(R.id.container_chat);
        disconnectContainer = findViewById(R.id.container_disconnect);

        messageList = findViewById(R.id.recyclerView);
        // A vertical LinearLayoutManager lists messages top to bottom; scrollToBottom relies on
        // that order to show the newest message.
        messageList.setLayoutManager(new LinearLayoutManager(this));
        messageAdapter = new MessageAdapter(this);
        messageList.setAdapter(messageAdapter);
        messageList.setHasFixedSize(true);

        // Handlers are attached before startChat emits, so a quick "Cconnected" reply already
        // finds its listener.
        registerListeners(true);
        setViewState(STATE_LOADING);
        // Start chat if there is no already on going chat
        if (!AppUtils.isNotEmpty(AppUtils.getPreference(activity, "chatId", ""))) {
            startChat();
        }
        // The marker is cleared right after it is read, so only the recreation that directly
        // follows onSaveInstanceState skips startChat.
        AppUtils.savePreference(activity, "chatId", "");
        updateCameraVisibility();
    }

    /**
     * Shows the camera button and wires its click to onClick only when the "feature_image"
     * preference is exactly "true"; the "false" default hides it. The text watcher reuses the
     * returned flag.
     */
    private boolean updateCameraVisibility() {
        boolean visible = false;
        if ("true".equals(AppUtils.getPreference(activity, "feature_image", "false"))) {
            cameraButton.setOnClickListener(this);
            cameraButton.setVisibility(View.VISIBLE);
            visible = true;
        } else {
            cameraButton.setVisibility(View.GONE);
        }
        return visible;
    }

    /**
     * Only checks and never requests. Either coarse or fine is enough; with neither, no tracker is
     * made and ads carry only stored coordinates, if any.
     */
    private void checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            initLocationTracker();
        }
    }

    /**
     * Every ad is skipped unless ads_status is exactly "true", and each banner also needs its own
     * "true" flag. Any exception, such as an unparseable coordinate or ads_cycle, is passed to
     * Crashlytics.logException, and the ads not yet set up stay unloaded.
     */
    private void loadAds() {
        try {
            // Coordinates are stored as strings, and both must be non-empty. A parse failure jumps
            // to the catch, so no ad at all gets set up.
            if (AppUtils.isNotEmpty(AppUtils.getPreference(activity, "latitude", "")) &&
                    AppUtils.isNotEmpty(AppUtils.getPreference(activity, "longitude", ""))) {
                location = new Location("CURRENT");
                location.setLatitude(Double.parseDouble(AppUtils.getPreference(activity, "latitude", "")));
                location.setLongitude(Double.parseDouble(AppUtils.getPreference(activity, "longitude", "")));
            }

            // A stored value such as "3" makes the refresh flow consider the interstitial on every
            // third counter value instead of every fifth.
            if (AppUtils.isNotEmpty(AppUtils.getPreference(activity, "ads_cycle", ""))) {
                adsCycle = Integer.parseInt(AppUtils.getPreference(activity, "ads_cycle", ""));
            }

            if ("true".equals(AppUtils.getPreference(activity, "ads_status", ""))) {
                // Banner placed at the bottom centre of the disconnect container.
                if ("true".equals(AppUtils.getPreference(activity, "ads_chat_end_banner", ""))) {
                    // Loading banner
                    AdView adView = new AdView(activity);
                    adView.setId(1111);
                    RelativeLayout.LayoutParams adsRL = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    adsRL.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                    adsRL.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                    adView.setAdSize(AdSize.SMART_BANNER);
                    // Staging builds use the test unit id, and the request below registers the
                    // emulator and this device as test devices.
                    if (AppConfig.useStaging) {
                        adView.setAdUnitId(getResources().getString(R.string.ads_banner_test_id));
                    } else {
                        adView.setAdUnitId(getResources().getString(R.string.ads_ChatEndBanner_id));
                    }
                    disconnectContainer.addView(adView, adsRL);
                    AdRequest.Builder adsBuilder = new AdRequest.Builder();
                    if (AppUtils.isValidLocation(location)) {
                        adsBuilder.setLocation(location);
                    }
                    if (AppConfig.useStaging) {
                        adsBuilder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
                        adsBuilder.addTestDevice(AppUtils.getDeviceId(activity));
                    }
                    AdRequest adRequest = adsBuilder.build();
                    adView.loadAd(adRequest);
                }

                if ("true".equals(AppUtils.getPreference(activity, "ads_chat_activity_loader_view_bottom_banner", ""))) {
                    // launch_count defaults to "1", so this loader banner only appears once the
                    // stored count is above 3, for example at "4".
                    if (Long.parseLong(AppUtils.getPreference(activity, "launch_count", "1")) > 3) {
                        // Loading banner
                        AdView adView = new AdView(activity);
                        adView.setId(1112);
                        RelativeLayout.LayoutParams adsRL = new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        adsRL.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                        adsRL.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                        adView.setAdSize(AdSize.SMART_BANNER);
                        if (AppConfig.useStaging) {
                            adView.setAdUnitId(getResources().getString(R.string.ads_banner_test_id));
                        } else {
                            adView.setAdUnitId(getResources().getString(R.string.ads_chat_activity_loader_view_bottom_banner_id));
                        }
                        loaderContainer.addView(adView, adsRL);
                        AdRequest.Builder adsBuilder = new AdRequest.Builder();
                        if (AppUtils.isValidLocation(location)) {
                            adsBuilder.setLocation(location);
                        }
                        if (AppConfig.useStaging) {
                            adsBuilder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
                            adsBuilder.addTestDevice(AppUtils.getDeviceId(activity));
                        }
                        AdRequest adRequest = adsBuilder.build();
                        adView.loadAd(adRequest);
                    }
                }

                // Banner placed at the top of the disconnect container; no id is set because no
                // other view is positioned relative to it.
                if ("true".equals(AppUtils.getPreference(activity, "ads_chat_activity_disconnect_view_top_banner", ""))) {
                    // Loading banner
                    AdView adView = new AdView(activity);
                    RelativeLayout.LayoutParams adsRL = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    adsRL.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                    adsRL.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                    adView.setAdSize(AdSize.SMART_BANNER);
                    if (AppConfig.useStaging) {
                        adView.setAdUnitId(getResources().getString(R.string.ads_banner_test_id));
                    } else {
                        adView.setAdUnitId(getResources().getString(R.string.ads_chat_activity_disconnect_view_top_banner_id));
                    }
                    disconnectContainer.addView(adView, adsRL);
                    AdRequest.Builder adsBuilder = new AdRequest.Builder();
                    if (AppUtils.isValidLocation(location)) {
                        adsBuilder.setLocation(location);
                    }
                    if (AppConfig.useStaging) {
                        adsBuilder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
                        adsBuilder.addTestDevice(AppUtils.getDeviceId(activity));
                    }
                    AdRequest adRequest = adsBuilder.build();
                    adView.loadAd(adRequest);
                }

                if ("true".equals(AppUtils.getPreference(activity, "ads_chat_activity_chat_view_top_banner", ""))) {
                    // Loading Banner
                    RelativeLayout rl = findViewById(R.id.container_chat);

                    AdView adView = new AdView(activity);
                    // The id is required because the message list is laid out BELOW this view.
                    adView.setId(11111);
                    RelativeLayout.LayoutParams adsRL = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    adsRL.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                    adsRL.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                    adView.setAdSize(AdSize.BANNER);
                    if (AppConfig.useStaging) {
                        adView.setAdUnitId(getResources().getString(R.string.ads_banner_test_id));
                    } else {
                        adView.setAdUnitId(getResources().getString(R.string.ads_chat_activity_chat_view_top_banner_id));
                    }
                    rl.addView(adView, adsRL);

                    // Place the message list below the banner
                    RelativeLayout.LayoutParams messageListRel = (RelativeLayout.LayoutParams) messageList.getLayoutParams();
                    // ALIGN_PARENT_TOP is dropped first because, left in place, it would keep
                    // pinning the list's top edge to the container instead of to the banner.
                    messageListRel.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
                    messageListRel.addRule(RelativeLayout.BELOW, adView.getId());
                    messageList.setLayoutParams(messageListRel);

                    AdRequest.Builder adsBuilder = new AdRequest.Builder();
                    if (AppUtils.isValidLocation(location)) {
                        adsBuilder.setLocation(location);
                    }
                    if (AppConfig.useStaging) {
                        adsBuilder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
                        adsBuilder.addTestDevice(AppUtils.getDeviceId(activity));
                    }
                    AdRequest adRequest = adsBuilder.build();
                    adView.loadAd(adRequest);
                }

                // Load interstitial Ad
                interstitialAd = new InterstitialAd(activity);
                if (AppConfig.useStaging) {
                    interstitialAd.setAdUnitId(getResources().getString(R.string.ads_interstitial_test_id));
                } else {
                    interstitialAd.setAdUnitId(getResources().getString(R.string.ads_ChatEndInterstitial_id));
                }
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        // Load next ad
                        loadInterstitialAd();
                    }

                    @Override
                    public void onAdFailedToLoad(int i) {
                        super.onAdFailedToLoad(i);
                    }
                });
                loadInterstitialAd();
            }
        } catch (Exception ex) {
            Crashlytics.logException(ex);
        } catch (Error error) {
            Crashlytics.logException(error);
        }
    }

    /**
     * Requires interstitialAd to be created by loadAds. Otherwise the NullPointerException is
     * caught and passed to Crashlytics.logException.
     */
    private void loadInterstitialAd() {
        try {
            // Uses the same location and test-device rules as the banners in loadAds.
            AdRequest.Builder adsBuilder = new AdRequest.Builder();
            if (AppUtils.isValidLocation(location)) {
                adsBuilder.setLocation(location);
            }
            if (AppConfig.useStaging) {
                adsBuilder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
                adsBuilder.addTestDevice(AppUtils.getDeviceId(activity));
            }
            AdRequest adRequest = adsBuilder.build();
            interstitialAd.loadAd(adRequest);
        } catch (Exception ex) {
            Crashlytics.logException(ex);
        } catch (Error error) {
            Crashlytics.logException(error);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // From here on, incoming messages also raise a notification.
        isMinimized = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Crashlytics logging is used throughout this class, so Fabric is set up here if it has
        // not been already.
        if (!Fabric.isInitialized()) {
            Fabric.with(this, new Crashlytics());
        }
        isMinimized = false;
        // Reconnects when the screen returns. If the view is still loading, connectListener or
        // reconnectListener then emits startChat again.
        if (!ChatrApplication.getInstance().getSocket(activity).connected()) {
            ChatrApplication.getInstance().getSocket(activity).connect();
        }
    }

    /**
     * Each on() here must have a matching off() in onDestroy. The socket comes from the
     * application object and would otherwise keep calling into a destroyed activity. With false,
     * only the connection check below runs.
     */
    public void registerListeners(boolean register) {
        if (register) {
            // The first seven events are connection lifecycle events; the C-prefixed ones carry
            // chat traffic from the server.
            ChatrApplication.getInstance().getSocket(activity).on("connect", connectListener);
            ChatrApplication.getInstance().getSocket(activity).on("connect_error", errorListener);
            ChatrApplication.getInstance().getSocket(activity).on("connect_timeout", errorListener);
            ChatrApplication.getInstance().getSocket(activity).on("reconnect", reconnectListener);
            ChatrApplication.getInstance().getSocket(activity).on("reconnecting", reconnectingListener);
            ChatrApplication.getInstance().getSocket(activity).on("reconnect_error", errorListener);
            ChatrApplication.getInstance().getSocket(activity).on("reconnect_failed", errorListener);
            ChatrApplication.getInstance().getSocket(activity).on("Cconnected", connectedListener);
            ChatrApplication.getInstance().getSocket(activity).on("Cdisconnected", disconnectedListener);
            ChatrApplication.getInstance().getSocket(activity).on("Creceive", receiveListener);
            ChatrApplication.getInstance().getSocket(activity).on("Cacknowledge", acknowledgeListener);
            ChatrApplication.getInstance().getSocket(activity).on("Ctyping", typingListener);
            ChatrApplication.getInstance().getSocket(activity).on("Csent", sentListener);
            ChatrApplication.getInstance().getSocket(activity).on("Creport", reportListener);
        }
        if (!ChatrApplication.getInstance().getSocket(activity).connected()) {
            ChatrApplication.getInstance().getSocket(activity).connect();
        }
    }

    @Override
    public void onBackPressed() {
        // In the chat view, back asks for confirmation, ends the chat and stays on this screen. In
        // any other view it finishes the activity and ends the chat; onDestroy detaches the
        // listeners.
        if (currentView == STATE_CHAT) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            // set title
            alertDialogBuilder.setTitle("Leave Chat");
            // set dialog message
            alertDialogBuilder.setMessage("Are you sure, You wanted to leave chat ?");
            alertDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    try {
                        // trackChatEnd reads the adapter's message count and updates the stored
                        // totals before the chat is stopped.
                        trackChatEnd("onBackPressed");
                        stopChat();
                        setViewState(STATE_DISCONNECT);
                    } catch (Exception ex) {
                        Crashlytics.logException(ex);
                    }
                }
            });
            // set "No" button
            alertDialogBuilder.setNegativeButton("No", null);
            // create alert dialog
            AlertDialog alertDialog = alertDialogBuilder.create();
            // show alert
            alertDialog.show();
        } else {
            // super.onBackPressed finishes the activity; stopChat still emits afterwards because
            // the socket belongs to the application, not to this screen.
            super.onBackPressed();
            stopChat();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ChatrApplication.getInstance().getSocket(activity).off("connect", connectListener);
        ChatrApplication.getInstance().getSocket(activity).off("connect_error", errorListener);
        ChatrApplication.getInstance().getSocket(activity).off("connect_timeout", errorListener);
        ChatrApplication.getInstance().getSocket(activity).off("reconnect", reconnectListener);
        ChatrApplication.getInstance().getSocket(activity).off("reconnecting", reconnectingListener);
        ChatrApplication.getInstance().getSocket(activity).off("reconnect_error", errorListener);
        ChatrApplication.getInstance().getSocket(activity).off("reconnect_failed", errorListener);
        ChatrApplication.getInstance().getSocket(activity).off("Cconnected", connectedListener);
        ChatrApplication.getInstance().getSocket(activity).off("Cdisconnected", disconnectedListener);
        ChatrApplication.getInstance().getSocket(activity).off("Cacknowledge", acknowledgeListener);
        ChatrApplication.getInstance().getSocket(activity).off("Creceive", receiveListener);
        ChatrApplication.getInstance().getSocket(activity).off("Ctyping", typingListener);
        ChatrApplication.getInstance().getSocket(activity).off("Csent", sentListener);
        ChatrApplication.getInstance().getSocket(activity).off("Creport", reportListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_chat, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_report:
                // Passing null marks the menu as the origin, so reportBtnClick tracks
                // "action_report" instead of "action_report_end".
                reportBtnClick(null);
                break;
            case R.id.action_refresh:
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                // set title
                alertDialogBuilder.setTitle(getString(R.string.leave_chat));
                // set dialog message
                alertDialogBuilder.setMessage(getString(R.string.sure_to_leave));
                alertDialogBuilder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Incremented as soon as the user confirms, before the outcome is known,
                        // so every confirmed refresh counts toward the cycle whether or not an ad
                        // is shown.
                        adCounter++;
                        try {
                            trackChatEnd("action_refresh");
                            stopChat();
                            if (keyboardOpen) {
                                AppUtils.dismissKeyboard(activity);
                            }
                            // The first matching branch wins. When AppUtils.recordChatEnd returns
                            // true for this message count, the disconnect view is shown with no ad
                            // and no new chat. Otherwise a loaded interstitial on a cycle boundary
                            // is shown over the disconnect view; failing both, a new chat starts
                            // at once.
                            if (AppUtils.recordChatEnd(activity, messageAdapter.getItemCount())) {
                                setViewState(STATE_DISCONNECT);
                            } else if ("true".equals(AppUtils.getPreference(activity, "ads_status", "")) &&
                                    (adCounter % adsCycle) == 0 &&
                                    interstitialAd != null && interstitialAd.isLoaded()
                                    ) {
                                setViewState(STATE_DISCONNECT);
                                // onAdClosed in loadAds queues the next interstitial; the user
                                // restarts from the disconnect view.
                                interstitialAd.show();
                            } else {
                                startChat();
                                setViewState(STATE_LOADING);
                            }
                        } catch (Exception ex) {
                            Crashlytics.logException(ex);
                        }
                    }
                });
                alertDialogBuilder.setNegativeButton(getString(R.string.no), null);
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Both items share showRefresh, so report and refresh are only offered in the chat view.
        MenuItem refreshItem = menu.findItem(R.id.action_refresh);
        refreshItem.setVisible(showRefresh);
        MenuItem reportItem = menu.findItem(R.id.action_report);
        reportItem.setVisible(showRefresh);
        return true;
    }

    /**
     * Only the three STATE_ constants change anything. Any other value still triggers
     * invalidateOptionsMenu, which reapplies showRefresh through onPrepareOptionsMenu.
     */
    private void setViewState(int state) {
        if (state == STATE_CHAT) {
            chatContainer.setVisibility(View.VISIBLE);
            loaderContainer.setVisibility(View.GONE);
            disconnectContainer.setVisibility(View.GONE);
            currentView = STATE_CHAT;
            toolbar.setSubtitle("  " + getString(R.string.online));
            showRefresh = true;
            // A restore keeps the text that the framework put back in the box; otherwise the box
            // is filled from AppUtils.getSavedDraft.
            if (restoringState) {
                restoringState = false;
            } else {
                messageBox.setText(AppUtils.getSavedDraft());
            }
            messageBox.requestFocus();
            if (!keyboardOpen) {
                AppUtils.dismissKeyboard(activity);
            }
        } else if (state == STATE_LOADING) {
            loaderContainer.setVisibility(View.VISIBLE);
            chatContainer.setVisibility(View.GONE);
            disconnectContainer.setVisibility(View.GONE);
            currentView = STATE_LOADING;
            toolbar.setSubtitle("  " + getString(R.string.looking_));
            showRefresh = false;
        } else if (state == STATE_DISCONNECT) {
            loaderContainer.setVisibility(View.GONE);
            chatContainer.setVisibility(View.GONE);
            disconnectContainer.setVisibility(View.VISIBLE);
            currentView = STATE_DISCONNECT;
            toolbar.setSubtitle("  " + getString(R.string.disconnected));
            showRefresh = false;
            if (keyboardOpen) {
                AppUtils.dismissKeyboard(activity);
            }
        }
        invalidateOptionsMenu();
    }

    public void startChat() {
        try {
            // ChatApi.buildPayload must return JSON object text; userId is added on top. A failure
            // is only logged, and the loading view stays until a connect or reconnect event calls
            // this again.
            JSONObject data = new JSONObject(ChatApi.buildPayload(activity, null));
            data.put("userId", AppUtils.getUserId(activity));
            ChatrApplication.getInstance().getSocket(activity).emit("startChat", data);
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    public void stopChat() {
        try {
            // Sends no payload; the server has to match the request to this socket's current chat.
            ChatrApplication.getInstance().getSocket(activity).emit("stopChat");
        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }
    }

    public void reChatBtnClick(View v) {
        startChat();
        setViewState(STATE_LOADING);
    }

    public void reportBtnClick(View v) {
        if (v == null) {
            trackChatEnd("action_report");
        } else {
            trackChatEnd("action_report_end");
        }
        if (keyboardOpen) {
            AppUtils.dismissKeyboard(activity);
        }
        new ReportDialog(activity, chatId).show();
    }

    public void sendButtonClick(View v) {
        try {
            isMinimized = false;
            // The box is cleared before the length check, so input that is only whitespace is
            // wiped but never sent.
            String message = messageBox.getText().toString().trim();
            messageBox.setText("");
            if (message != null && message.length() > 0) {
                // The send time in milliseconds is also the message id. sentListener and
                // acknowledgeListener later find the local copy by this string to mark it sent and
                // received.
                long messageId = System.currentTimeMillis();
                JSONObject data = new JSONObject();
                data.put("chatId", chatId);
                data.put("messageId", "" + messageId);
                data.put("body", message);
                data.put("type", 2);
                ChatrApplication.getInstance().getSocket(activity).emit("send", data);
                // The local copy is added with -1 as the first argument and a null Message, while
                // received messages use 1. It appears at once, before the server confirms.
                messageAdapter.addOrUpdateMessage(-1, null, "" + messageId, message, messageId, 2);
                scrollToBottom();
            }
        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only results for request code 123 are handled; any other code just reaches super.
        if (requestCode == 123) {
            try {
                // Pairs each permission with its result by index so the checks below do not depend
                // on the order in which they were requested.
                Map<String, Integer> permissionMap = new HashMap<>();
                for (int i = 0; i < permissions.length; i++) {
                    permissionMap.put(permissions[i], grantResults[i]);
                }
                // Only the coarse permission is checked here; a fine-only grant is picked up by
                // checkLocationPermission at the next first focus.
                if (permissionMap.containsKey(Manifest.permission.ACCESS_COARSE_LOCATION) &&
                        permissionMap.get(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    initLocationTracker();
                }
                if (permissionMap.containsKey(Manifest.permission.READ_EXTERNAL_STORAGE) &&
                        permissionMap.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                        permissionMap.containsKey(Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                        permissionMap.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    // Replays the camera tap, which now passes the storage check in onClick and
                    // opens the source picker.
                    cameraButton.performClick();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }
    }

    private void initLocationTracker() {
        // A tracker is only created when either stored coordinate is missing. Once both are
        // stored, loadAds uses them and no tracker is started.
        if (!AppUtils.isNotEmpty(AppUtils.getPreference(activity, "longitude", "")) ||
                !AppUtils.isNotEmpty(AppUtils.getPreference(activity, "latitude", ""))) {
            locationTracker = new LocationTracker(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.camera_iv:
                // Both read and write storage must be granted before the picker opens; otherwise
                // AppUtils.requestStoragePermissions asks for them, and a grant comes back through
                // onRequestPermissionsResult.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    imageSourceDialog = new ImageSourceDialog(activity, imageSourceListener);
                    imageSourceDialog.show();
                } else {
                    AppUtils.requestStoragePermissions(activity);
                }
                break;
        }
    }

    @Override
    public void onImageSourceSelected(int sourceId) {
        // The dialog must report galleryRequestCode or cameraRequestCode; any other id does
        // nothing.
        switch (sourceId) {
            case galleryRequestCode:
                try {
                    // The false argument only checks the gallery limit; the usage is counted with
                    // true in onActivityResult after a picked image is sent.
                    if (!ImageUtils.getInstance().checkGalleryShareLimit(activity, false)) {
                        AppUtils.showToast(activity, getResources().getString(R.string.daily_gallery_usage));
                        return;
                    }
                    Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    // The return skips the camera case below, which is only reached when opening
                    // the gallery throws.
                    startActivityForResult(galleryIntent, galleryRequestCode);
                    return;
                } catch (Exception e) {
                    AppUtils.showToast(activity, getResources().getString(R.string.action_pick_not_found));
                } catch (Error error) {
                    Crashlytics.logException(error);
                }
                // falls through to the camera when the gallery cannot be opened
            case cameraRequestCode:
                try {
                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The file name gets the current time in milliseconds, so each capture gets
                    // its own file in the external storage root.
                    cameraImageFile = new File(Environment.getExternalStorageDirectory(),
                            "strngrz_camera_" + new Date().getTime() + ".jpg");
                    // The camera app gets a content URI from FileProvider instead of a file path.
                    // The authority string must match the provider declared for this app.
                    Uri cameraImageUri = FileProvider.getUriForFile(activity,
                            "com.cryztalapps.chatr.provider", cameraImageFile);
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
                    // Every activity that can handle the capture intent is granted read and write
                    // access to the URI, so whichever camera app the user picks can write the
                    // photo.
                    List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(cameraIntent, PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        grantUriPermission(packageName, cameraImageUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    startActivityForResult(cameraIntent, cameraRequestCode);
                } catch (Exception e) {
                    AppUtils.showToast(activity, getResources().getString(R.string.camera_not_found));
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);
            // The picker is closed whatever the result, including cancellation.
            if (imageSourceDialog != null) {
                imageSourceDialog.dismiss();
            }
            // A gallery result needs a returned Intent because the picked image's URI is in its
            // data.
            if (requestCode == galleryRequestCode && resultCode == RESULT_OK && data != null) {
                // AppUtils.getRealPath turns the content URI into a file path; an empty result
                // shows the error toast and nothing is sent.
                String picturePath = AppUtils.getRealPath(data.getData(), activity);
                if (AppUtils.isNotEmpty(picturePath)) {
                    ImageUtils.getInstance().sendImage(activity, new File(picturePath), false, messageAdapter, chatId);
                    ImageUtils.getInstance().checkGalleryShareLimit(activity, true);
                } else if (activity != null) {
                    AppUtils.showToast(activity, getString(R.string.error_saving_image));
                }
            } else if (requestCode == cameraRequestCode && resultCode == RESULT_OK) {
                ImageUtils.getInstance().sendImage(activity, cameraImageFile, true, messageAdapter, chatId);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Each time the window regains focus, for example after a dialog or another app, the list
        // is moved to the newest message.
        if (hasFocus) {
            scrollToBottom();
        }
        // One-time setup waits for the first window focus rather than onCreate. This includes the
        // location check and every ad request. A recreated activity has new views, so it runs the
        // setup again.
        if (isFirstTime && hasFocus) {
            isFirstTime = false;

            messageList.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right,
                                           int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Runs only when the list's bottom edge moves up, as when the keyboard shrinks
                    // the layout, so the newest message stays in view.
                    if (bottom < oldBottom) {
                        scrollToBottom();
                    }
                }
            });

            messageBox.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                    try {
                        // A typing event is sent at lengths 2, 15, 30, 45 and so on, not on every
                        // keystroke. Editing back to length 15 sends one too.
                        if (AppUtils.isNotEmpty(charSequence) &&
                                (charSequence.length() == 2 || (charSequence.length() % 15 == 0))) {
                            ChatrApplication.getInstance().getSocket(activity).emit("typing");
                        }

                        // The camera button only shows while the box is empty and the image
                        // feature is on; any typed text hides it. updateCameraVisibility also
                        // reapplies the preference on each change.
                        if (charSequence != null && charSequence.length() == 0 && updateCameraVisibility()) {
                            cameraButton.setVisibility(View.VISIBLE);
                        } else {
                            cameraButton.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

            // Compared with the full window height below to decide whether the keyboard is open.
            final View rootView = findViewById(R.id.root_lay);

            rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // the keyboard counts as open once the layout shrinks to 80% of the window or less
                    if (rootView.getRootView().getHeight() * 0.8 < rootView.getHeight()) {
                        keyboardOpen = false;
                    } else {
                        keyboardOpen = true;
                    }
                }
            });

            // These run here rather than in onCreate; loadAds also needs the containers and
            // message list already laid out in the hierarchy.
            checkLocationPermission();
            loadAds();
        }
    }

    private void scrollToBottom() {
        // The scroll runs 100 ms later through the list's handler, after the change that triggered
        // it has been posted. Exceptions are only printed.
        messageList.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    messageList.scrollToPosition(messageAdapter.getItemCount());
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (Error error) {
                    error.printStackTrace();
                }
            }
        }, 100);
    }

    /**
     * Each call counts as one finished chat. It sends a "chat" event, then adds 1 to the stored
     * chat_count and the adapter's item count to message_count. For example, stored "4" and "30"
     * with 12 items become "5" and "42".
     */
    private void trackChatEnd(String screen) {
        try {
            CustomEvent properties = new CustomEvent("chat");
            int messageCount = messageAdapter.getItemCount();
            properties.putCustomAttribute("message_count", messageCount);
            // The fallbacks "default" and "1" are used when these preferences were never written.
            properties.putCustomAttribute("welcome_message_type", AppUtils.getPreference(activity, "welcome_message_type", "default"));
            properties.putCustomAttribute("launch_count", AppUtils.getPreference(activity, "launch_count", "1"));

            // Every key of the shared payload except "telephony" is copied as a string attribute,
            // so the event carries the same device fields that startChat sends.
            String customDataString = ChatApi.buildPayload(activity, new JSONObject());
            JSONObject customData = new JSONObject(customDataString);
            Iterator<String> customkeys = customData.keys();
            while (customkeys.hasNext()) {
                String objectTagKey = customkeys.next();
                if (!objectTagKey.equals("telephony")) {
                    properties.putCustomAttribute(objectTagKey, customData.get(objectTagKey).toString());
                }
            }

            AppUtils.trackEvent(properties, ChatActivity.class.getSimpleName(), screen);

            // Counters are stored as decimal strings. A parse failure lands in the catch after the
            // event was already sent, and neither counter is updated.
            Long chatCount = Long.parseLong(AppUtils.getPreference(ChatActivity.this, "chat_count", "0")) + 1L;
            Long messageCountLong = Long.parseLong(AppUtils.getPreference(ChatActivity.this, "message_count", "0")) + messageCount;
            AppUtils.savePreference(ChatActivity.this, "message_count", "" + messageCountLong);
            AppUtils.savePreference(ChatActivity.this, "chat_count", "" + chatCount);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error error) {
            error.printStackTrace();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Marks that the next switch to the chat view must not overwrite the box with the saved
        // draft.
        restoringState = true;
        outState.putString("chatId", chatId);
        // Also written to preferences because onCreate runs before onRestoreInstanceState.
        // onCreate sees the non-empty id there and does not start a second chat.
        AppUtils.savePreference(activity, "chatId", chatId);
        outState.putInt("currentView", currentView);
        outState.putBoolean("showRefresh", showRefresh);
        outState.putBoolean("isMinimized", isMinimized);
        outState.putInt("adCounter", adCounter);
        outState.putInt("ads_cycle", adsCycle);

        // Only saved when a capture file exists; onRestoreInstanceState rebuilds the File from
        // this path.
        if (AppUtils.isNotEmpty(cameraImageFile)) {
            outState.putString("cameraImageFile", cameraImageFile.getAbsolutePath());
        }

        // The adapter's messages travel as a Parcelable list and are handed back through
        // setMessages on restore.
        outState.putParcelableArrayList("messages", messageAdapter.getMessages());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Stays true until setViewState next shows the chat view; for the chat view that happens
        // in the setViewState call at the end of this method.
        restoringState = true;
        chatId = savedInstanceState.getString("chatId");
        // onCreate has already skipped startChat; clearing the preference again keeps a later
        // launch from mistaking it for an ongoing chat.
        AppUtils.savePreference(activity, "chatId", "");
        currentView = savedInstanceState.getInt("currentView");
        showRefresh = savedInstanceState.getBoolean("showRefresh");
        isMinimized = savedInstanceState.getBoolean("isMinimized");
        adCounter = savedInstanceState.getInt("adCounter");
        adsCycle = savedInstanceState.getInt("ads_cycle");

        if (savedInstanceState.containsKey("cameraImageFile")) {
            cameraImageFile = new File(savedInstanceState.getString("cameraImageFile"));
        }

        messageAdapter.setMessages(savedInstanceState.getParcelableArrayList("messages"));
        // onCreate already showed the loading view; this switches to the view that was showing
        // before recreation.
        setViewState(currentView);
    }

    /**
     * Registered for connect_error, connect_timeout, reconnect_error and reconnect_failed. It
     * always sets the error subtitle and only replaces the loader text while the view is loading,
     * so an open chat or disconnect view stays in place.
     */
    private Emitter.Listener errorListener = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        toolbar.setSubtitle("  " + getString(R.string.error_in_connection));
                        if (currentView == STATE_LOADING) {
                            statusText.setText(getString(R.string.error));
                        }
                    }
                });
            } catch (Exception ex) {
                Crashlytics.logException(ex);
            }
        }
    };

    /**
     * On connect, a screen that is still loading emits startChat again; the other views only get
     * the matching subtitle.
     */
    private Emitter.Listener connectListener = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (currentView == STATE_LOADING) {
                        toolbar.setSubtitle("  " + getString(R.string.looking_));
                        statusText.setText(getString(R.string.looking_for_strngr));
                        startChat();
                    } else if (currentView == STATE_CHAT) {
                        toolbar.setSubtitle("  " + getString(R.string.online));
                    } else {
                        toolbar.setSubtitle("  " + getString(R.string.disconnected));
                    }
                }
            });
        }
    };

    /**
     * Same handling as connectListener, so a loading screen asks for a chat again after the socket
     * reconnects.
     */
    private Emitter.Listener reconnectListener = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (currentView == STATE_LOADING) {
                        toolbar.setSubtitle("  " + getString(R.string.looking_));
                        statusText.setText(getString(R.string.looking_for_strngr));
                        startChat();
                    } else if (currentView == STATE_CHAT) {
                        toolbar.setSubtitle("  " + getString(R.string.online));
                    } else {
                        toolbar.setSubtitle("  " + getString(R.string.disconnected));
                    }
                }
            });
        }
    };

    /**
     * Only changes the subtitle; the view state stays as it is until connect or reconnect fires.
     */
    private Emitter.Listener reconnectingListener = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    toolbar.setSubtitle("  " + getString(R.string.reconnecting_));
                }
            });
        }
    };

    /**
     * Expects a JSONObject as the first argument. The adapter is reset with the new chat id before
     * the chat view opens, so messages from an earlier chat do not carry over.
     */
    private Emitter.Listener connectedListener = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject data = (JSONObject) args[0];
                        chatId = data.optString("chatId");
                        messageAdapter.reset(chatId);
                        setViewState(STATE_CHAT);
                    } catch (Exception ex) {
                        Crashlytics.logException(ex);
                    }
                }
            });
        }
    };

    private Emitter.Listener receiveListener = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            try {
                JSONObject data = (JSONObject) args[0];
                // The messageId is required: getString throws when it is missing, and then nothing
                // is acknowledged or shown.
                String messageId = data.getString("messageId");
                JSONObject confirmationObect = new JSONObject();
                confirmationObect.put("messageId", messageId);
                // The receipt goes back to the server before the body is parsed, so a message
                // whose photo JSON fails below has still been acknowledged.
                ChatrApplication.getInstance().getSocket(activity).emit("receive", confirmationObect);
                // A missing type counts as 2, plain text.
                final int type = data.has("type") ? data.getInt("type") : 2;
                final Message message = new Message();
                final String messageBody = data.optString("body");
                switch (type) {
                    case 2:
                        message.setBody(messageBody);
                        break;
                    // For type 3 the body is itself JSON text with url, thumbnail and size. The
                    // url becomes the body and the Message's own type is set to 2, while the
                    // adapter still receives type 3.
                    case 3:
                        JSONObject photo = new JSONObject(messageBody);
                        message.setBody(photo.optString("url"));
                        message.setThumbnail(photo.optString("thumbnail"));
                        message.setType(2);
                        message.setSize(photo.optLong("size"));
                        break;
                    default:
                        message.setBody(messageBody);
                        break;
                }
                // Parsing happens on the socket thread; only the adapter update, the scroll and
                // the notification are posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        messageAdapter.addOrUpdateMessage(1,
                                message, null, message.getBody(), System.currentTimeMillis(), type);
                        scrollToBottom();
                        // While the activity is paused, the raw body text is also shown as a
                        // notification.
                        if (isMinimized) {
                            AppUtils.showNotification(activity, messageBody);
                        }
                    }
                });
            } catch (Exception ex) {
                Crashlytics.logException(ex);
                ex.printStackTrace();
            }
        }
    };

    /**
     * Reads the required "message" string and shows it as a notification. Unlike the other
     * handlers, nothing here is posted to the UI thread.
     */
    private Emitter.Listener reportListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                JSONObject data = (JSONObject) args[0];
                String message = data.getString("message");
                AppUtils.showNotification(activity, message);
            } catch (Exception ex) {
                Crashlytics.logException(ex);
            }
        }
    };

    /**
     * The event's arguments are not read; any "Ctyping" event sets the subtitle.
     */
    private Emitter.Listener typingListener = new Emitter.Listener() {
        @Override
        public void call(Object... objects) {
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        toolbar.setSubtitle("  " + getString(R.string.typing_));
                        // Each typing event schedules its own reset of the subtitle to online 3
                        // seconds later, while the chat view is still shown.
                        toolbar.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (currentView == STATE_CHAT)
                                    toolbar.setSubtitle("  " + getString(R.string.online));
                            }
                        }, 3000);
                    }
                });
            } catch (Exception ex) {
                Crashlytics.logException(ex);
            }
        }
    };

    /**
     * Marks the local copy whose id matches as received; a missing messageId is logged and
     * ignored.
     */
    private Emitter.Listener acknowledgeListener = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject data = (JSONObject) args[0];
                        String messageId = data.getString("messageId");
                        messageAdapter.markReceived(messageId);
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                }
            });
        }
    };

    /**
     * The id is read on the socket thread and only the adapter change is posted to the UI thread.
     */
    private Emitter.Listener sentListener = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            try {
                JSONObject data = (JSONObject) args[0];
                final String messageId = data.getString("messageId");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        messageAdapter.markSent(messageId);
                    }
                });
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
    };

    /**
     * Clears chatId first, so a report made from the disconnect view passes a null id to
     * ReportDialog.
     */
    private Emitter.Listener disconnectedListener = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        chatId = null;
                        trackChatEnd("onDisconnected");
                        // The return value is not used here; the disconnect view is shown either
                        // way, unlike the refresh flow.
                        AppUtils.recordChatEnd(activity, messageAdapter.getItemCount());
                        setViewState(STATE_DISCONNECT);
                    }
                });
            } catch (Exception ex) {
                Crashlytics.logException(ex);
            }
        }
    };

    /**
     * Values of currentView. They are stored as a plain int in the saved state, so the numbers
     * must stay unchanged.
     */
    private static final int STATE_LOADING = 0;
    private static final int STATE_CHAT = 1;
    private static final int STATE_DISCONNECT = 2;
}
