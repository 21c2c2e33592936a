package com.weltavik.sdfasfawetqads;

/**
 * A live stream's status as its Shoutcast server tells it in 7.html. empty() is the one instance
 * that stands for no status; callers compare with it by identity.
 */
final class TrackInfo2 {

	private static final TrackInfo2 EMPTY = new TrackInfo2(0, 0, 0, 0, 0, 0, "");

	final int currentListeners;
	/** Not 0 while the server has a source. */
	final int online;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	/** In kbit/s. */
	final int bitrate;
	private final String songTitle;

	/** The values in the order of the 7.html line. */
	TrackInfo2(int currentListeners, int online, int peakListeners, int maxListeners, int uniqueListeners,
			int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.online = online;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	static TrackInfo2 empty() {
		return EMPTY;
	}

	static TrackInfo2 getEmpty() {
		return empty();
	}

	static TrackInfo2 unknown() {
		return empty();
	}

	/** The song the stream plays now; "" when the server names none. */
	String getDescription() {
		return songTitle;
	}

	String getSongTitle() {
		return getDescription();
	}

	String getTitle() {
		return getDescription();
	}

	String getCurrentSong() {
		return getDescription();
	}

	String getStreamTitle() {
		return getDescription();
	}

	String streamTitle() {
		return getDescription();
	}

	String getStreamName() {
		return getDescription();
	}

	String getNowPlaying() {
		return getDescription();
	}

	String getRemoteTitle() {
		return getDescription();
	}

	String streamName() {
		return getDescription();
	}
}
