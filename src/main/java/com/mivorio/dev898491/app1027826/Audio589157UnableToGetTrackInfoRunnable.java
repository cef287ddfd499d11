/*
 * Closes Audio589157's getting-track-info dialog and tells the user, with a long toast, that the
 * track info could not be fetched.
 */
package com.mivorio.dev898491.app1027826;

import android.widget.Toast;

final class Audio589157UnableToGetTrackInfoRunnable implements Runnable {
    final Audio589157 outer;
    
    Audio589157UnableToGetTrackInfoRunnable(final Audio589157 outer) {
        this.outer = outer;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(Audio589157.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
