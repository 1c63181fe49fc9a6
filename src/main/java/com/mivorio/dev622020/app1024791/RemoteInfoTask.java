package com.mivorio.dev622020.app1024791;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a remote file's embedded metadata from its URL; a file that cannot be read gives
 * ResolvedTrack.empty().
 */
final class RemoteInfoTask extends TrackInfoTask<String> {

    RemoteInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected ResolvedTrack doInBackground(String... links) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An unreadable source throws a RuntimeException here, which is caught below and gives
            // empty().
            retriever.setDataSource(links[0], new HashMap<String, String>());
            return ResolvedTrack.fromMetadata(retriever);
        } catch (RuntimeException e) {
            return ResolvedTrack.empty();
        } finally {
            try {
                // Runs on every path so the retriever is freed even after a failed read.
                retriever.release();
            } catch (IOException e) {
                // nothing left to free
            }
        }
    }
}
