/*
 * Fills the shared track-info fields of an Audio585994 with only this item's title and
 * description, blanking the rest, then shows dialog 2.
 */
package com.mivorio.dev622020.app1024791;

/**
 * Shows the track info display with only the item's title and description
 */
final class Audio585994_ShowItemRunnable implements Runnable {
    final Audio585994 audio;
    final AudioItem item;

    Audio585994_ShowItemRunnable(Audio585994 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before anything else, so it never stays open under dialog 2.
        audio.removeDialog(3);
        audio.resetTrackInfo();
        // The dialog is prepared before the fields are set here, the reverse of the order in the
        // track-info listener.
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
