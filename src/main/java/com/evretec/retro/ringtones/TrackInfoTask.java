package com.evretec.retro.ringtones;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track info lookups. doInBackground returns the metadata, or null when the lookup
 * failed. The callback then gets onResult or onError on the main thread. A cancelled task gets
 * onCancelled instead of onPostExecute, so it never calls back.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackMetadata> {
    /** The shape shared by StreamMetadataTaskCallback and AudioTrackTaskCallback. */
    public interface Callback {
        void onResult(TrackMetadata metadata);

        void onError();
    }

    private final Callback callback;

    protected TrackInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected final void onPostExecute(TrackMetadata metadata) {
        // null is the only failure signal, so a subclass must never return null for success.
        if (metadata != null) {
            callback.onResult(metadata);
        } else {
            callback.onError();
        }
    }

    /**
     * Lets go of a retriever that has checked a sound; a failed release changes nothing.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            // release() declares IOException on newer platform versions.
            retriever.release();
        } catch (IOException e) {
            // The sound was already checked.
        }
    }
}
