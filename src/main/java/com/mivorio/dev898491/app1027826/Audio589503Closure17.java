package com.mivorio.dev898491.app1027826;

final class Audio589503Closure17 implements InfoCallback {
	final Audio589503 outer;
	final AudioItem val$item;

	Audio589503Closure17(Audio589503 activity, AudioItem item) {
		outer = activity;
		val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);

		Audio589503.access$5300(outer);

		outer.trackTitle = val$item.title;

		if (trackInfo != null) {
			outer.trackArtist = trackInfo.artist;
			outer.trackAlbum = trackInfo.album;
			outer.trackYear = trackInfo.year;
		} else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}

		outer.trackShoutcast = "";
		outer.trackDescription = val$item.description;

		Audio589503.access$5100(outer);
		outer.showingTrackInfo = true;
		Audio589503.access$5500(outer);
		outer.showDialog(2);
	}
}
