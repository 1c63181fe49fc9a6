package com.mivorio.dev622020.app1024791;

final class Audio586004$18 implements Runnable {
	final Audio586004 owner;
	final AudioItem audioItem;

	Audio586004$18(Audio586004 activity, AudioItem item) {
		owner = activity;
		audioItem = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio586004.access$4500(owner);
		Audio586004.access$4700(owner);
		owner.infoTitle = audioItem.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoGenre = "";
		owner.infoComment = "";
		owner.infoUrl = audioItem.url;
		Audio586004.access$4300(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
