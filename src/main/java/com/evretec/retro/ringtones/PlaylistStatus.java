package com.evretec.retro.ringtones;

/**
 * The step a playlist manager is at, or how its last step ended.
 */
public enum PlaylistStatus {
    /**
     * Each phase (loading, expanding, saving) has a running state followed by its outcomes.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
