/*
 * Lists the stages of loading, expanding and saving a playlist, each with its outcomes, plus
 * UNKNOWN, STALE and NOT_FOUND.
 */
package com.JalteRen.ringthonepubgmobileofflinefree;

/**
 * Where a playlist manager's job stands. Stored by name() in the manager's preferences (key
 * STATUS) and sent in its STATUS extra, so the names must not change.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED,
    ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
