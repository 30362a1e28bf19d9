package com.lorvonix.martin;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset file, a downloadable file URL or a live stream URL.
 */
public class AudioItem implements Parcelable {

	public enum StreamType {
		ASSET, FILE, LIVE;

		public boolean isLive() {
			return this == LIVE;
		}

		/**
		 * Reads a track type of the resource arrays: "asset", "file" or "live".
		 */
		public static StreamType parse(String type) {
			return valueOf(type.trim().toUpperCase(java.util.Locale.US));
		}
	}

	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public StreamType streamType;

	public AudioItem(String uri, String title, String description, StreamType streamType) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.streamType = streamType;
	}

	public boolean isAsset() {
		return streamType == StreamType.ASSET;
	}

	public boolean isCacheable() {
		return streamType == StreamType.FILE;
	}

	/**
	 * A URL means something to whoever gets it shared; an asset name does not.
	 */
	public boolean showUri() {
		return streamType != StreamType.ASSET;
	}

	public static AudioItem empty() {
		return new AudioItem("", "", "", StreamType.ASSET);
	}

	public static boolean areEqual(AudioItem a, AudioItem b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * Trims the uri and drops a trailing slash, so equal addresses compare equal.
	 */
	public static String normalizeUri(String uri) {
		String result = uri.trim();
		if (result.endsWith("/")) result = result.substring(0, result.length() - 1);
		return result;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) return true;
		if (!(other instanceof AudioItem)) return false;
		AudioItem item = (AudioItem)other;
		return ObjectUtils.isEqual(uri, item.uri) && ObjectUtils.isEqual(title, item.title)
				&& ObjectUtils.isEqual(description, item.description) && streamType == item.streamType;
	}

	@Override
	public int hashCode() {
		return uri != null ? uri.hashCode() : 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(streamType.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.streamType = StreamType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
