/*
 * A broadcast receiver that stores, in a static flag read by isConnected, whether the active
 * network is connected.
 */
package com.music.SinggaSongs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Keeps the state that the last connectivity change reported: connected until told otherwise.
 */
public class ConnectionChecker extends BroadcastReceiver {

    private static volatile boolean connected = true;

    static boolean isConnected() {
        return connected;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network counts as disconnected.
        connected = info != null && info.isConnected();
    }
}
