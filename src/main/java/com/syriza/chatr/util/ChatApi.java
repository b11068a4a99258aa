package com.syriza.chatr.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.crashlytics.android.Crashlytics;
import com.syriza.chatr.listener.RequestCallback;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.CancellationException;

import org.json.JSONObject;

/**
 * HTTP calls to the chat server over one shared Volley queue. Volley delivers replies on the main
 * thread.
 */
public class ChatApi {

    private static RequestQueue queue;
    /**
     * Callbacks of the uploads still running, by tag. Volley drops a cancelled request silently,
     * so cancelRequest reports the failure to these itself.
     */
    private static final HashMap<Object, RequestCallback> uploads = new HashMap<>();

    /**
     * What every request carries, merged with the keys of extra (which may be null).
     */
    public static String buildPayload(Context context, JSONObject extra) {
        JSONObject payload = new JSONObject();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String operator = (telephony == null) ? null : telephony.getNetworkOperatorName();
            payload.put("userId", AppUtils.getUserId(context));
            payload.put("deviceId", AppUtils.getDeviceId(context));
            payload.put("versionName", info.versionName);
            payload.put("versionCode", info.versionCode);
            payload.put("telephony", (operator == null) ? "" : operator);
            payload.put("osVersion", Build.VERSION.RELEASE);
            if (extra != null) {
                Iterator<String> keys = extra.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    payload.put(key, extra.get(key));
                }
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        return payload.toString();
    }

    /**
     * POSTs the common payload merged with payload. Each key of the config reply is stored as a
     * preference before onSuccess, since later screens read them from there.
     */
    public static void postJson(final String url, JSONObject payload, final Activity activity, final RequestCallback callback) {
        add(activity, new JsonObjectRequest(Request.Method.POST, url, buildPayload(activity, payload),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (url.equals(AppConfig.configUrl)) {
                            Iterator<String> keys = response.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                AppUtils.setPref(activity, key, response.optString(key));
                            }
                        }
                        callback.onSuccess(response);
                    }
                }, errorListener(null, callback)), null);
    }

    /**
     * POSTs the file's bytes to the server's upload route; the reply is {"url": ...}.
     */
    public static void uploadFile(Context context, File file, final Object tag, final RequestCallback callback) {
        final byte[] bytes;
        try {
            bytes = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            callback.onError(new VolleyError(e), e);
            return;
        }
        uploads.put(tag, callback);
        Request<JSONObject> request = new JsonObjectRequest(Request.Method.POST, AppConfig.baseUrl + "/upload", "",
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        uploads.remove(tag);
                        callback.onSuccess(response);
                    }
                }, errorListener(tag, callback)) {
            @Override
            public String getBodyContentType() {
                return "image/jpeg";
            }

            @Override
            public byte[] getBody() {
                return bytes;
            }
        };
        // A picture takes longer than the default 2.5 s, and a repeated POST would upload it twice.
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1f));
        add(context, request, tag);
    }

    /**
     * Cancels the requests with this tag; an upload among them is reported to its callback as
     * failed.
     */
    public static void cancelRequest(final Object tag) {
        if (queue != null) {
            // By equal tag: the callers box the message time anew, and cancelAll(tag) compares identity.
            queue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    return tag.equals(request.getTag());
                }
            });
        }
        RequestCallback callback = uploads.remove(tag);
        if (callback != null) {
            VolleyError error = new VolleyError(new CancellationException("Upload cancelled"));
            callback.onError(error, error);
        }
    }

    private static void add(Context context, Request<?> request, Object tag) {
        if (queue == null) {
            queue = Volley.newRequestQueue(context.getApplicationContext());
        }
        // POST replies must not be served from the cache.
        request.setShouldCache(false);
        request.setTag(tag);
        queue.add(request);
    }

    /** A null tag (no upload) leaves the upload callbacks untouched. */
    private static Response.ErrorListener errorListener(final Object tag, final RequestCallback callback) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                uploads.remove(tag);
                callback.onError(error, error);
            }
        };
    }
}
