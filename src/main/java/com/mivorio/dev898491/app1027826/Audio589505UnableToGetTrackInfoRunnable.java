/*
 * Closes dialog 3 and shows a long toast saying the track info is unavailable, leaving the
 * activity's fields as they were.
 */
package com.mivorio.dev898491.app1027826;

import android.widget.Toast;

final class Audio589505UnableToGetTrackInfoRunnable
  implements Runnable
{

  final Audio589505 audio;

  Audio589505UnableToGetTrackInfoRunnable(Audio589505 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
