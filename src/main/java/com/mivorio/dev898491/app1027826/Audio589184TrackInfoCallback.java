/*
 * Receives TrackInfo for one AudioItem, fills the owner's track-info fields, then swaps dialog 3
 * for dialog 2. Title and description always come from the item and the shoutcast text is always
 * cleared; a null TrackInfo leaves artist, album and year empty instead of copying them.
 */
package com.mivorio.dev898491.app1027826;

final class Audio589184TrackInfoCallback implements InfoCallback {

	
	Audio589184TrackInfoCallback(final Audio589184 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.owner.removeDialog(3);
		this.owner.infoTask = null;
		this.owner.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.trackInfoItem = null;
		this.owner.showDialog(2);
	}

	private final AudioItem item;
	private final Audio589184 owner;
}
