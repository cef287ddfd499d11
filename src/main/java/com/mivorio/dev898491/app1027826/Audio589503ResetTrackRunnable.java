package com.mivorio.dev898491.app1027826;

final class Audio589503ResetTrackRunnable implements Runnable {
	final Audio589503 outer;
	final AudioItem val$item;

	Audio589503ResetTrackRunnable(Audio589503 activity, AudioItem item) {
		outer = activity;
		val$item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);

		outer.pendingTask = null;
		outer.pendingItem = null;

		outer.trackTitle = val$item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackShoutcast = "";
		outer.trackDescription = val$item.description;

		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
