/*
 * Removes dialog 3 from the activity and shows a long toast saying track info could not be
 * obtained.
 */
package com.mivorio.dev622020.app1024791;

import android.widget.Toast;

final class TrackInfoErrorRunnable
  implements Runnable
{
  final Audio585994 audio;

  TrackInfoErrorRunnable(Audio585994 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    audio.removeDialog(3);

    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
