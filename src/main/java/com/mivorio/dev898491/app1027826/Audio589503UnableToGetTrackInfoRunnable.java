/*
 * Closes dialog 3 and shows a long toast saying the track info could not be had. No field of the
 * activity is changed.
 */
package com.mivorio.dev898491.app1027826;

import android.widget.Toast;

final class Audio589503UnableToGetTrackInfoRunnable implements Runnable {
	final Audio589503 outer;

	Audio589503UnableToGetTrackInfoRunnable(Audio589503 activity) {
		outer = activity;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);

		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
