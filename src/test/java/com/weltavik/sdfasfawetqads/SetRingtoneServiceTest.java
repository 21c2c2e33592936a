/*
 * Checks under Robolectric that SetRingtoneService, given an audio item, an optional folder and a
 * RingtoneManager type, stores the sound through MediaStore in the standard folder for that type,
 * makes it the default of that kind and answers with a broadcast. The helper set runs one intent
 * to completion on the test thread and returns the last broadcast sent. stored follows the kind's
 * default URI back to its MediaStore row and its bytes. Remote tracks come from a JDK HttpServer
 * on a loopback port, stopped in finally so a failed assertion leaves no listener running.
 */
package com.weltavik.sdfasfawetqads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void mountStorage() {
		// Every test starts with mounted storage. The last case of refusesWhatItCannotSet removes
		// it to get the "no external storage" error.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Starts the service as Audio282714.setAsRingtone does and returns the broadcast it answers with. */
	private Intent set(AudioItem item, String folder, int type) {
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra("com.weltavik.sdfasfawetqads.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.weltavik.sdfasfawetqads.SetRingtoneService.AUDIO_FOLDER", folder);
		intent.putExtra("com.weltavik.sdfasfawetqads.SetRingtoneService.RINGTONE_TYPE", type);
		// handleIntent runs the service's work synchronously, so its broadcast is already recorded
		// when the next line reads the list.
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The last broadcast is taken because earlier calls in the same test, three in
		// refusesWhatItCannotSet, leave their answers in the list too.
		Intent answer = sent.get(sent.size() - 1);
		// Every answer, whether success or error, is expected to carry the default category.
		assertEquals(Intent.CATEGORY_DEFAULT, answer.getCategories().iterator().next());
		return answer;
	}

	/** The bytes of the default sound of a kind, after checking that MediaStore keeps it in the folder. */
	private byte[] stored(int type, String folder) throws Exception {
		// The kind's default must point at the new MediaStore entry. Its RELATIVE_PATH shows the
		// folder it went to, for example Ringtones for TYPE_RINGTONE.
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
		try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
			cursor.moveToFirst();
			assertTrue(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)).startsWith(folder));
		}
		// Reading through the content resolver checks the bytes that were written, not only the
		// row.
		return read(app.getContentResolver().openInputStream(uri));
	}

	/**
	 * Closes the stream even when reading throws. It serves both asset and content streams.
	 */
	private static byte[] read(InputStream in) throws Exception {
		try (InputStream stream = in) {
			return stream.readAllBytes();
		}
	}

	@Test
	public void setsAnAssetAsEachKindInItsFolder() throws Exception {
		byte[] tone = read(app.getAssets().open("tone.wav"));
		// types and folders pair by index: ringtone with Ringtones, notification with
		// Notifications, alarm with Alarms.
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		String[] folders = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
		for (int i = 0; i < types.length; i++) {
			// The folder extra is null, so only the type decides where the file goes.
			Intent answer = set(new AudioItem("tone.wav", "Tone", "", AudioItem.TrackType.ASSET), null, types[i]);
			assertEquals("com.weltavik.sdfasfawetqads.SetRingtoneService.RINGTONE_SET", answer.getAction());
			assertArrayEquals(tone, stored(types[i], folders[i]));
		}
	}

	@Test
	public void downloadsARemoteTrack() throws Exception {
		byte[] body = "remote tone".getBytes();
		// Port 0 lets the system choose a free port, which getAddress returns when the URL is
		// built.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/song.mp3", exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
			// Although the folder extra is "audio", the expected folder is Alarms, so the alarm
			// type decides the destination.
			Intent answer = set(new AudioItem(url, "Song", "", AudioItem.TrackType.URL), "audio",
					RingtoneManager.TYPE_ALARM);
			assertEquals("com.weltavik.sdfasfawetqads.SetRingtoneService.RINGTONE_SET", answer.getAction());
			assertArrayEquals(body, stored(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void keepsNoEntryOfADownloadThatBreaksOff() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/song.mp3", exchange -> {
			// A declared length of 0 means a chunked body of unknown size. The handler writes six
			// bytes and then throws, which cuts the transfer off partway through.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write("remote".getBytes());
			exchange.getResponseBody().flush();
			throw new IllegalStateException("connection lost");
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
			Intent answer = set(new AudioItem(url, "Song", "", AudioItem.TrackType.URL), "audio",
					RingtoneManager.TYPE_ALARM);
			assertEquals("Unable to set the alarm sound.",
					answer.getStringExtra("com.weltavik.sdfasfawetqads.extra.ERROR_MESSAGE"));
			try (Cursor cursor = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
					null, null, null)) {
				// The MediaStore audio table must hold no entry at all, not even a partial file
				// from the broken download.
				assertEquals(0, cursor.getCount());
			}
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void refusesWhatItCannotSet() {
		// The refusal message names the chosen kind, here "notification sound".
		Intent answer = set(new AudioItem("http://127.0.0.1/live", "Live", "", AudioItem.TrackType.LIVE), null,
				RingtoneManager.TYPE_NOTIFICATION);
		assertEquals("com.weltavik.sdfasfawetqads.SetRingtoneService.ERROR", answer.getAction());
		assertEquals("A live stream cannot be set as the notification sound.",
				answer.getStringExtra("com.weltavik.sdfasfawetqads.extra.ERROR_MESSAGE"));

		// An asset name that is not among the assets gives the generic failure message for
		// ringtones.
		answer = set(new AudioItem("missing.wav", "Missing", "", AudioItem.TrackType.ASSET), null,
				RingtoneManager.TYPE_RINGTONE);
		assertEquals("Unable to set the ringtone.", answer.getStringExtra("com.weltavik.sdfasfawetqads.extra.ERROR_MESSAGE"));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		answer = set(new AudioItem("tone.wav", "Tone", "", AudioItem.TrackType.ASSET), null, RingtoneManager.TYPE_ALARM);
		assertEquals("Unable to set the alarm sound: no external storage.",
				answer.getStringExtra("com.weltavik.sdfasfawetqads.extra.ERROR_MESSAGE"));
	}
}
