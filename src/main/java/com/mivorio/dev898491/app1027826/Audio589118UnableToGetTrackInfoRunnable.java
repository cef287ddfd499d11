/*
 * Closes Audio589118's getting-track-info dialog and shows a long toast saying the track info
 * could not be fetched.
 */
package com.mivorio.dev898491.app1027826;

import android.widget.Toast;

final class Audio589118UnableToGetTrackInfoRunnable
    implements Runnable
{

    final Audio589118 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(Audio589118.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio589118UnableToGetTrackInfoRunnable(Audio589118 audio589118)
    {
        activity = audio589118;
    }
}
