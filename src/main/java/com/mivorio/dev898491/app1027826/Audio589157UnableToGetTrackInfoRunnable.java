package com.mivorio.dev898491.app1027826;

import android.widget.Toast;

final class Audio589157UnableToGetTrackInfoRunnable implements Runnable {
    final Audio589157 this$0;
    
    Audio589157UnableToGetTrackInfoRunnable(final Audio589157 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(Audio589157.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
