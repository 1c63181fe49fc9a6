package com.mivorio.dev622020.app1024791;

/**
 * Passes download events for one item on to its Audio586007 activity.
 */
final class AudioItemDownloadListener
  implements Downloader.DownloadListener
{
  final Audio586007 audio;
  final AudioItem item;

  AudioItemDownloadListener(Audio586007 audio, AudioItem item)
  {
    this.audio = audio;
    this.item  = item;
  }

  @Override
  public final void onDownloaded(DownloadResult downloadResult)
  {
    Audio586007.handleDownloadResult(this.audio, this.item, downloadResult);
  }

  @Override
  public final void onStatus(String url, int result)
  {
    // Only result codes -3 and -1 record the URL as the error URL. All other codes are ignored.
    if ((result == -3) || (result == -1))
    {
      this.audio.errorUrl = url;
    }
  }
}
