package com.evretec.retro.ringtones;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Checks that a bundled sound can be opened. A file has no stream status, so success gives
 * TrackMetadata.empty() and failure gives null. The descriptor is closed when done.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor> {
    public AssetMetadataTask(AudioTrackTaskCallback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is used.
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return TrackMetadata.empty();
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs on both paths, so the retriever is released and the descriptor closed whether
            // or not the open succeeded.
            release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                // A failed close must not turn a finished lookup into a crash.
            }
        }
    }
}
