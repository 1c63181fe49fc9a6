/*
 * Fills the activity's track-info fields from a lookup result and then shows dialog 2. The title
 * and description come from the item; artist, album and year come from the result, or are blank
 * when it is null. Dialog 3 is removed before the fields are reset.
 */
package com.mivorio.dev622020.app1024791;

final class AudioItemTrackInfoListener
  implements TrackInfoListener
{
  final AudioItem item;
  final Audio585994 audio;

  AudioItemTrackInfoListener(Audio585994 audio, AudioItem item)
  {
    this.audio = audio;
    this.item  = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    audio.removeDialog(3);

    audio.resetTrackInfo();

    audio.trackInfoTitle = item.title;

    if (trackInfo != null)
    {
      audio.trackInfoArtist = trackInfo.artist;
      audio.trackInfoAlbum = trackInfo.album;
      audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }

    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;

    audio.refreshTrackInfoViews();

    audio.showingTrackInfo = true;

    audio.prepareTrackInfoDialog();

    // Show dialog after setting all fields
    audio.showDialog(2);
  }
}
