package com.mivorio.dev898491.app1027826;

import android.widget.Toast;

final class Audio589118UnableToGetTrackInfoRunnable
    implements Runnable
{

    final Audio589118 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    Audio589118UnableToGetTrackInfoRunnable(Audio589118 audio589118)
    {
        activity = audio589118;
    }
}
