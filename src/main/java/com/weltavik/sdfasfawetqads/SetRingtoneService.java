/*
 * Handles each request on the IntentService worker thread. onHandleIntent takes the label, folder
 * and MediaStore flags from the requested type and refuses live streams and unmounted storage. It
 * then copies the track's bytes from open into a new MediaStore entry and makes that entry the
 * default for the type. Every failure ends in one ERROR broadcast through fail, and success ends
 * in one RINGTONE_SET broadcast.
 */
package com.weltavik.sdfasfawetqads;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm: copies it (an asset, a file or a
 * download) into the matching public folder of external storage, adds it to MediaStore and makes
 * it the default of its kind. Broadcasts RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {

	public static final String EXTRA_AUDIO_ITEM = "com.weltavik.sdfasfawetqads.SetRingtoneService.AUDIO_ITEM";
	public static final String EXTRA_AUDIO_FOLDER = "com.weltavik.sdfasfawetqads.SetRingtoneService.AUDIO_FOLDER";
	public static final String EXTRA_RINGTONE_TYPE = "com.weltavik.sdfasfawetqads.SetRingtoneService.RINGTONE_TYPE";
	public static final String EXTRA_ERROR_MESSAGE = "com.weltavik.sdfasfawetqads.extra.ERROR_MESSAGE";
	public static final String BROADCAST_RINGTONE_SET = "com.weltavik.sdfasfawetqads.SetRingtoneService.RINGTONE_SET";
	public static final String BROADCAST_ERROR = "com.weltavik.sdfasfawetqads.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type falls back to TYPE_RINGTONE. Any value other than notification or alarm
		// is also labelled and filed as a ringtone, though IS_RINGTONE is true only for
		// TYPE_RINGTONE itself.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		String label = getString(type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound
				: type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound : R.string.ringtone);
		if (item.type.isLive()) {
			fail(getString(R.string.unable_to_set_live_stream, label));
			return;
		}
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			fail(getString(R.string.unable_to_set_no_external_storage, label));
			return;
		}
		String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		// The stored file is named after the last path segment of the url, so a url ending in
		// /tones/bell.mp3 gives bell.mp3. That name also becomes the title when the item has none.
		String name = Uri.parse(item.url).getLastPathSegment();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		// On API 29 and later the location is given as a display name plus relative path. Before
		// that, DATA holds the absolute path, so the public folder is created first.
		if (Build.VERSION.SDK_INT >= 29) {
			// MediaStore makes the file in the folder itself.
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
		} else {
			File publicFolder = Environment.getExternalStoragePublicDirectory(directory);
			publicFolder.mkdirs();
			values.put(MediaStore.MediaColumns.DATA, new File(publicFolder, name).getAbsolutePath());
		}
		try (InputStream in = open(item, folder)) {
			// The source is opened before the insert, so a source that cannot be read fails before
			// any MediaStore entry exists.
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if (uri == null) {
				throw new IOException("MediaStore refused " + name);
			}
			try (OutputStream out = getContentResolver().openOutputStream(uri)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
				}
			} catch (IOException | SecurityException e) {
				// A copy that fails partway removes the new entry before rethrowing, so no
				// half-written sound stays registered.
				getContentResolver().delete(uri, null, null);
				throw e;
			}
			// The default changes only after the whole copy has been written and closed.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		} catch (IOException | SecurityException e) {
			// Failures while reading, inserting, writing or setting the default all end here with
			// one message that names only the kind of sound.
			fail(getString(R.string.unable_to_set_ringtone, label));
			return;
		}
		sendBroadcast(new Intent(BROADCAST_RINGTONE_SET).addCategory(Intent.CATEGORY_DEFAULT));
	}

	/** An asset is read from its playlist's folder, a file from its path, anything else from its URL. */
	private InputStream open(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			return getAssets().open(item.assetPath(folder));
		}
		if (item.type == AudioItem.TrackType.FILE) {
			return new FileInputStream(item.url);
		}
		// A URL track is streamed straight into the MediaStore entry, with no temporary local
		// copy.
		return new URL(item.url).openStream();
	}

	private void fail(String message) {
		// Receivers read the message from EXTRA_ERROR_MESSAGE, and the default category lets an
		// intent filter that only lists the action still match.
		sendBroadcast(new Intent(BROADCAST_ERROR).addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_ERROR_MESSAGE, message));
	}
}
