package com.evretec.retro.ringtones;

/**
 * What a track info lookup found. The int fields come from a SHOUTCAST status page and stay 0
 * for anything else. {@link #empty()} is one shared instance meaning "nothing to show"; callers
 * compare against it by identity, so it is never filled in.
 */
public class TrackMetadata {
    /**
     * This instance is never filled in; callers detect "nothing to show" by identity.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata();

    public int serverStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    /**
     * Starts as "", so getStreamTitle never gives null before a page sets it.
     */
    private String streamTitle = "";

    public static TrackMetadata empty() {
        return EMPTY;
    }

    /** The title the stream is playing now, or "" when there is none. Never null. */
    public String getStreamTitle() {
        return streamTitle;
    }

    void setStreamTitle(String title) {
        // Package-private: only the status page parser sets the title.
        streamTitle = title;
    }
}
