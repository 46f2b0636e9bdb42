package com.music.SinggaSongs;

/**
 * The playlist manager's status, stored by name so that readStatus can answer from it.
 */
public enum PlaylistStatus {
    /**
     * Each value is stored by its name, so renaming a constant changes what a stored status reads
     * back as.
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
