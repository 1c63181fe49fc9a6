/*
 * Dismisses dialog 3, then resets and prepares the owner's track info from the AudioItem alone:
 * its title and description are used and the artist, album, year and shoutcast fields are left
 * blank. The views are then refreshed and dialog 2 is shown.
 */
package com.mivorio.dev622020.app1024791;

final class Audio586004_ShowItemRunnable implements Runnable {
	final Audio585994 owner;
	final AudioItem audioItem;

	Audio586004_ShowItemRunnable(Audio585994 activity, AudioItem item) {
		owner = activity;
		audioItem = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = audioItem.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
