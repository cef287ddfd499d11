package com.mivorio.dev898491.app1027826;

final class Audio589159Closure18 implements Runnable {
	final Audio589159 outer;
	final AudioItem item;
	Audio589159Closure18(final Audio589159 audio589159, final AudioItem item) {
		this.outer = audio589159;
		this.item = item;
	}
	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio589159.access$5300(outer);
		Audio589159.access$5500(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio589159.access$5100(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
