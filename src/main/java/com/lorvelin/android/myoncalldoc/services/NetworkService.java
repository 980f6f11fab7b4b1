/*
 * Reports connectivity from the active network of the system ConnectivityManager.
 */
package com.lorvelin.android.myoncalldoc.services;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers whether the device has a network connection.
 */
public class NetworkService {

    public static boolean isInternetAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        // No active network gives null, which counts as offline; a network that is still
        // connecting counts as available.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }
}
