package com.lorvelin.android.myoncalldoc.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Receives connectivity broadcasts and tells its listeners when the network becomes available or
 * unavailable. Listeners hear only changes; the first broadcast always counts as one.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    public interface NetworkStateReceiverListener {
        void networkAvailable();

        void networkUnavailable();
    }

    private final List<NetworkStateReceiverListener> listeners = new CopyOnWriteArrayList<>();

    // null until the first broadcast arrives
    private Boolean mConnected;

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean connected = NetworkService.isInternetAvailable(context);

        if (mConnected != null && mConnected == connected) {
            return;
        }
        mConnected = connected;

        for (NetworkStateReceiverListener listener : listeners) {
            if (connected) {
                listener.networkAvailable();
            } else {
                listener.networkUnavailable();
            }
        }
    }

    public void addListener(NetworkStateReceiverListener listener) {
        listeners.add(listener);
    }
}
