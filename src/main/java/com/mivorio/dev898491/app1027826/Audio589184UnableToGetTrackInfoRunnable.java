/*
 * Posted task that closes the owner's dialog 3 and shows a long toast saying the track info could
 * not be fetched.
 */
package com.mivorio.dev898491.app1027826;

import android.widget.Toast;

final class Audio589184UnableToGetTrackInfoRunnable implements Runnable {

	Audio589184UnableToGetTrackInfoRunnable(final Audio589184 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	private final Audio589184 owner;
}
