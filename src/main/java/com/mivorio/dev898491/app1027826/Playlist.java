package com.mivorio.dev898491.app1027826;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks, in list order, with the order they are played in,
 * the current track and the shuffle and repeat modes.
 */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum LoadMode { AUTOMATIC }

	/** Why the playlist moves on: the user asked for the next track, or the current one ended. */
	public enum AdvanceReason { MANUAL, COMPLETED }

	// Track types used in the AudioNNN_track_types arrays
	private static final String TYPE_REMOTE = "remote";
	private static final String TYPE_LIVE = "live";
	private static final String TYPE_FEED = "feed";

	public String id;
	public String title;
	public String creator;
	public String info;
	public String description;
	public String imageUrl;
	/** Assets folder of the bundled tracks; empty for the assets root. */
	public String folder;
	/** The key the screen keeps this playlist under. */
	public String storageKey;
	public LoadMode loadMode = LoadMode.AUTOMATIC;
	public volatile ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public volatile RepeatMode repeatMode = RepeatMode.OFF;
	public volatile AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

	/**
	 * Invariant: order holds each index of items exactly once, so both lists always have the same
	 * size.
	 */
	private final List<AudioItem> items = new ArrayList<AudioItem>();
	// Play order when shuffled: indexes into items
	private final List<Integer> order = new ArrayList<Integer>();
	/**
	 * -1 means no current track; every other value is a valid index of items.
	 */
	private int currentIndex = -1;

	Playlist() {
	}

	/** Whether the arrays hold an entry that must be fetched (a podcast feed). */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesRes);
		String[] files = res.getStringArray(filesRes);
		// Stops at the shorter array, and a feed entry with an empty file does not count.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (TYPE_FEED.equals(types[i]) && files[i].length() > 0) {
				return true;
			}
		}
		return false;
	}

	/** Nothing to prepare: playlists share no state. The screens call it before merging playlists. */
	public static void prepare() {
	}

	private void add(AudioItem item) {
		// The new item's index is appended, so order stays 0, 1, 2... until shuffle() is called.
		order.add(items.size());
		items.add(item);
	}

	public synchronized int size() {
		return items.size();
	}

	public synchronized boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public synchronized AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public synchronized String urlAt(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.url : null;
	}

	public synchronized int getCurrentIndex() {
		return currentIndex;
	}

	public synchronized void setCurrentIndex(int index) {
		// An out-of-range index is ignored silently; -1 clears the current track.
		if (index == -1 || isValidIndex(index)) {
			currentIndex = index;
		}
	}

	public synchronized AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** Whether the item at index is the current track. */
	public synchronized boolean isCurrentIndex(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	public synchronized int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	public synchronized int indexOfUrl(String url) {
		for (int i = 0; i < items.size(); i++) {
			String itemUrl = items.get(i).url;
			// A null url never matches, so indexOfUrl(null) returns -1.
			if (itemUrl != null && itemUrl.equals(url)) {
				return i;
			}
		}
		return -1;
	}

	// The item index played at position of the play order
	private int playedAt(int position) {
		// In SEQUENTIAL mode position and index are the same and order is ignored. Example: order
		// [2, 0, 1] plays item 2 first.
		return shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
	}

	private int positionOf(int index) {
		if (shuffleMode != ShuffleMode.SHUFFLE) {
			return index;
		}
		// Example: with order [2, 0, 1], item 0 is at position 1, so the next track is order[2],
		// item 1.
		return order.indexOf(index);
	}

	/**
	 * Moves to the next track of the play order. A finished track is repeated in ONE_TRACK mode;
	 * after the last track the list starts again when repeating all tracks or when the user asked.
	 * @return false when there is no next track to play
	 */
	public synchronized boolean advance(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		// A finished track in ONE_TRACK mode stays current and is played again; a manual skip
		// still moves on.
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		// Without a current track, play starts at the first position of the play order.
		int position = isValidIndex(currentIndex) ? positionOf(currentIndex) + 1 : 0;
		if (position >= items.size()) {
			// Only a track that ended with repeat OFF stops the list; a manual skip wraps.
			// Example: 3 tracks, last position, MANUAL: position 0.
			if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.OFF) {
				return false;
			}
			position = 0;
		}
		currentIndex = playedAt(position);
		return true;
	}

	/**
	 * Moves to the previous track of the play order, to the last one from the first when repeating all tracks.
	 * @return false when there is no previous track
	 */
	public synchronized boolean previous() {
		if (items.isEmpty()) {
			return false;
		}
		// Without a current track, previous() goes to the first position rather than failing.
		int position = isValidIndex(currentIndex) ? positionOf(currentIndex) - 1 : 0;
		if (position < 0) {
			// Only ALL_TRACKS wraps from the first position to the last; ONE_TRACK and OFF stop
			// there.
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			position = items.size() - 1;
		}
		currentIndex = playedAt(position);
		return true;
	}

	/** New random play order, starting with the current track. */
	public synchronized void shuffle() {
		// The order is reshuffled in either mode, but it is only read while shuffleMode is
		// SHUFFLE.
		Collections.shuffle(order);
		if (isValidIndex(currentIndex)) {
			// The current track is moved to the front, so advancing from it plays every other
			// track once before the end.
			order.remove(Integer.valueOf(currentIndex));
			order.add(0, currentIndex);
		}
	}

	/** The same playlist: the same id, whatever its tracks. */
	public boolean isSamePlaylist(Playlist other) {
		return other != null && (id == null ? other.id == null : id.equals(other.id));
	}

	private synchronized List<AudioItem> tracks() {
		return new ArrayList<AudioItem>(items);
	}

	private synchronized List<Integer> playOrder() {
		List<Integer> played = new ArrayList<Integer>();
		for (int position = 0; position < items.size(); position++) {
			played.add(playedAt(position));
		}
		return played;
	}

	/** The same playlist with the same tracks in the same list order and the same current track. */
	public boolean matches(Object other) {
		if (other == this) {
			return true;
		}
		if (!(other instanceof Playlist) || !isSamePlaylist((Playlist) other)) {
			return false;
		}
		// Each list is copied under its own playlist's lock, so two locks are never held at once;
		// the comparison as a whole is not atomic.
		List<AudioItem> mine = tracks();
		List<AudioItem> theirs = ((Playlist) other).tracks();
		if (mine.size() != theirs.size() || getCurrentIndex() != ((Playlist) other).getCurrentIndex()) {
			return false;
		}
		for (int i = 0; i < mine.size(); i++) {
			if (!mine.get(i).isSameAs(theirs.get(i))) {
				return false;
			}
		}
		return true;
	}

	/** The same tracks played in the same order. */
	public boolean hasSameOrder(Playlist other) {
		// In SEQUENTIAL mode playOrder() is 0..n-1, so two sequential lists with equal tracks
		// always compare equal here.
		return matches(other) && playOrder().equals(other.playOrder());
	}

	private static String string(JSONObject json, String key) {
		// isNull covers both a missing key and a JSON null, so both read back as Java null rather
		// than as text.
		return json.isNull(key) ? null : json.optString(key);
	}

	synchronized JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		// org.json drops a key put with a null value; string() reads such a field back as null.
		json.put("id", id);
		json.put("title", title);
		json.put("creator", creator);
		json.put("info", info);
		json.put("description", description);
		json.put("imageUrl", imageUrl);
		json.put("folder", folder);
		json.put("storageKey", storageKey);
		// The current index, player state and shuffled order are not written, so a loaded playlist
		// has no current track and a fresh order.
		json.put("loadMode", loadMode.name());
		json.put("shuffleMode", shuffleMode.name());
		json.put("repeatMode", repeatMode.name());
		JSONArray tracks = new JSONArray();
		for (AudioItem item : items) {
			JSONObject track = new JSONObject();
			track.put("url", item.url);
			track.put("title", item.title);
			track.put("description", item.description);
			track.put("artist", item.artist);
			track.put("album", item.album);
			track.put("year", item.year);
			track.put("source", item.source.name());
			tracks.put(track);
		}
		json.put("items", tracks);
		return json;
	}

	static Playlist fromJson(JSONObject json) throws JSONException {
		Playlist playlist = new Playlist();
		playlist.id = string(json, "id");
		playlist.title = string(json, "title");
		playlist.creator = string(json, "creator");
		playlist.info = string(json, "info");
		playlist.description = string(json, "description");
		playlist.imageUrl = string(json, "imageUrl");
		playlist.folder = string(json, "folder");
		playlist.storageKey = string(json, "storageKey");
		// An unknown enum name throws IllegalArgumentException, which load() reports as not a
		// playlist file.
		playlist.loadMode = LoadMode.valueOf(json.getString("loadMode"));
		playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
		playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
		JSONArray tracks = json.getJSONArray("items");
		for (int i = 0; i < tracks.length(); i++) {
			JSONObject track = tracks.getJSONObject(i);
			AudioItem item = new AudioItem(string(track, "url"), string(track, "title"),
					string(track, "description"), AudioItem.Source.valueOf(track.getString("source")));
			item.artist = string(track, "artist");
			item.album = string(track, "album");
			item.year = string(track, "year");
			playlist.add(item);
		}
		// The saved order is not kept, so a shuffled playlist gets a new random order on each
		// load.
		if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
			playlist.shuffle();
		}
		return playlist;
	}

	/**
	 * Reads and writes a playlist as JSON in a file of the app's files folder, with the time it was saved.
	 */
	public static class PlaylistLoader {
		public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		public volatile LoaderState state = LoaderState.PENDING;
		/** When the loaded file was saved (System.currentTimeMillis()). */
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		private synchronized boolean begin() {
			// A loader runs once: a second load() or save() on it returns without doing anything.
			if (state != LoaderState.PENDING) {
				return false;
			}
			state = LoaderState.RUNNING;
			return true;
		}

		private synchronized void end(LoaderState endState) {
			// Only a RUNNING state is replaced, so a state set from outside while running, such as
			// CANCELLED, is kept.
			if (state == LoaderState.RUNNING) {
				state = endState;
			}
		}

		/**
		 * Reads the file; then timestamp holds when it was saved and getPlaylist() the playlist.
		 * @throws java.io.FileNotFoundException when there is no such file
		 */
		public void load(Context context, String filename) throws IOException {
			if (!begin()) {
				return;
			}
			try {
				InputStream in = context.openFileInput(filename);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try {
					byte[] buffer = new byte[8192];
					int count;
					// Reading stops as soon as the state leaves RUNNING; then nothing is parsed
					// and the previous playlist is kept.
					while ((count = in.read(buffer)) != -1 && state == LoaderState.RUNNING) {
						bytes.write(buffer, 0, count);
					}
				} finally {
					in.close();
				}
				if (state == LoaderState.RUNNING) {
					JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
					timestamp = json.getLong("timestamp");
					playlist = fromJson(json.getJSONObject("playlist"));
				}
			} catch (JSONException | IllegalArgumentException e) {
				end(LoaderState.FAILED);
				throw new IOException("Not a playlist file: " + filename, e);
			} catch (IOException e) {
				end(LoaderState.FAILED);
				throw e;
			}
			end(LoaderState.DONE);
		}

		/** The playlist read by load(), or null. */
		public Playlist getPlaylist(Context context) {
			return playlist;
		}

		/** Writes the playlist with the current time. */
		public void save(Context context, String filename) throws IOException {
			if (!begin()) {
				return;
			}
			try {
				JSONObject json = new JSONObject();
				timestamp = System.currentTimeMillis();
				json.put("timestamp", timestamp);
				json.put("playlist", playlist.toJson());
				// MODE_PRIVATE replaces any earlier file of that name.
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(json.toString().getBytes(StandardCharsets.UTF_8));
				} finally {
					out.close();
				}
			} catch (JSONException e) {
				end(LoaderState.FAILED);
				throw new IOException("Cannot write playlist " + filename, e);
			} catch (IOException e) {
				end(LoaderState.FAILED);
				throw e;
			}
			end(LoaderState.DONE);
		}
	}

	/**
	 * Builds a playlist: from a screen's track arrays (withTracks), or by expanding them (expand), which
	 * fetches each podcast feed entry over HTTP and adds the feed's episodes as remote tracks.
	 */
	public static class PlaylistExpander {
		public String playlistId;
		public String title;
		public String creator;
		public String info;
		public String description;
		public String imageUrl;
		public String folder;
		public String storageKey;
		public LoadMode loadMode = LoadMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
		private volatile HttpURLConnection connection;
		private final List<AudioItem> items = new ArrayList<AudioItem>();

		/** A builder for a screen. */
		public PlaylistExpander(Context context) {
		}

		/** An expander of the playlist with the given id and title. */
		public PlaylistExpander(String playlistId, String title) {
			this.playlistId = playlistId;
			this.title = title;
		}

		public boolean isPending() {
			return state == PlaylistLoader.LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.LoaderState.RUNNING;
		}

		public boolean isCancelled() {
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}

		public void cancel() {
			// The state is set before disconnecting, so the failure the disconnect causes in
			// expand() is seen as a cancel and is not printed.
			state = PlaylistLoader.LoaderState.CANCELLED;
			HttpURLConnection current = connection;
			if (current != null) {
				// Disconnecting unblocks a connect or read that is waiting in fetchFeed on another
				// thread.
				current.disconnect();
			}
		}

		private static String at(String[] values, int index) {
			// A missing entry reads as "", so shorter title, description or type arrays do not
			// throw. A missing type makes the track an ASSET.
			return values != null && index < values.length ? values[index] : "";
		}

		private static AudioItem.Source sourceOf(String type) {
			if (TYPE_LIVE.equals(type)) {
				return AudioItem.Source.LIVE;
			}
			// Any other type, including "", is a bundled asset.
			return TYPE_REMOTE.equals(type) ? AudioItem.Source.REMOTE : AudioItem.Source.ASSET;
		}

		/** Adds the tracks of the arrays that need no fetching (bundled files, remote files, streams). */
		public PlaylistExpander withTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources res = context.getResources();
			String[] files = res.getStringArray(filesRes);
			String[] titles = res.getStringArray(titlesRes);
			String[] descriptions = res.getStringArray(descriptionsRes);
			String[] types = res.getStringArray(typesRes);
			for (int i = 0; i < files.length; i++) {
				// Feed entries are skipped here; only expand() fetches them. The state is not
				// touched, so this can be combined with build() directly.
				if (!TYPE_FEED.equals(at(types, i))) {
					items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), sourceOf(at(types, i))));
				}
			}
			return this;
		}

		/** Adds the tracks of the arrays, fetching the episodes of each feed entry (blocks: not on the UI thread). */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			// The check and the move to RUNNING happen under one lock, so only one of two
			// concurrent calls expands.
			synchronized (this) {
				if (state != PlaylistLoader.LoaderState.PENDING) {
					return this;
				}
				state = PlaylistLoader.LoaderState.RUNNING;
			}
			try {
				// The state is checked before each entry, so a cancel stops expanding between
				// entries.
				for (int i = 0; i < files.length && state == PlaylistLoader.LoaderState.RUNNING; i++) {
					if (TYPE_FEED.equals(at(types, i))) {
						fetchFeed(files[i]);
					} else {
						items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), sourceOf(at(types, i))));
					}
				}
				finish(PlaylistLoader.LoaderState.DONE);
			} catch (IOException | XmlPullParserException e) {
				if (!isCancelled()) {
					e.printStackTrace();
				}
				// When cancelled, finish() leaves the state CANCELLED; either way build() then
				// returns null and tracks already added are dropped.
				finish(PlaylistLoader.LoaderState.FAILED);
			}
			return this;
		}

		private synchronized void finish(PlaylistLoader.LoaderState endState) {
			if (state == PlaylistLoader.LoaderState.RUNNING) {
				state = endState;
			}
		}

		private void fetchFeed(String feedUrl) throws IOException, XmlPullParserException {
			URL url = new URL(feedUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// Published so cancel() can disconnect it; cleared in finally, so cancel() never
			// disconnects a finished connection.
			connection = conn;
			try {
				// Each wait is bounded at 15 s (15000 ms), for connecting and for each read.
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(15000);
				// A response other than 200 fails the whole expansion, not just this feed.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + conn.getResponseCode() + " for " + feedUrl);
				}
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(conn.getInputStream(), null);
				readFeed(parser, url);
			} finally {
				connection = null;
				conn.disconnect();
			}
		}

		// RSS: channel/title, then each item's title, description and enclosure url
		private void readFeed(XmlPullParser parser, URL feedUrl) throws IOException, XmlPullParserException {
			String channelTitle = null;
			String itemTitle = null;
			String itemDescription = null;
			String enclosure = null;
			boolean inItem = false;
			for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (state != PlaylistLoader.LoaderState.RUNNING) {
					return;
				}
				if (event == XmlPullParser.START_TAG) {
					String name = parser.getName();
					if ("item".equals(name)) {
						inItem = true;
						// The fields are reset at each item, so a tag missing from one item never
						// carries over from the one before.
						itemTitle = "";
						itemDescription = "";
						enclosure = null;
					} else if ("enclosure".equals(name) && inItem) {
						enclosure = parser.getAttributeValue(null, "url");
					} else if ("title".equals(name)) {
						if (inItem) {
							itemTitle = parser.nextText().trim();
						} else if (channelTitle == null) {
							channelTitle = parser.nextText().trim();
						}
					} else if ("description".equals(name) && inItem) {
						itemDescription = parser.nextText().trim();
					}
				} else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
					inItem = false;
					// An item without an enclosure url has nothing to play and is skipped.
					if (enclosure != null && enclosure.length() > 0) {
						AudioItem item = new AudioItem(new URL(feedUrl, enclosure).toString(), itemTitle,
								itemDescription, AudioItem.Source.REMOTE);
						item.album = channelTitle;
						items.add(item);
					}
				}
			}
		}

		/** The playlist built, or null when expanding failed or was cancelled. */
		public Playlist build() {
			// Each call builds a new playlist from the same items, so build() can be called more
			// than once.
			if (state == PlaylistLoader.LoaderState.FAILED || state == PlaylistLoader.LoaderState.CANCELLED) {
				return null;
			}
			Playlist playlist = new Playlist();
			playlist.id = playlistId;
			playlist.title = title;
			playlist.creator = creator;
			playlist.info = info;
			playlist.description = description;
			playlist.imageUrl = imageUrl;
			playlist.folder = folder;
			playlist.storageKey = storageKey;
			playlist.loadMode = loadMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			for (AudioItem item : items) {
				playlist.add(item);
			}
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			return playlist;
		}
	}
}
