package com.evretec.retro.ringtones;

/**
 * One entry of an AudioCacheMap: whether its file is kept, the file's name inside the map's
 * directory, the entry's state and the file's size.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, PAUSED,
        STREAMING, STOPPED
    }

    /**
     * Shared by every caller of empty(), so a change to its fields would show for every untracked
     * key.
     */
    private static final CacheItem EMPTY = new CacheItem();

    boolean keep;
    /**
     * A file name inside the map's directory, "" when there is none.
     */
    String fileName = "";
    CacheState status = CacheState.NONE;
    /**
     * In bytes; -1 is unknown, the value of a new entry, and 0 marks the entry as reset.
     */
    long size = -1;

    /**
     * The shared item that stands for a key that is not tracked. It must not be changed.
     */
    static CacheItem empty() {
        return EMPTY;
    }

    /**
     * A field-by-field copy, so the result can be filled in without touching this item or the
     * shared empty one.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.keep = keep;
        item.fileName = fileName;
        item.status = status;
        item.size = size;
        return item;
    }
}
