package com.mivorio.dev622020.app1024791;

/**
 * A listener that is notified when track info is retrieved
 */
final class Audio585994_TrackInfoListener implements TrackInfoListener {
    /**
     * The activity whose track fields, views and dialogs this listener updates.
     */
    final Audio585994 audio;
    final AudioItem item;

    Audio585994_TrackInfoListener(Audio585994 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown. The track fields are reset and then
        // refilled before the views are refreshed, so no stale values appear.
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.trackInfoTitle = item.title;
        // A null info is accepted; artist, album and year then become empty strings.
        if (info != null) {
            // Values from info are copied as they are and may themselves be null.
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
        // The description always comes from the item, never from the looked-up info.
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        // Preparing the dialog here comes after the fields are set; in Audio585994_ShowItemRunnable
        // it comes before them.
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
