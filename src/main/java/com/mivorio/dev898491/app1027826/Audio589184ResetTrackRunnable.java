/*
 * Posted task that closes the owner's dialog 3 and drops its info task and item. It then shows
 * dialog 2 with only the AudioItem's title and description, every other track-info field blank and
 * the scroll reset to the top.
 */
package com.mivorio.dev898491.app1027826;

final class Audio589184ResetTrackRunnable implements Runnable {

	
	Audio589184ResetTrackRunnable(final Audio589184 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.infoTask = null;
		this.owner.trackInfoItem = null;
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}

	private final AudioItem item;
	private final Audio589184 owner;
}
