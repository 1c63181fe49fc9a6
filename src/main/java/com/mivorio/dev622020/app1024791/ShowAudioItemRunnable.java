package com.mivorio.dev622020.app1024791;

/**
 * Shows an item's info dialog with only its title and location, without a track info lookup.
 */
final class ShowAudioItemRunnable
  implements Runnable
{
  final Audio586007 audio;
  final AudioItem item;

  ShowAudioItemRunnable(Audio586007 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    audio.removeDialog(3);

    Audio586007.resetTrackInfo(audio);

    Audio586007.prepareTrackInfoDialog(audio);

    audio.infoTitle = item.title;

    // No track info
    audio.infoArtist  = "";
    audio.infoAlbum  = "";
    audio.infoYear = "";
    audio.infoComment = "";
    audio.infoLocation = item.location;

    Audio586007.updateTrackInfo(audio);

    audio.showTrackInfo = true;

    // Show dialog after setting all fields
    audio.showDialog(2);
  }
}
