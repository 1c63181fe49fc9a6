package com.mivorio.dev622020.app1024791;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset's embedded metadata through its file descriptor; an asset that cannot be read
 * gives ResolvedTrack.empty().
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    AssetInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected ResolvedTrack doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read; any others are ignored.
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length pick out the asset's bytes within the descriptor, which may hold
            // more than this asset.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return ResolvedTrack.fromMetadata(retriever);
        } catch (RuntimeException e) {
            return ResolvedTrack.empty();
        } finally {
            // The retriever is released and the descriptor closed whether reading succeeded or
            // not.
            try {
                retriever.release();
                file.close();
            } catch (IOException e) {
                // nothing left to free
            }
        }
    }
}
