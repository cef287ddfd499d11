/*
 * Passes an AudioInfoTask's answer for one item to the Audio589503. The figures go to
 * showTrackInfo, and the string reported for error codes -1 or -3 is kept in lastErrorText.
 */
package com.mivorio.dev898491.app1027826;

final class Audio589503ItemListener implements AudioInfoTask.ItemCallback {
	final Audio589503 outer;
	final AudioItem item;

	Audio589503ItemListener(Audio589503 activity, AudioItem item) {
		outer = activity;
		this.item = item;
	}

	@Override
	public final void onResult(ItemResult result) {
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 keep the message
		if (code != -3 && code != -1) {
			// Code -2, an unreachable server, is dropped here, along with any code the task does
			// not define.
			return;
		}

		outer.lastErrorText = message;
	}
}
