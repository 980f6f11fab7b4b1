/*
 * Runs as an unbound Android service that listens for connectivity broadcasts and reopens the
 * shared socket when the network comes back. onCreate registers a NetworkStateReceiver with this
 * service as its listener, and onDestroy unregisters it, so the receiver lives as long as the
 * service does.
 */
package com.lorvelin.android.myoncalldoc.services;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.util.Log;

public class NetStatusService extends Service implements NetworkStateReceiver.NetworkStateReceiverListener {

    private static final String TAG = "" + NetStatusService.class;

    private NetworkStateReceiver mNetworkStateReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service can only be started.
        return null;
    }

    @Override
    public void onCreate() {
        mNetworkStateReceiver = new NetworkStateReceiver();
        mNetworkStateReceiver.addListener(this);
        this.registerReceiver(mNetworkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mNetworkStateReceiver);
        super.onDestroy();
    }

    @Override
    public void networkAvailable() {
        Log.d(TAG, "networkAvailable, connecting to socket");
        SocketService.getInstance().connect();
    }

    @Override
    public void networkUnavailable() {

    }
}
