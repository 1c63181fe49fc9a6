/*
 * Dismisses dialog 3 on the owner and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev622020.app1024791;

import android.widget.Toast;

final class Audio586004_TrackInfoErrorRunnable implements Runnable {
	final Audio585994 owner;

	Audio586004_TrackInfoErrorRunnable(Audio585994 activity) {
		owner = activity;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
