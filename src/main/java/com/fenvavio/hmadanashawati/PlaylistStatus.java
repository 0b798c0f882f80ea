/*
 * Lists the states a playlist goes through while it is loaded, expanded and saved. Each stage has
 * its own error state, and loading and expanding also have a cancelled state.
 */
package com.fenvavio.hmadanashawati;

/**
 * Processing status of the playlist manager. The names are persisted, so a renamed constant no
 * longer reads back.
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
