/*
 * Forwards a resolved track for its item to the activity's fetchTrackInfo. On an error whose
 * result is -3 or -1 it records the URL in lastBadHtml, and it ignores any other result.
 */
package com.mivorio.dev622020.app1024791;

/**
 * Passes download events for one item on to its Audio585994 activity.
 */
final class AudioItemDownloadListener
  implements TrackResolver.DownloadListener
{
  final Audio585994 audio;
  final AudioItem item;

  AudioItemDownloadListener(Audio585994 audio, AudioItem item)
  {
    this.audio = audio;
    this.item  = item;
  }

  @Override
  public final void onTrackResolved(ResolvedTrack downloadResult)
  {
    this.audio.fetchTrackInfo(this.item, downloadResult);
  }

  @Override
  public final void onError(String url, int result)
  {
    if ((result == -3) || (result == -1))
    {
      this.audio.lastBadHtml = url;
    }
  }
}
