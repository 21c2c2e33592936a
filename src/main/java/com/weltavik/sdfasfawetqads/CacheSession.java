package com.weltavik.sdfasfawetqads;

import com.weltavik.sdfasfawetqads.CacheItem.CacheState;

/**
 * A cache of tracks, each named by its url. A setter adds the item when the cache lacks it; a
 * getter of an item the cache lacks returns a neutral value.
 */
public interface CacheSession {

	/** Told of every status set on an item. */
	interface CacheListener {
		void onStatusChanged(String itemName, CacheState state);
	}

	void setListener(CacheListener listener);

	void setProgress(String itemName, int progress);

	void setItemState(String itemName, int progress, CacheState status);

	void setStatus(String itemName, CacheState status);

	void setPath(String itemName, String path);

	void setDownloaded(String itemName, boolean downloaded);

	boolean hasItem(String itemName);

	boolean isDownloaded(String itemName);

	CacheState getStatus(String itemName);

	String getPath(String itemName);

	/** The directory the downloaded files go to. */
	String getCacheDirectory();

	CacheItem getCacheItem(String itemName);

	/** A path beside fileName's cached file, for work in progress. */
	String getTempPath(String fileName);

	/** The path in the cache directory for the file downloaded from fileName. */
	String createPath(String fileName);
}
