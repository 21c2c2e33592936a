/*
 * Keeps each item's download state in memory, keyed by item name. Setters create an entry on first
 * use through item(); getters never create one and fall back to CacheItem.empty() for an unknown
 * or null name. Status changes go to the one listener, and the whole map moves as JSON text both
 * in the cache file and in a Parcel. Cache files live under "cache" in the app's external music
 * directory, named from their url.
 */
package com.weltavik.sdfasfawetqads;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.weltavik.sdfasfawetqads.CacheItem.CacheState;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache AudioCacheService holds in memory. It travels to AudioCacheSaver and back from
 * AudioCacheLoader as a Parcelable; the cache file holds it as JSON, one object per item.
 */
public class AudioCacheMap implements CacheSession, Parcelable {

	/** The map that stands for no cache. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * ConcurrentHashMap rejects null keys, so every setter needs a non-null item name; only
	 * hasItem and the getters check for null.
	 */
	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
	/**
	 * Not part of the JSON, so a map rebuilt from a parcel or file has no listener until
	 * setListener is called again.
	 */
	private CacheListener listener;

	/**
	 * Creates and stores an entry on a missed lookup, so a setter on a new name adds it to the map
	 * and to the saved JSON.
	 */
	private CacheItem item(String itemName) {
		CacheItem item = items.get(itemName);
		if (item == null) {
			item = new CacheItem();
			items.put(itemName, item);
		}
		return item;
	}

	@Override
	public void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public void setProgress(String itemName, int progress) {
		item(itemName).progress = progress;
	}

	@Override
	public void setItemState(String itemName, int progress, CacheState status) {
		// Progress is stored before the status so a listener called from setStatus already sees
		// the new progress.
		setProgress(itemName, progress);
		setStatus(itemName, status);
	}

	@Override
	public void setStatus(String itemName, CacheState status) {
		item(itemName).state = status;
		if (listener != null) {
			listener.onStatusChanged(itemName, status);
		}
	}

	@Override
	public void setPath(String itemName, String path) {
		item(itemName).path = path;
	}

	@Override
	public void setDownloaded(String itemName, boolean downloaded) {
		item(itemName).downloaded = downloaded;
	}

	@Override
	public boolean hasItem(String itemName) {
		return itemName != null && items.containsKey(itemName);
	}

	@Override
	public boolean isDownloaded(String itemName) {
		return getCacheItem(itemName).downloaded;
	}

	@Override
	public CacheState getStatus(String itemName) {
		return getCacheItem(itemName).state;
	}

	@Override
	public String getPath(String itemName) {
		return getCacheItem(itemName).path;
	}

	/** The app's own directory on external storage, which needs no permission from API 19 on. */
	@Override
	public String getCacheDirectory() {
		return new File(AndromoApplication.getAppContext().getExternalFilesDir(Environment.DIRECTORY_MUSIC), "cache")
				.getPath();
	}

	@Override
	public CacheItem getCacheItem(String itemName) {
		CacheItem item = itemName != null ? items.get(itemName) : null;
		// Reading an unknown name leaves the map unchanged, unlike the setters.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public String getTempPath(String fileName) {
		return createPath(fileName) + ".tmp";
	}

	/** A url gives the same file name each time: a name-based UUID of it. */
	@Override
	public String createPath(String fileName) {
		// The same fileName always gives the same UUID, so a file downloaded earlier is found
		// again at the same path.
		return new File(getCacheDirectory(), UUID.nameUUIDFromBytes(fileName.getBytes()).toString()).getPath();
	}

	/** The cache file's text: an object per item, named by the item. */
	String toJson() throws JSONException {
		JSONObject json = new JSONObject();
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			json.put(entry.getKey(), new JSONObject().put("downloaded", item.downloaded)
					.put("state", item.state.name()).put("path", item.path).put("progress", item.progress));
		}
		return json.toString();
	}

	static AudioCacheMap fromJson(String text) throws JSONException {
		AudioCacheMap map = new AudioCacheMap();
		JSONObject json = new JSONObject(text);
		for (Iterator<String> names = json.keys(); names.hasNext();) {
			String name = names.next();
			JSONObject o = json.getJSONObject(name);
			CacheItem item = map.item(name);
			item.downloaded = o.getBoolean("downloaded");
			// A state name that is not a CacheState member throws IllegalArgumentException instead
			// of JSONException.
			item.state = CacheState.valueOf(o.getString("state"));
			item.path = o.getString("path");
			item.progress = o.getInt("progress");
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		try {
			// Parcelable methods cannot throw checked exceptions, so a JSON failure is rethrown as
			// IllegalStateException; the creator below does the same when reading.
			out.writeString(toJson());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			try {
				return fromJson(in.readString());
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
