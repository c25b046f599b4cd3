package com.evretec.retro.ringtones;

/** Receives the result of a {@link StreamMetadataTask}. */
public interface StreamMetadataTaskCallback extends TrackInfoTask.Callback {
}
