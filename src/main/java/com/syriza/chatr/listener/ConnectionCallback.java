package com.syriza.chatr.listener;

public interface ConnectionCallback {
    /** 1 when connected, -1 when not. */
    void onConnectionResult(int result);
}
