package com.evretec.retro.ringtones;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Checks that a remote sound file can be opened. A file has no stream status, so success gives
 * TrackMetadata.empty() and failure gives null.
 */
public class RemoteMetadataTask extends TrackInfoTask<String> {
    public RemoteMetadataTask(AudioTrackTaskCallback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        // A failed open throws a RuntimeException, which becomes null. The retriever is released
        // in every case, after the result is chosen.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The header map is empty; this overload takes remote URLs.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return TrackMetadata.empty();
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }
}
