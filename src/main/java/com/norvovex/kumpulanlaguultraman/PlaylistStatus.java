/*
 * Since these states are stored by name, renaming a constant leaves stored values that no longer
 * match any of them.
 */
package com.norvovex.kumpulanlaguultraman;

/**
 * The state of a screen's playlist file as the PlaylistManagers keep it in their preferences
 * (stored by name) and hand it to the screens in their ERROR broadcasts.
 */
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
