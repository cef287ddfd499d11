/*
 * Closes dialog 3 on the Audio588921 screen and shows a long toast saying the track info could not
 * be fetched.
 */
package com.mivorio.dev898491.app1027826;

import android.widget.Toast;

final class Audio588921UnableToGetTrackInfoRunnable implements Runnable {
    final Audio588921 outer;

    Audio588921UnableToGetTrackInfoRunnable(Audio588921 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
