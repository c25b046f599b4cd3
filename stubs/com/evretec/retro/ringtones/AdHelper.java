// Plain stand-in for the ad service the screens use: no ad network is reached, so the ad layout
// stays empty.
package com.evretec.retro.ringtones;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdHelper {
    private AdHelper() {
    }

    static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    static void onActivityRestart() {
    }
}
