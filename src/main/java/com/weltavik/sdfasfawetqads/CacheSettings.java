package com.weltavik.sdfasfawetqads;

/**
 * The audio cache's settings, fixed in this app. The screens read them under several names.
 */
public final class CacheSettings {

	private CacheSettings() {
	}

	/** A track stays marked downloaded only while this is on and its file is there. */
	public static boolean isCacheEnabled() {
		return true;
	}

	/** Queued downloads start again when a screen refreshes its cache marks. */
	public static boolean isAutoDownloadEnabled() {
		return true;
	}

	// Other names the screens read the same settings by.

	public static boolean isCleanupEnabled() {
		return isCacheEnabled();
	}

	public static boolean isCachingEnabled() {
		return isCacheEnabled();
	}

	public static boolean shouldDeleteUnused() {
		return isCacheEnabled();
	}

	public static boolean isKeepCached() {
		return isCacheEnabled();
	}

	public static boolean isQueueEnabled() {
		return isAutoDownloadEnabled();
	}

	public static boolean isAutoDownload() {
		return isAutoDownloadEnabled();
	}

	public static boolean shouldResumeQueued() {
		return isAutoDownloadEnabled();
	}
}
