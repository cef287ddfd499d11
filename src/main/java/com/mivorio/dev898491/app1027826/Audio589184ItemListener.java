/*
 * Relays an AudioInfoTask outcome for one AudioItem to its owner: results go to onTrackInfoLoaded
 * with the item, and errors record their message in owner.lastBadHtml only for codes -3 and -1.
 */
package com.mivorio.dev898491.app1027826;

final class Audio589184ItemListener implements AudioInfoTask.ItemCallback {

	Audio589184ItemListener(final Audio589184 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(ItemResult info) {
		this.owner.onTrackInfoLoaded(this.item, info);
	}
	
	@Override
	public final void onError(String message, int code) {
		if (code == -3 || code == -1) {
			this.owner.lastBadHtml = message;
		}
	}
	
	private final AudioItem item;
	private final Audio589184 owner;
}
