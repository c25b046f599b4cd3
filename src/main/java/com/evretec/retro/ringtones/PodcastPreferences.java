package com.evretec.retro.ringtones;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The player mode in the app's settings, STREAM unless set.
     */
    static PlayerMode getPlayerMode(Context context) {
        // Stores the enum's name. A stored string that matches no constant makes valueOf throw
        // IllegalArgumentException.
        return PlayerMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_mode", PlayerMode.STREAM.name()));
    }
}
