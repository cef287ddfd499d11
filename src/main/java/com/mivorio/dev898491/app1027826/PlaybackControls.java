package com.mivorio.dev898491.app1027826;

/**
 * The transport controls the audio service offers for the track it holds.
 */
final class PlaybackControls {

	/** What a caller may ask of the current track. */
	enum Action { SEEK_TO }

	private final AudioService service;

	PlaybackControls(AudioService service) {
		this.service = service;
	}

	/** Seeking needs a loaded track that is not a live stream. */
	boolean isActionSupported(Action action) {
		AudioItem item = service.getCurrentItem();
		return action == Action.SEEK_TO && service.hasTrack() && item != null && item.source != AudioItem.Source.LIVE;
	}

	void seekTo(int position) {
		service.seekTo(position);
	}
}
