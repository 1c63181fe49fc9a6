package com.mivorio.dev622020.app1024791;

import android.media.MediaMetadataRetriever;

/**
 * What a track info task found for one item: the song title, and for a stream the server's
 * status, listener counts and bitrate.
 */
final class ResolvedTrack {
    // One shared instance stands for "nothing found"; the screen compares it by reference.
    private static final ResolvedTrack EMPTY = new ResolvedTrack();

    /**
     * Starts empty rather than null so callers need no null check; the counters default to 0.
     */
    String songTitle = "";
    int serverStatus;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;

    /**
     * Always the same shared instance, so its fields must never be changed.
     */
    static ResolvedTrack empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads the embedded artist, title, album and year (joined with " - " as the song title) and
     * the bitrate in kbps; a file without any of these tags gives empty().
     */
    static ResolvedTrack fromMetadata(MediaMetadataRetriever retriever) {
        StringBuilder title = new StringBuilder();
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_TITLE,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR};
        for (int key : keys) {
            String value = retriever.extractMetadata(key);
            if (value != null && value.trim().length() > 0) {
                if (title.length() > 0)
                    title.append(" - ");
                title.append(value.trim());
            }
        }
        // Missing tags are skipped: artist "A", no title, album "B", year "2001" give "A - B -
        // 2001".
        if (title.length() == 0)
            return EMPTY;

        ResolvedTrack track = new ResolvedTrack();
        track.songTitle = title.toString();
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if (bitrate != null)
            track.bitrate = Integer.parseInt(bitrate.trim()) / 1000;
        return track;
    }
}
