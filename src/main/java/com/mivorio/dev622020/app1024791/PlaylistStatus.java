package com.mivorio.dev622020.app1024791;

/**
 * Status of a playlist manager, kept in its preferences and sent with its broadcasts.
 */
public enum PlaylistStatus {
    /**
     * LOADING, EXPANDING and SAVING each have their own outcome states after them.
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
