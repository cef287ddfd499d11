/*
 * Callback that an AudioInfoTask reports to for one AudioItem. A result goes, together with that
 * item, to the outer activity's showTrackInfo. An error with code -3 or -1 stores its url in the
 * outer's lastBadHtml, and other codes are ignored.
 */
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
	public final void onError(final String url, final int code) {
		// The url is kept only for result codes -3 and -1.
		if (code != -3 && code != -1) {
			return;
		}
		outer.lastBadHtml = url;
	}
}
