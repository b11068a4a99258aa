/*
 * Gathers static helpers shared by the screens: string preferences, device and network checks, and
 * store and share intents with logged analytics events. It also covers the chat notification,
 * keyboard and permission helpers, picked-image paths, time formatting and the one-time rate
 * prompt. Its only shared state is the chatr_prefs store, which holds the user id, config values
 * and the rate-prompt counters, plus the URLs in AppConfig.
 */
package com.syriza.chatr.util;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.crashlytics.android.answers.CustomEvent;
import com.syriza.chatr.activity.ChatActivity;
import com.piyuapps.chat.R;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AppUtils {

    private static final String PREFS = "chatr_prefs";

    /**
     * Every preference helper here goes through this one private file and stores only strings, so
     * numbers such as the chat count are kept as text and parsed back.
     */
    public static String getPref(Context context, String key, String def) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, def);
    }

    public static void setPref(Context context, String key, String value) {
        // apply saves in the background, but the next getPref already sees the new value.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    /** Same store as getPref. */
    public static String getPreference(Context context, String key, String def) {
        return getPref(context, key, def);
    }

    /** Same store as setPref. */
    public static void savePreference(Context context, String key, String value) {
        setPref(context, key, value);
    }

    /** Config values are stored as preferences when the config reply arrives (ChatApi.postJson). */
    public static String getConfigValue(Context context, String key, String def) {
        return getPref(context, key, def);
    }

    /** Not null and, for text, not empty. */
    public static boolean isNotEmpty(Object object) {
        // Only text is checked for length, so an empty string gives false while an empty list
        // gives true.
        return object != null && (!(object instanceof CharSequence) || ((CharSequence) object).length() > 0);
    }

    public static boolean isNotNull(Object object) {
        return object != null;
    }

    public static String getUserId(Context context) {
        return getPref(context, "userId", "");
    }

    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null ANDROID_ID becomes an empty string, so callers always get a String.
        return (id == null) ? "" : id;
    }

    /** Points the app at another server, e.g. "http://127.0.0.1:3001/". */
    public static void setBaseUrl(String url) {
        // Every trailing slash is stripped, so a URL ending in "/" or "//" leaves a base with
        // none, and configUrl gets exactly one slash before "config".
        AppConfig.baseUrl = url.replaceAll("/+$", "");
        // configUrl was built from the old base and does not follow the change by itself.
        // ChatApi.postJson matches request URLs against it to decide which replies to store as
        // config.
        AppConfig.configUrl = AppConfig.baseUrl + "/config";
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // With no active network the info is null, and an active network that is still connecting
        // also counts as unavailable.
        return info != null && info.isConnected();
    }

    public static void setBackground(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    public static void setBackgroundDrawable(View view, Drawable drawable) {
        setBackground(view, drawable);
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Opens the app's store page: the store app when one is installed, else the web page. */
    public static void rateApp(Activity activity, String screen, String action, String label, String value) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
        // resolveActivity returns null when no installed app handles market links; the web store
        // page is opened instead.
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            intent.setData(Uri.parse(storeUrl(activity)));
        }
        activity.startActivity(intent);
        trackEvent(screen, "rate_app", label);
    }

    public static void shareApp(Activity activity, String screen, String action, String label, String value) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, storeUrl(activity));
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_chooser_title)));
        trackEvent(screen, "share_app", label);
    }

    private static String storeUrl(Context context) {
        return "https://play.google.com/store/apps/details?id=" + context.getPackageName();
    }

    /** Hands the event to the analytics stand-in, which only logs it. */
    public static void trackEvent(String category, String action, String label) {
        Log.i("Analytics", new CustomEvent(category).putCustomAttribute("action", action).putCustomAttribute("label", label).toString());
    }

    public static void trackEvent(CustomEvent event, String screen, String action) {
        Log.i("Analytics", event.putCustomAttribute("screen", screen).putCustomAttribute("action", action).toString());
    }

    /** A notification that brings the chat screen back. */
    public static void showNotification(Context context, String text) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel with an existing id does not add a second one, so the channel is
        // created on every call rather than once. The builder below posts to it by the id "chat".
        manager.createNotificationChannel(new NotificationChannel("chat",
                context.getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
        Intent intent = new Intent(context, ChatActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // The constant id makes each new notification replace the previous one, so at most one is
        // shown, and auto-cancel removes it when tapped.
        manager.notify(1, new Notification.Builder(context, "chat")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build());
    }

    public static void dismissKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) {
            // When no view has focus, the decor view still supplies the window token the keyboard
            // call needs.
            view = activity.getWindow().getDecorView();
        }
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** No draft is ever stored, so a new chat starts with an empty box. */
    public static String getSavedDraft() {
        return "";
    }

    public static boolean isValidLocation(Location location) {
        // Null counts as invalid, and so does a location whose latitude and longitude are both
        // zero.
        return location != null && (location.getLatitude() != 0 || location.getLongitude() != 0);
    }

    /** Code 123 is the one ChatActivity.onRequestPermissionsResult handles. */
    public static void requestStoragePermissions(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, 123);
    }

    /**
     * File path of a picked image. When the provider gives no readable path, the content is
     * copied into the cache directory. Null on failure.
     */
    public static String getRealPath(Uri uri, Context context) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        // Any exception while querying only leaves path null, which falls through to copying.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
        } catch (Exception ignored) {
        }
        // A stored path this app cannot read is treated the same as no path.
        if (path != null && new File(path).canRead()) {
            return path;
        }
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            // The timestamp keeps file names apart, which matters because Files.copy throws when
            // the target already exists.
            File file = new File(context.getCacheDir(), "picked_" + System.currentTimeMillis() + ".jpg");
            Files.copy(in, file.toPath());
            return file.getPath();
        } catch (Exception e) {
            // A null stream from openInputStream makes Files.copy throw as well, so that case also
            // returns null.
            return null;
        }
    }

    public static String formatTime(long time) {
        // A new formatter is made per call because SimpleDateFormat is not thread-safe. "hh" and
        // "a" give a 12-hour clock, so 13:05 shows as 01:05 PM in an English locale.
        return new SimpleDateFormat("hh:mm a", Locale.getDefault()).format(new Date(time));
    }

    /**
     * Counts ended chats that had messages (the welcome row is always there, so more than one
     * row). Once enough have ended, asks once to rate the app and returns true.
     */
    public static boolean recordChatEnd(Context context, int messageCount) {
        long chats = Long.parseLong(getPref(context, "chats_with_messages", "0"));
        // Example with the default limit of 5: the fifth chat with messages raises the count from
        // 4 to 5, the check passes and the prompt shows. A chat with only the welcome row leaves
        // the count as it is, but still shows the prompt if the count had already reached the
        // limit.
        if (messageCount > 1) {
            setPref(context, "chats_with_messages", "" + (++chats));
        }
        // A context that is not an Activity still has its chat counted, but it never gets the
        // prompt.
        if (chats < Long.parseLong(getConfigValue(context, "rate_prompt_chats", "5"))
                || "true".equals(getPref(context, "rate_prompt_shown", "")) || !(context instanceof Activity)) {
            return false;
        }
        // The flag is stored before the dialog shows, so tapping Later or leaving the dialog still
        // means it is never offered again.
        setPref(context, "rate_prompt_shown", "true");
        final Activity activity = (Activity) context;
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.rate_prompt_title))
                .setMessage(activity.getString(R.string.rate_prompt_message))
                .setPositiveButton(activity.getString(R.string.rate_prompt_rate), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        rateApp(activity, "RatePrompt", "", "", "");
                    }
                })
                .setNegativeButton(activity.getString(R.string.rate_prompt_later), null)
                .create()
                .show();
        return true;
    }
}
