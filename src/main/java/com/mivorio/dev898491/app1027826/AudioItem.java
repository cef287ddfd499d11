package com.mivorio.dev898491.app1027826;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled (asset) file, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

	/** Where the track comes from. */
	public enum Source {
		ASSET, REMOTE, LIVE;

		public boolean isLive() {
			return this == LIVE;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", Source.ASSET);

	/** Asset path (under the playlist's folder) for ASSET, else the remote URL. */
	public String url;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public Source source;

	public AudioItem(String url, String title, String description, Source source) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.source = source;
	}

	/** The item that stands for "no track". */
	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return source == Source.ASSET;
	}

	/** A remote file or a live stream. */
	public boolean isRemote() {
		return source != Source.ASSET;
	}

	/** A remote file that can be downloaded into the cache (not a live stream). */
	public boolean isDownloadable() {
		return source == Source.REMOTE && url != null && url.length() > 0;
	}

	/** Whether the URL is shown and shared along with the title (live streams). */
	public boolean showsUrl() {
		return source == Source.LIVE && url != null && url.length() > 0;
	}

	public boolean isSameAs(AudioItem other) {
		return other != null && source == other.source
				&& (url == null ? other.url == null : url.equals(other.url));
	}

	/** Null-safe: two missing items are the same, a missing and a present one are not. */
	public static boolean areSame(AudioItem a, AudioItem b) {
		return a == null ? b == null : a.isSameAs(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(url);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(source.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			String url = in.readString();
			String title = in.readString();
			String description = in.readString();
			String artist = in.readString();
			String album = in.readString();
			String year = in.readString();
			AudioItem item = new AudioItem(url, title, description, Source.valueOf(in.readString()));
			item.artist = artist;
			item.album = album;
			item.year = year;
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
