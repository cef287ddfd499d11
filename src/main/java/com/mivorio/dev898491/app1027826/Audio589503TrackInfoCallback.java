/*
 * Turns a TrackInfo answer for one item into the Audio589503's track fields, then swaps dialog 3
 * for dialog 2. The title and description come from the item, and the artist, album and year come
 * from the answer.
 */
package com.mivorio.dev898491.app1027826;

final class Audio589503TrackInfoCallback implements InfoCallback {
	final Audio589503 outer;
	final AudioItem item;

	Audio589503TrackInfoCallback(Audio589503 activity, AudioItem item) {
		outer = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);

		outer.pendingTask = null;

		outer.trackTitle = item.title;

		// A null answer still opens the dialog, with empty artist, album and year.
		if (trackInfo != null) {
			outer.trackArtist = trackInfo.artist;
			outer.trackAlbum = trackInfo.album;
			outer.trackYear = trackInfo.year;
		} else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}

		// Shoutcast text is blanked on every path here.
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;

		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.pendingItem = null;
		outer.showDialog(2);
	}
}
