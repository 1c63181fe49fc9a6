package com.mivorio.dev622020.app1024791;

/**
 * Holds the listener through which a track lookup reports its result or its error.
 */
final class TrackResolver {

    interface DownloadListener {
        void onTrackResolved(ResolvedTrack track);

        /**
         * Reports a failed lookup by its link and an int code.
         */
        void onError(String link, int code);
    }
}
