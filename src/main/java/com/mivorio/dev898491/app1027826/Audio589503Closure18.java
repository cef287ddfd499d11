package com.mivorio.dev898491.app1027826;

final class Audio589503Closure18 implements Runnable {
	final Audio589503 outer;
	final AudioItem val$item;

	Audio589503Closure18(Audio589503 activity, AudioItem item) {
		outer = activity;
		val$item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);

		Audio589503.access$5300(outer);
		Audio589503.access$5500(outer);

		outer.trackTitle = val$item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackShoutcast = "";
		outer.trackDescription = val$item.description;

		Audio589503.access$5100(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
