/*
 * Receives a request's parsed JSON reply, or its error and cause.
 */
package com.syriza.chatr.listener;

import com.android.volley.VolleyError;

import org.json.JSONObject;

public interface RequestCallback {
    void onSuccess(JSONObject response);

    void onError(VolleyError error, Exception ex);
}
