/*
 * Closes the outer activity's getting-track-info dialog and shows a long toast saying the track
 * info could not be obtained.
 */
package com.mivorio.dev898491.app1027826;

import android.widget.Toast;

final class Audio589159UnableToGetTrackInfoRunnable implements Runnable {
	final Audio589159 outer;
	Audio589159UnableToGetTrackInfoRunnable(final Audio589159 audio589159) {
		this.outer = audio589159;
	}
	@Override
	public final void run() {
		outer.removeDialog(Audio589159.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
