/*
 * Covers the in-progress, done, error and cancelled outcomes of loading, expanding and saving a
 * playlist.
 */
package com.miritix.sfisoncwane;

/** What a playlist manager last did; its name is stored and broadcast. */
public enum PlaylistStatus {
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
