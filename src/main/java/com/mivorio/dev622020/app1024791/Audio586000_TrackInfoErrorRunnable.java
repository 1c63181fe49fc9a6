/*
 * Removes dialog 3 on the Audio585994 activity and shows a long toast saying track info could not
 * be got; it needs no item.
 */
package com.mivorio.dev622020.app1024791;

import android.widget.Toast;

/**
 * Dismisses the progress dialog and shows an error toast
 */
final class Audio586000_TrackInfoErrorRunnable implements Runnable {
    final Audio585994 audio;

    Audio586000_TrackInfoErrorRunnable(Audio585994 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
