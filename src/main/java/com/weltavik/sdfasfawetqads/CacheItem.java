package com.weltavik.sdfasfawetqads;

/**
 * What the cache holds for one track: whether its file is downloaded and where, its state and the
 * playback progress saved for it.
 */
public class CacheItem {

	/** The state of a track in the cache and in playback; broadcasts carry it by name. */
	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
	}

	private static final CacheItem EMPTY = new CacheItem();

	public boolean downloaded;
	public CacheState state = CacheState.NONE;
	public String path = "";
	public int progress;

	/** The item that stands for a track the cache does not hold. */
	public static CacheItem empty() {
		return EMPTY;
	}
}
