package com.mivorio.dev622020.app1024791;

/**
 * A listener that is notified when a track is resolved
 */
final class Audio586000_DownloadListener implements TrackResolver.DownloadListener {

    final Audio585994 audio;
    final AudioItem item;

    Audio586000_DownloadListener(Audio585994 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackResolved(ResolvedTrack trackInfo) {
        // Passes the item and the resolved track on to the activity's fetchTrackInfo.
        audio.fetchTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String link, int code) {
        // for error codes -3 and -1, keep the link
        if (code == -3 ||
                code == -1) {
            audio.lastBadHtml = link;
        }
    }

}
