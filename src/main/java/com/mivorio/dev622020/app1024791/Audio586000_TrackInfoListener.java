/*
 * Takes a looked-up TrackInfo and writes its artist, album and year into the Audio585994
 * track-info fields, next to the item's own title and description. It then refreshes the views and
 * shows dialog 2.
 */
package com.mivorio.dev622020.app1024791;

/**
 * A listener that is notified when track info is retrieved
 */
final class Audio586000_TrackInfoListener implements TrackInfoListener {
    final Audio585994 audio;
    final AudioItem item;

    Audio586000_TrackInfoListener(Audio585994 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.trackInfoTitle = item.title;
        // A null info still shows the dialog, with artist, album and year set to empty strings,
        // not null.
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        // Unlike the show-item runnable, this prepares the dialog only after every field is set.
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
