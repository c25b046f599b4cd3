// Plain stand-in for the analytics service: each event is written to the log instead of being
// sent.
package com.evretec.retro.ringtones;

import android.util.Log;

final class AnalyticsTracker {
    private static final String TAG = "AnalyticsTracker";

    private AnalyticsTracker() {
    }

    static void logEvent(String type, String action, String label) {
        Log.i(TAG, type + " / " + action + " / " + label);
    }

    static void logSecondaryEvent(String type, String action, String label) {
        Log.i(TAG, "secondary: " + type + " / " + action + " / " + label);
    }
}
