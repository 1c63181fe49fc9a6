package com.mivorio.dev622020.app1024791;

final class Audio586004$17 implements TrackInfoListener {
	final Audio586004 owner;
	final AudioItem audioItem;

	Audio586004$17(Audio586004 activity, AudioItem item) {
		owner = activity;
		audioItem = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before the info is filled in and dialog 2 is shown.
		owner.removeDialog(3);
		Audio586004.access$4500(owner);
		owner.infoTitle = audioItem.title;

		if (trackInfo != null) {
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoGenre = trackInfo.genre;
		}
		else {
			// Empty strings rather than null, so when no info is found the old track's details are
			// cleared.
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoGenre = "";
		}

		// The comment is always cleared because TrackInfo supplies none here.
		owner.infoComment = "";
		owner.infoUrl = audioItem.url;

		Audio586004.access$4300(owner);
		owner.showingTrackInfo = true;
		Audio586004.access$4700(owner);
		owner.showDialog(2);
	}
}
