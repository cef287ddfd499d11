package com.mivorio.dev898491.app1027826;

final class Audio589159ItemListener implements AudioInfoTask.ItemCallback {
	final Audio589159 outer;
	final AudioItem item;
	Audio589159ItemListener(final Audio589159 audio589159, final AudioItem item) {
		this.outer = audio589159;
		this.item = item;
	}
	@Override
	public final void onResult(final ItemResult result) {
		outer.showTrackInfo(item, result);
	}
	@Override
	public final void onError(final String message, final int resultCode) {
		// The message is kept only for result codes -3 and -1.
		if (resultCode != -3 && resultCode != -1) {
			return;
		}
		outer.lastErrorMessage = message;
	}
}
