/*
 * Carries one text string and passes it to the service's handleText when run, so the call can be
 * queued as a Runnable.
 */
package com.mivorio.dev898491.app1027826;

final class HandleTextRunnable implements Runnable {
	final AudioService service;
	final String text;

	HandleTextRunnable(AudioService service, String text) {
		this.service = service;
		this.text = text;
	}

	@Override
	public final void run() {
		service.handleText(this.text);
	}
}
