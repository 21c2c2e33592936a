package com.weltavik.sdfasfawetqads;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache (EXTRA_AUDIO_CACHE) to its file (EXTRA_FILENAME) in the app's files directory
 * on its worker thread, and broadcasts SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		final AudioCacheMap cache = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
		String action = "com.weltavik.sdfasfawetqads.AudioCacheSaver.broadcast.SAVED";
		try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
			out.write(cache.toJson().getBytes("UTF-8"));
		} catch (IOException | JSONException e) {
			action = "com.weltavik.sdfasfawetqads.AudioCacheSaver.broadcast.ERROR";
		}
		final Intent broadcastIntent = new Intent(action);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
		sendBroadcast(broadcastIntent);
	}
}
