package com.mivorio.dev622020.app1024791;

final class AudioItemTrackInfoListener
  implements TrackInfoListener
{
  final AudioItem item;
  final Audio586007 audio;

  AudioItemTrackInfoListener(Audio586007 audio, AudioItem item)
  {
    this.audio = audio;
    this.item  = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is filled in and shown.
    audio.removeDialog(3);

    Audio586007.resetTrackInfo(audio);

    audio.infoTitle = item.title;

    // Without track info the fields are set to empty strings, so values from an earlier track
    // never show.
    if (trackInfo != null)
    {
      audio.infoArtist = trackInfo.artist;
      audio.infoAlbum = trackInfo.album;
      audio.infoYear = trackInfo.year;
    }
    else
    {
      audio.infoArtist = "";
      audio.infoAlbum = "";
      audio.infoYear = "";
    }

    audio.infoComment = "";
    audio.infoLocation = item.location;

    Audio586007.updateTrackInfo(audio);

    audio.showTrackInfo = true;

    // This runs after every field is set, so the dialog is built from this item's values.
    Audio586007.prepareTrackInfoDialog(audio);

    // Show dialog after setting all fields
    audio.showDialog(2);
  }
}
