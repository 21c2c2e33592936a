package com.weltavik.sdfasfawetqads;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file (EXTRA_FILENAME) from the app's files directory on its worker thread and
 * broadcasts LOADED with the file name and the cache (EXTRA_AUDIO_CACHE), or ERROR with the file
 * name. A file not written yet loads as an empty cache.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		final Intent broadcastIntent = new Intent("com.weltavik.sdfasfawetqads.AudioCacheLoader.broadcast.ERROR");
		try {
			broadcastIntent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE,
					getFileStreamPath(fileName).exists() ? AudioCacheMap.fromJson(read(fileName)) : new AudioCacheMap());
			broadcastIntent.setAction("com.weltavik.sdfasfawetqads.AudioCacheLoader.broadcast.LOADED");
		} catch (IOException | JSONException e) {
			// the ERROR broadcast carries the file name only
		}
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
		sendBroadcast(broadcastIntent);
	}

	private String read(String fileName) throws IOException {
		try (InputStream in = openFileInput(fileName)) {
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			final byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1;) {
				bytes.write(buffer, 0, n);
			}
			return bytes.toString("UTF-8");
		}
	}
}
