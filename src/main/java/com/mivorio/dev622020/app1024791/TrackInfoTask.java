package com.mivorio.dev622020.app1024791;

import android.os.AsyncTask;

/**
 * Looks up track info for one item in the background and hands the result to its listener on
 * the UI thread; a cancelled task hands on nothing.
 */
abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, ResolvedTrack> {

    interface Listener {
        void onTrackInfo(ResolvedTrack result);
    }

    private final Listener listener;

    TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    /**
     * AsyncTask runs this on the UI thread only when the task was not cancelled, so a cancelled
     * lookup never reaches the listener.
     */
    @Override
    protected void onPostExecute(ResolvedTrack result) {
        listener.onTrackInfo(result);
    }
}
