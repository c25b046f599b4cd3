package com.evretec.retro.ringtones;

/** Receives the result of an {@link AssetMetadataTask} or a {@link RemoteMetadataTask}. */
public interface AudioTrackTaskCallback extends TrackInfoTask.Callback {
}
