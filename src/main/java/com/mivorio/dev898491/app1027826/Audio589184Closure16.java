package com.mivorio.dev898491.app1027826;

final class Audio589184Closure16 implements AudioInfoTask.ItemCallback {

	Audio589184Closure16(final Audio589184 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(ItemResult info) {
		Audio589184.access$3300(this.owner, this.item, info);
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
