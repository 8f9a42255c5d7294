/*
 * Answers whether the device has a connected network, through the ConnectivityManager of a static
 * context that must be set before isConnected is first called.
 */
package com.cysator.murottal.ibu.hamil.mp3.offline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkChecker {
    /**
     * The application context, handed over by AudioCacheService.onCreate.
     */
    static Context context;

    /**
     * True when the active network is connected.
     */
    static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
