/*
 * Fills the owner's track-info fields from the fetched TrackInfo plus the AudioItem's title and
 * description, then refreshes the views, prepares the dialog and shows dialog 2, after first
 * dismissing dialog 3.
 */
package com.mivorio.dev622020.app1024791;

final class Audio586004_TrackInfoListener implements TrackInfoListener {
	final Audio585994 owner;
	final AudioItem audioItem;

	Audio586004_TrackInfoListener(Audio585994 activity, AudioItem item) {
		owner = activity;
		audioItem = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = audioItem.title;

		// A null trackInfo leaves the artist, album and year as empty strings, not null, so the
		// views always get text.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;

		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
