/*
 * When run, removes the owner's dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev898491.app1027826;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {

  final Audio589150 owner;
  
  UnableToGetTrackInfoRunnable(Audio589150 owner) {
    super();
    this.owner = owner;
  }
  
  @Override
  public final void run() {
    // Removing the dialog discards its saved state, not just hiding it.
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
  
}
