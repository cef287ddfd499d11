/*
 * Runnable that gives up on a track info lookup for one item and opens the track info dialog. The
 * dialog shows only the item's title and description, with the artist, album, year and stream
 * fields blank.
 */
package com.mivorio.dev898491.app1027826;

final class Audio589159ResetTrackRunnable implements Runnable {
	final Audio589159 outer;
	final AudioItem item;
	Audio589159ResetTrackRunnable(final Audio589159 audio589159, final AudioItem item) {
		this.outer = audio589159;
		this.item = item;
	}
	@Override
	public final void run() {
		outer.removeDialog(Audio589159.DIALOG_GETTING_TRACK_INFO);
		outer.metadataTask = null;
		outer.pendingTrackItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// The scroll resets to the top because the dialog now shows a different item.
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(Audio589159.DIALOG_TRACK_INFO);
	}
}
