/*
 * Closes dialog 3 and opens dialog 2 with track info built only from the item's title and
 * description. It blanks the other fields and drops the pending task and item.
 */
package com.mivorio.dev898491.app1027826;

final class Audio589503ResetTrackRunnable implements Runnable {
	final Audio589503 outer;
	final AudioItem item;

	Audio589503ResetTrackRunnable(Audio589503 activity, AudioItem item) {
		outer = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);

		outer.pendingTask = null;
		outer.pendingItem = null;

		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;

		// Resets the scroll so the new info is shown from the top.
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
