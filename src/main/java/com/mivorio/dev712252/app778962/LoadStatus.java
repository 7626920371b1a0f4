package com.mivorio.dev712252.app778962;

/**
 * Status of Audio296991_PlaylistManager, kept in its preferences by name.
 */
public enum LoadStatus {
    /**
     * Saved by name, so renaming or removing a constant makes stored statuses unreadable.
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
