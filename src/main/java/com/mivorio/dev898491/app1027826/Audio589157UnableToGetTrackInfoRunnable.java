package com.mivorio.dev898491.app1027826;

import android.widget.Toast;

final class Audio589157UnableToGetTrackInfoRunnable implements Runnable {
    final Audio589157 activity;
    
    Audio589157UnableToGetTrackInfoRunnable(final Audio589157 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
