package com.mivorio.dev898491.app1027826;

final class Audio589503Closure16 implements AudioInfoTask.ItemCallback {
	final Audio589503 outer;
	final AudioItem var$item;

	Audio589503Closure16(Audio589503 activity, AudioItem item) {
		outer = activity;
		var$item = item;
	}

	@Override
	public final void onResult(ItemResult result) {
		Audio589503.access$3300(outer, var$item, result);
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 keep the message
		if (code != -3 && code != -1) {
			return;
		}

		outer.lastErrorText = message;
	}
}
