package com.mivorio.dev898491.app1027826;

final class Audio589184Closure17 implements InfoCallback {

	
	Audio589184Closure17(final Audio589184 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.owner.removeDialog(3);
		Audio589184.access$5300(this.owner);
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
		Audio589184.access$5100(this.owner);
		this.owner.showingTrackInfo = true;
		Audio589184.access$5500(this.owner);
		this.owner.showDialog(2);
	}

	private final AudioItem item;
	private final Audio589184 owner;
}
