package com.mivorio.dev898491.app1027826;

final class AudioService$3 implements Runnable {
	final AudioService service;
	final String text;

	AudioService$3(AudioService service, String value) {
		this.service = service;
		this.text = value;
	}

	@Override
	public final void run() {
		service.handleText(this.text);
	}
}
