/*
 * Receives the metadata lookup result for one item and closes the getting-track-info dialog. It
 * stores the item's title and description on the outer activity, together with the result's
 * artist, album and year, and then opens the track info dialog.
 */
package com.mivorio.dev898491.app1027826;

final class Audio589159TrackInfoCallback implements InfoCallback {
	final Audio589159 outer;
	final AudioItem item;
	Audio589159TrackInfoCallback(final Audio589159 audio589159, final AudioItem item) {
		this.outer = audio589159;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		outer.removeDialog(Audio589159.DIALOG_GETTING_TRACK_INFO);
		outer.metadataTask = null;
		outer.trackInfoTitle = item.title;
		// A null result blanks the three metadata fields, so values left from an earlier track are
		// not shown.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.pendingTrackItem = null;
		outer.showDialog(Audio589159.DIALOG_TRACK_INFO);
	}
}
