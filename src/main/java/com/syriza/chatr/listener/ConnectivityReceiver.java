/*
 * Reports every broadcast it receives to its callback: 1 when an active network is connected, -1
 * otherwise. It checks the network itself rather than reading the intent.
 */
package com.syriza.chatr.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.syriza.chatr.util.AppUtils;

public class ConnectivityReceiver extends BroadcastReceiver {

    private ConnectionCallback callback;

    public ConnectivityReceiver(ConnectionCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        callback.onConnectionResult(AppUtils.isNetworkAvailable(context) ? 1 : -1);
    }
}
