package com.mivorio.dev622020.app1024791;

/**
 * Shows an item's info dialog with only its title and description, without a track info lookup.
 */
final class ShowAudioItemRunnable
  implements Runnable
{
  final Audio585994 audio;
  final AudioItem item;

  ShowAudioItemRunnable(Audio585994 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    audio.removeDialog(3);

    audio.resetTrackInfo();

    audio.prepareTrackInfoDialog();

    audio.trackInfoTitle = item.title;

    // No track info
    audio.trackInfoArtist  = "";
    audio.trackInfoAlbum  = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;

    audio.refreshTrackInfoViews();

    audio.showingTrackInfo = true;

    // Show dialog after setting all fields
    audio.showDialog(2);
  }
}
