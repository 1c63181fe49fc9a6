package com.mivorio.dev622020.app1024791;

/**
 * Receives the artist, album and year found for a track, or null when none were found.
 */
interface TrackInfoListener {
    /**
     * info may be null, so check it before reading any field.
     */
    void onTrackInfo(TrackInfo info);
}
