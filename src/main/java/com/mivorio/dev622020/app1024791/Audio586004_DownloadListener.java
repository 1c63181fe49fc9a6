/*
 * Reports track resolution for one AudioItem: a resolved track goes to the owner's fetchTrackInfo,
 * and on an error the failing link is stored in the owner's lastBadHtml.
 */
package com.mivorio.dev622020.app1024791;

final class Audio586004_DownloadListener implements TrackResolver.DownloadListener {
	final Audio585994 owner;
	final AudioItem audioItem;

	Audio586004_DownloadListener(Audio585994 activity, AudioItem item) {
		owner = activity;
		audioItem = item;
	}

	@Override
	public final void onTrackResolved(ResolvedTrack result) {
		owner.fetchTrackInfo(audioItem, result);
	}

	@Override
	public final void onError(String link, int code) {
		// Only codes -3 and -1 keep the link; any other code is dropped.
		if ((code == -3) || (code == -1)) {
			owner.lastBadHtml = link;
		}
	}
}
