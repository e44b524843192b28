package com.Dordatra.dirchihaja;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether a network is connected. AudioCacheService.onCreate hands it the application
 * context, which the cache maps also use to find the cache folder.
 */
final class NetworkChecker {

    static Context context;

    /**
     * Must run before isNetworkAvailable, whose context is null until then.
     */
    static void init(Context context) {
        NetworkChecker.context = context.getApplicationContext();
    }

    static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        // Null when no network is active; tests force this with setActiveNetworkInfo(null).
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
