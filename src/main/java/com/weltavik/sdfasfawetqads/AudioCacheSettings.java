package com.weltavik.sdfasfawetqads;

import android.os.Environment;

/**
 * Where the audio cache can keep its files.
 */
public final class AudioCacheSettings {

	private AudioCacheSettings() {
	}

	/** Downloaded tracks go to external storage, so it must be mounted for writing. */
	public static boolean isExternalStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
