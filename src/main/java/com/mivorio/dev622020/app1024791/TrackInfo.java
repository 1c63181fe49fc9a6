package com.mivorio.dev622020.app1024791;

/**
 * A track's artist, album and year.
 */
final class TrackInfo {
    /**
     * Fields start as null and are set directly by code in this package.
     */
    String artist;
    String album;
    String year;
}
