package com.weltavik.sdfasfawetqads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Each playlist manager, started as its screen starts it: the screen puts the list skeleton in the
 * manager's static slot, asks it to EXPAND (and save) or LOAD, and reads the broadcasts and status.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

	private static final String P = "com.weltavik.sdfasfawetqads.", X = P + "PlaylistManager.extra.";
	private static final String FILE = "playlist.json";
	private static final long DAY = 86400000L;

	@ParameterizedRobolectricTestRunner.Parameters(name = "Audio{0}")
	public static List<Object[]> managers() {
		List<Object[]> ids = new ArrayList<>();
		for (String id : ("282711 282713 282714 282716 282718 282721 282727 282728 282733 282736 282738 282741 282745"
				+ " 282752 282758 282763 282768 282772 282777 282781 282786 282790 282793 282798 282803 282809 282814"
				+ " 282817 282819 282821 282823 282825 282827 282831 282833 282836 282839 282841 282844 282846 282848"
				+ " 282850 282854 282857 282862 282870 282873 282878 282880 282907").split(" ")) {
			ids.add(new Object[] { id });
		}
		return ids;
	}

	private final String id;
	private final Class<? extends IntentService> type;
	private final Application app = RuntimeEnvironment.getApplication();
	private IntentService service;
	private int seen;

	public PlaylistManagerTest(String id) throws ClassNotFoundException {
		this.id = id;
		type = Class.forName(P + "Audio" + id + "_PlaylistManager").asSubclass(IntentService.class);
	}

	/** Calls the manager's static member of this signature, whatever the manager names it. */
	private Object call(Class<?> result, Class<?>[] parameters, Object... args) throws Exception {
		for (Method m : type.getDeclaredMethods()) {
			if (Modifier.isStatic(m.getModifiers()) && m.getReturnType() == result
					&& Arrays.equals(m.getParameterTypes(), parameters)) {
				m.setAccessible(true);
				return m.invoke(null, args);
			}
		}
		throw new AssertionError("no static " + result.getSimpleName() + " member in " + type.getSimpleName());
	}

	private void setPlaylist(Playlist playlist) throws Exception {
		call(void.class, new Class<?>[] { Playlist.class }, playlist);
	}

	private Playlist playlist() throws Exception {
		return (Playlist) call(Playlist.class, new Class<?>[0]);
	}

	private PlaylistStatus status() throws Exception {
		return (PlaylistStatus) call(PlaylistStatus.class, new Class<?>[] { ContextWrapper.class }, app);
	}

	private int array(String name) {
		return app.getResources().getIdentifier("Audio" + id + "_track_" + name, "array", app.getPackageName());
	}

	/** An intent as the screen builds it; extras are name, value pairs. */
	private Intent intent(String action, Object... extras) {
		Intent intent = new Intent(P + "Audio" + id + ".PlaylistManager.action." + action, null, app, type);
		for (int i = 0; i < extras.length; i += 2) {
			String key = X + extras[i];
			Object value = extras[i + 1];
			if (value instanceof Long) {
				intent.putExtra(key, (Long) value);
			} else if (value instanceof Integer) {
				intent.putExtra(key, (Integer) value);
			} else if (value instanceof Boolean) {
				intent.putExtra(key, (Boolean) value);
			} else {
				intent.putExtra(key, (String) value);
			}
		}
		return intent;
	}

	/** The screen's expandPlaylist: the skeleton goes to the static slot, then EXPAND with the arrays. */
	private Intent expand(String filename, boolean save) throws Exception {
		Playlist.PlaylistExpander skeleton = new Playlist.PlaylistExpander(app);
		skeleton.id = "Audio" + id + "/playlist";
		skeleton.source = Playlist.PlaylistSource.AUTOMATIC;
		skeleton.activityClass = P + "Audio" + id;
		setPlaylist(skeleton.build());
		return intent("EXPAND", "FILES_RES_ID", array("files"), "TITLES_RES_ID", array("titles"),
				"DESCRIPTIONS_RES_ID", array("descriptions"), "TRACK_TYPES_RES_ID", array("types"),
				"FILENAME", filename, "SAVE_AFTER_EXPANDING", save);
	}

	/** Hands the intent to the worker as the system does, on one service instance per test. */
	private void handle(Intent intent) throws Exception {
		if (service == null) {
			service = Robolectric.buildIntentService(type, intent).create().get();
		}
		Method worker = type.getDeclaredMethod("onHandleIntent", Intent.class);
		worker.setAccessible(true);
		worker.invoke(service, intent);
	}

	/** The broadcasts sent since the last call, as "ACTION STATUS" (STATUS only where the extra is set). */
	private List<String> broadcasts() {
		List<Intent> all = shadowOf(app).getBroadcastIntents();
		List<String> names = new ArrayList<>();
		for (Intent b : all.subList(seen, all.size())) {
			String status = b.getStringExtra(X + "STATUS");
			names.add(b.getAction().replace(P + "Audio" + id + ".PlaylistManager.broadcast.", "")
					+ (status != null ? " " + status : ""));
		}
		seen = all.size();
		return names;
	}

	private File file() {
		return new File(app.getFilesDir(), FILE);
	}

	@Test
	public void expandsSavesAndLoadsBack() throws Exception {
		assertEquals(PlaylistStatus.UNKNOWN, status());
		handle(expand(FILE, true));
		assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
		assertEquals(PlaylistStatus.SAVED, status());
		Intent expanded = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals("Audio" + id + "/playlist", expanded.getStringExtra(X + "PLAYLIST_ID"));

		setPlaylist(null);
		handle(intent("LOAD", "FILENAME", FILE, "MAX_AGE_MILLISECS", DAY));
		assertEquals(List.of("PLAYLIST_LOADED"), broadcasts());
		assertEquals(PlaylistStatus.FRESH, status());
		Playlist loaded = playlist();
		assertEquals("Audio" + id + "/playlist", loaded.id);
		assertEquals(3, loaded.size());
		assertEquals("tone.wav", loaded.getItem(0).url);
		assertEquals(AudioItem.TrackType.ASSET, loaded.getItem(0).type);
		assertEquals("Track 2", loaded.getItem(1).title);
		assertEquals(AudioItem.TrackType.URL, loaded.getItem(1).type);
		assertEquals(AudioItem.TrackType.LIVE, loaded.getItem(2).type);
	}

	/** A file older than the maximum age, or stamped in the future, is stale; a maximum of 0 takes any age. */
	@Test
	public void loadsOnlyAFreshFile() throws Exception {
		handle(expand(FILE, true));
		broadcasts();
		assertTrue(file().setLastModified(System.currentTimeMillis() - 2 * DAY));
		handle(intent("LOAD", "FILENAME", FILE, "MAX_AGE_MILLISECS", DAY));
		assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), broadcasts());
		handle(intent("LOAD", "FILENAME", FILE, "MAX_AGE_MILLISECS", 0L));
		assertEquals(List.of("PLAYLIST_LOADED"), broadcasts());
		assertTrue(file().setLastModified(System.currentTimeMillis() + DAY));
		handle(intent("LOAD", "FILENAME", FILE, "MAX_AGE_MILLISECS", DAY));
		assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), broadcasts());
	}

	/** A missing or broken file is not loaded and says why; no filename is an error at once. */
	@Test
	public void answersAMissingBrokenOrUnnamedFile() throws Exception {
		handle(intent("LOAD", "FILENAME", FILE, "MAX_AGE_MILLISECS", DAY));
		assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), broadcasts());
		try (FileOutputStream out = new FileOutputStream(file())) {
			out.write("{\"tracks\": [".getBytes("UTF-8"));
		}
		handle(intent("LOAD", "FILENAME", FILE, "MAX_AGE_MILLISECS", DAY));
		assertEquals(List.of("PLAYLIST_NOT_LOADED ERROR_LOADING"), broadcasts());
		handle(intent("LOAD", "FILENAME", "", "MAX_AGE_MILLISECS", DAY));
		assertEquals(List.of("ERROR ERROR_LOADING"), broadcasts());
		assertEquals(PlaylistStatus.ERROR_LOADING, status());
	}

	/** Nothing to expand or save, or nowhere to save it, ends in an error broadcast. */
	@Test
	public void reportsExpandAndSaveErrors() throws Exception {
		setPlaylist(null);
		handle(intent("EXPAND", "FILENAME", FILE, "SAVE_AFTER_EXPANDING", true));
		assertEquals(List.of("ERROR ERROR_EXPANDING"), broadcasts());
		handle(intent("SAVE", "FILENAME", FILE));
		assertEquals(List.of("ERROR ERROR_SAVING"), broadcasts());
		handle(expand(FILE, false));
		assertEquals(List.of("PLAYLIST_EXPANDED"), broadcasts());
		assertTrue(!file().exists());
		handle(intent("SAVE", "FILENAME", ""));
		assertEquals(List.of("ERROR ERROR_SAVING"), broadcasts());
		handle(intent("SAVE", "FILENAME", FILE));
		assertEquals(List.of("PLAYLIST_SAVED"), broadcasts());
		assertEquals(PlaylistStatus.SAVED, status());
	}

	/**
	 * CANCEL reaches a started service through onStartCommand, ahead of its queue: the LOAD it
	 * handles next ends as cancelled, an EXPAND as cancelled, while a SAVE still writes.
	 */
	@Test
	public void honoursCancel() throws Exception {
		handle(expand(FILE, true));
		broadcasts();
		service = Robolectric.buildIntentService(type).create().get();
		service.onStartCommand(intent("CANCEL"), 0, 1);
		handle(intent("LOAD", "FILENAME", FILE, "MAX_AGE_MILLISECS", DAY));
		assertEquals(List.of("ERROR CANCELLED_LOADING"), broadcasts());
		handle(expand(FILE, true));
		assertEquals(List.of("ERROR CANCELLED_EXPANDING"), broadcasts());
		handle(intent("SAVE", "FILENAME", FILE));
		assertEquals(List.of("PLAYLIST_SAVED"), broadcasts());
	}
}
