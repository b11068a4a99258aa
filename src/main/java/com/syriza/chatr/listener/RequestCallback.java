package com.syriza.chatr.listener;

import com.c.a.w;

import org.json.JSONObject;

public interface RequestCallback {
    void onSuccess(JSONObject response);

    void onError(w error, Exception ex);
}
