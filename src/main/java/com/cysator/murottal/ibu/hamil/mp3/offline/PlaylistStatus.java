/*
 * Lists the states of a playlist's load, expand and save steps, with each step's in-progress, done
 * and failure outcomes.
 */
package com.cysator.murottal.ibu.hamil.mp3.offline;

/**
 * What the playlist manager did last. Stored by name, so the names must stay.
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
