package com.evretec.retro.ringtones;

/**
 * A background job that works on a playlist's entries and reports each entry's cache state.
 */
public interface PlaylistTask {
    /**
     * Reports entry state changes, keyed by the entry's key.
     */
    interface StatusCallback {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
