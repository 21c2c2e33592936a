package com.weltavik.sdfasfawetqads;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The url of an asset track is relative to its playlist's folder.
 */
public class AudioItem implements Parcelable {

	/** Where a track comes from; the names are the values of the track-types resource arrays. */
	public enum TrackType {
		ASSET, FILE, URL, LIVE;

		/** A live stream: it has no end and no tags, only its server's status. */
		public boolean isLive() {
			return this == LIVE;
		}

		/** Reads a track-types array value, ignoring case; anything else is a remote file. */
		public static TrackType parse(String value) {
			for (TrackType type : values()) {
				if (type.name().equalsIgnoreCase(value == null ? "" : value.trim())) {
					return type;
				}
			}
			return URL;
		}

		// Other names the screens call the members above by.
		public boolean isLiveStream() { return isLive(); }
		public boolean isStream() { return isLive(); }
		public boolean isShoutcast() { return isLive(); }
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.URL);

	public final String url;
	public final String title;
	public final String description;
	public final String artist;
	public final String album;
	public final String year;
	public final TrackType type;

	public AudioItem(String url, String title, String description, TrackType type) {
		this(url, title, description, null, null, null, type);
	}

	public AudioItem(String url, String title, String description, String artist, String album, String year,
			TrackType type) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.artist = artist;
		this.album = album;
		this.year = year;
		this.type = type;
	}

	/** The item that stands for no track; callers compare with it. */
	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/** An asset's path in the assets: under its playlist's folder when there is one. */
	public String assetPath(String folder) {
		return folder != null && folder.length() > 0 ? folder + "/" + url : url;
	}

	/** Only a remote file can be downloaded into the cache. */
	public boolean isCacheable() {
		return type == TrackType.URL && hasWebUrl();
	}

	public boolean hasWebUrl() {
		return url != null && (url.startsWith("http://") || url.startsWith("https://"));
	}

	public boolean isSameTrack(AudioItem other) {
		return areSame(this, other);
	}

	/** Two items are the same track when their urls and titles match; null matches only null. */
	public static boolean areSame(AudioItem a, AudioItem b) {
		if (a == null || b == null) {
			return a == b;
		}
		return equal(a.url, b.url) && equal(a.title, b.title);
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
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
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
					in.readString(), TrackType.valueOf(in.readString()));
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};

	// Other names the screens call the members above by.
	public boolean isShoutcast() { return hasWebUrl(); }
	public boolean isSameAs(AudioItem other) { return isSameTrack(other); }
	public boolean hasDisplayPath() { return hasWebUrl(); }
	public boolean isDownloadable() { return isCacheable(); }
	public static AudioItem placeholder() { return empty(); }
	public static boolean areSameTrack(AudioItem a, AudioItem b) { return areSame(a, b); }
	public static boolean sameTrack(AudioItem a, AudioItem b) { return areSame(a, b); }
	public boolean hasUrl() { return hasWebUrl(); }
	public boolean showUri() { return hasWebUrl(); }
	public boolean isUrl() { return hasWebUrl(); }
	public boolean matches(AudioItem other) { return isSameTrack(other); }
	public static boolean isSameTrack(AudioItem a, AudioItem b) { return areSame(a, b); }
	public boolean hasShareableUri() { return hasWebUrl(); }
	public static AudioItem emptyItem() { return empty(); }
	public boolean showsLocation() { return hasWebUrl(); }
	public static AudioItem none() { return empty(); }
	public boolean hasRemoteUrl() { return hasWebUrl(); }
	public boolean isAssetFile() { return isAsset(); }
	public boolean isRemote() { return hasWebUrl(); }
	public boolean isStreamable() { return isCacheable(); }
	public boolean isSameItem(AudioItem other) { return isSameTrack(other); }
	public boolean isLink() { return hasWebUrl(); }
	public boolean hasUri() { return hasWebUrl(); }
	public boolean isOnline() { return hasWebUrl(); }
	public boolean showUrl() { return hasWebUrl(); }
	public boolean canDownload() { return isCacheable(); }
	public boolean showsUri() { return hasWebUrl(); }
	public boolean isUrlShown() { return hasWebUrl(); }
	public boolean showsPath() { return hasWebUrl(); }
	public boolean showsUrl() { return hasWebUrl(); }
	public boolean isStream() { return hasWebUrl(); }
	public boolean hasSharableLink() { return hasWebUrl(); }
	public boolean isStreamUrl() { return hasWebUrl(); }
	public boolean shouldShareUrl() { return hasWebUrl(); }
}
