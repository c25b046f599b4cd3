package com.evretec.retro.ringtones;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Asks the system ConnectivityManager about the active network. The app's base activity sets
 * context in its onCreate; until then both checks report offline.
 */
final class ConnectivityChecker {
    /**
     * Volatile so that a context set on the main thread is seen by checks made on other threads.
     */
    static volatile Context context;

    private ConnectivityChecker() {
    }

    static boolean isOnline() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    static boolean isOnWifi() {
        NetworkInfo info = getActiveNetworkInfo();
        // Only a connected Wi-Fi network counts; mobile data or any other network type reports
        // false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetworkInfo() {
        Context context = ConnectivityChecker.context;
        if (context == null) {
            return null;
        }
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }
}
