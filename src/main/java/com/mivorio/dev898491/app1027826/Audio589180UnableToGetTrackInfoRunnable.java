/*
 * Removes dialog 3 on the owner activity and shows a long toast saying the track info could not be
 * obtained.
 */
package com.mivorio.dev898491.app1027826;

import android.widget.Toast;

final class Audio589180UnableToGetTrackInfoRunnable implements Runnable {
    final Audio589180 owner;

    Audio589180UnableToGetTrackInfoRunnable(Audio589180 audio589180) {
        owner = audio589180;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
