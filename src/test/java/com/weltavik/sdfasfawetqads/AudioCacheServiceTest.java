/*
 * Tests AudioCacheService against a loopback HTTP server that answers every path with five bytes.
 * Responses are typed audio/mpeg, or text/html for .html paths, with status 404 for paths under
 * /missing. The tests call onHandleIntent of FileDownloader, AudioCacheSaver and AudioCacheLoader
 * themselves, inside runStartedServices, idling the main looper between calls so that broadcasts
 * and posted work are delivered. Each test binds the service as a screen does, selects a cache
 * file, drives it, and checks its getters, the files on disk and the newest broadcast of each
 * action. The last test covers the Parcel round trip of AudioCacheMap on its own.
 */
package com.weltavik.sdfasfawetqads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;
import com.weltavik.sdfasfawetqads.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * Prefix of the action and extra names as the screens write them out.
	 */
	private static final String P = "com.weltavik.sdfasfawetqads.";
	/**
	 * Body served for every request; downloaded files are compared byte for byte with it.
	 */
	private static final byte[] TRACK = {1, 2, 3, 4, 5};

	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;
	private String base;
	private ServiceController<AudioCacheService> controller;

	@Before
	public void setUp() throws Exception {
		// Downloads and deletes need mounted external storage; one test switches it to removed to
		// show both refused.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// AsyncTasks run inline on the calling thread, so their work has finished when the call
		// that started them returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Port 0 lets the system choose a free port; base then picks up the actual one.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			final String path = exchange.getRequestURI().getPath();
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
			// Every status, 404 included, carries the same five-byte body.
			exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, TRACK.length);
			exchange.getResponseBody().write(TRACK);
			exchange.close();
		});
		server.start();
		base = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/** Binds the service as Audio282714 binds it: its connection selects the screen's cache file. */
	private AudioCacheService bind(final String cacheFile) {
		// The binder from onBind is registered with the shadow so that bindService below hands it
		// to the connection.
		controller = Robolectric.buildService(AudioCacheService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
				controller.get().onBind(null));
		// A one-element array, because the anonymous connection can only capture effectively final
		// locals.
		final AudioCacheService[] bound = new AudioCacheService[1];
		app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				ServiceBinder binder = (ServiceBinder) service;
				bound[0] = (AudioCacheService) binder.serviceRef.get();
				// The cache file is selected inside onServiceConnected, as a screen does; the
				// loading it starts only runs once runStartedServices does the system's part.
				bound[0].selectCache(cacheFile);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		// The connection callback is delivered on the main looper, so without this step bound[0]
		// would still be null.
		runStartedServices();
		return bound[0];
	}

	/** Does the system's part: runs each service started so far and delivers what they broadcast. */
	private void runStartedServices() {
		// Idles first so that work posted before the loop has queued any services it starts.
		shadowOf(Looper.getMainLooper()).idle();
		// Handles one queued intent per pass, then idles, so services started by a handled
		// service, such as a save followed by a load, join the queue and are handled in the same
		// loop; intents for other components are dropped.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
			final String name = i.getComponent().getClassName();
			if (name.equals(FileDownloader.class.getName())) {
				// onHandleIntent is called directly on this thread rather than on the
				// IntentService's worker.
				Robolectric.buildIntentService(FileDownloader.class, i).get().onHandleIntent(i);
			} else if (name.equals(AudioCacheSaver.class.getName())) {
				Robolectric.buildIntentService(AudioCacheSaver.class, i).get().onHandleIntent(i);
			} else if (name.equals(AudioCacheLoader.class.getName())) {
				Robolectric.buildIntentService(AudioCacheLoader.class, i).get().onHandleIntent(i);
			}
		}
	}

	/**
	 * Scans from the newest broadcast backwards; null when the action was never sent, which two
	 * tests assert.
	 */
	private Intent lastBroadcast(String action) {
		final List<Intent> sent = shadowOf(app).getBroadcastIntents();
		for (int i = sent.size() - 1; i >= 0; i--) {
			if (action.equals(sent.get(i).getAction())) {
				return sent.get(i);
			}
		}
		return null;
	}

	private AudioCacheService download(String url, boolean autoplay) {
		// Every download binds a fresh service on the Audio282714 cache file.
		final AudioCacheService service = bind("Audio282714_cache.dat");
		// The second argument is false here; the third is the autoplay flag that the DOWNLOADED
		// broadcast must carry.
		assertTrue(service.startDownload(url, false, autoplay));
		runStartedServices();
		return service;
	}

	@Test
	public void downloadsATrackIntoTheCache() throws Exception {
		final AudioCacheService service = download(base + "track.mp3", true);
		final String path = service.getPath(base + "track.mp3");
		assertTrue(path.startsWith(service.getCacheDirectory()));
		assertArrayEquals(TRACK, Files.readAllBytes(new File(path).toPath()));
		assertTrue(service.isDownloaded(base + "track.mp3"));
		assertEquals(CacheState.DOWNLOADED, service.getStatus(base + "track.mp3"));
		final Intent done = lastBroadcast(AudioCacheService.BROADCAST_ACTION_DOWNLOADED);
		assertEquals(path, done.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		assertTrue(done.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
	}

	@Test
	public void savesTheCacheFileAndLoadsItBackInANewService() {
		final AudioCacheService service = bind("Audio282714_cache.dat");
		service.setDownloaded("a", true);
		service.setPath("a", "/x/a");
		service.setItemState("a", 42, CacheState.PAUSED);
		// Destroying the service starts the save, which runStartedServices runs, leaving the cache
		// file in the app's files directory.
		controller.destroy();
		runStartedServices();
		assertTrue(app.getFileStreamPath("Audio282714_cache.dat").exists());

		// A newly bound service loads the same file and must get back all four fields of item a.
		final CacheItem item = bind("Audio282714_cache.dat").getCacheItem("a");
		assertTrue(item.downloaded);
		assertEquals("/x/a", item.path);
		assertEquals(42, item.progress);
		assertEquals(CacheState.PAUSED, item.state);
	}

	@Test
	public void selectingAnotherCacheSavesTheCurrentOneThenLoadsTheOther() {
		final AudioCacheService service = bind("Audio282714_cache.dat");
		service.setDownloaded("a", true);
		service.selectCache("Audio282716_cache.dat");
		runStartedServices();
		// Item a was in the first file only, so the switch replaced the loaded cache.
		assertFalse(service.hasItem("a"));
		assertEquals("Audio282716_cache.dat", lastBroadcast(AudioCacheService.BROADCAST_ACTION_LOADED)
				.getStringExtra(AudioCacheService.EXTRA_FILENAME));
		// Switching back finds a again, which shows the first file was saved before the switch.
		service.selectCache("Audio282714_cache.dat");
		runStartedServices();
		assertTrue(service.isDownloaded("a"));
	}

	@Test
	public void anUnreadableCacheFileReportsAnError() throws Exception {
		// A single "{" makes the file unreadable as a cache.
		Files.write(app.getFileStreamPath("Audio282714_cache.dat").toPath(), "{".getBytes());
		bind("Audio282714_cache.dat");
		// The error broadcast carries an empty string, and no LOADED broadcast follows.
		assertEquals("", lastBroadcast(AudioCacheService.BROADCAST_ACTION_ERROR).getStringExtra(AudioCacheService.EXTRA_FILE));
		assertNull(lastBroadcast(AudioCacheService.BROADCAST_ACTION_LOADED));
	}

	@Test
	public void deletesACachedFile() {
		final AudioCacheService service = download(base + "track.mp3", false);
		final String path = service.getPath(base + "track.mp3");
		assertTrue(service.deleteCachedFile(base + "track.mp3"));
		// Idles so work the delete posted to the main looper has run before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(new File(path).exists());
		assertFalse(service.isDownloaded(base + "track.mp3"));
		// After a delete the state falls back to READY, not to an absent item.
		assertEquals(CacheState.READY, service.getStatus(base + "track.mp3"));
		assertEquals(path, lastBroadcast(AudioCacheService.BROADCAST_ACTION_DELETED)
				.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
	}

	@Test
	public void aFailedDownloadReportsItsError() {
		// Two failure cases: a 404 status, and a 200 whose content type is text/html. The reason
		// in the message is the status line in the first case and the content type in the second,
		// formatted with the url into unable_to_download_file.
		for (String url : new String[] {base + "missing.mp3", base + "page.html"}) {
			final AudioCacheService service = download(url, false);
			assertEquals(CacheState.ERROR, service.getStatus(url));
			assertFalse(service.isDownloaded(url));
			// A failed download leaves no file at the path.
			assertFalse(new File(service.getPath(url)).exists());
			final String reason = url.endsWith(".html") ? "text/html" : "404 Not Found";
			assertEquals(app.getString(R.string.unable_to_download_file, url, reason),
					lastBroadcast(AudioCacheService.BROADCAST_ACTION_ERROR).getStringExtra(AudioCacheService.EXTRA_FILE));
		}
	}

	@Test
	public void downloadsAndDeletesWhenStartedAsTheScreensStartIt() {
		// Started, not bound, with the raw action and extra names, as the screens start it.
		final Intent download = new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
		download.putExtra(P + "extra.FROM_URI", base + "track.mp3");
		download.putExtra(P + "extra.AUTOPLAY", true);
		final AudioCacheService service = Robolectric.buildService(AudioCacheService.class, download).create()
				.startCommand(0, 1).get();
		runStartedServices();
		final Intent done = lastBroadcast(AudioCacheService.BROADCAST_ACTION_DOWNLOADED);
		assertTrue(done.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
		final File file = new File(done.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		assertTrue(file.exists());

		final Intent delete = new Intent(P + "AudioCache.action.DELETE", null, app, AudioCacheService.class);
		delete.putExtra(P + "extra.FROM_URI", base + "track.mp3");
		// onStartCommand is called directly; the DELETED broadcast carries the source url as
		// FROM_URI.
		service.onStartCommand(delete, 0, 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(file.exists());
		assertEquals(base + "track.mp3", lastBroadcast(AudioCacheService.BROADCAST_ACTION_DELETED)
				.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
	}

	@Test
	public void aTrackWhoseFileIsThereIsNotDownloadedAgain() {
		final AudioCacheService service = download(base + "track.mp3", false);
		// A track already on disk is still accepted, but no downloader starts, the state stays
		// READY and ALREADY_IN_CACHE carries the autoplay flag.
		assertTrue(service.startDownload(base + "track.mp3", false, true));
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(CacheState.READY, service.getStatus(base + "track.mp3"));
		assertTrue(lastBroadcast(AudioCacheService.BROADCAST_ACTION_ALREADY_IN_CACHE)
				.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));

		// a file gone from disk is downloaded again
		new File(service.getPath(base + "track.mp3")).delete();
		// The cache still lists the track, but its file is gone, so this request downloads it
		// again.
		assertTrue(service.startDownload(base + "track.mp3", false, false));
		runStartedServices();
		assertTrue(new File(service.getPath(base + "track.mp3")).exists());
	}

	@Test
	public void withoutExternalStorageNothingIsDownloadedOrDeleted() {
		final AudioCacheService service = download(base + "track.mp3", false);
		// With storage removed, both calls return false and the cached file stays on disk.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertFalse(service.startDownload(base + "other.mp3", false, false));
		assertFalse(service.deleteCachedFile(base + "track.mp3"));
		assertTrue(new File(service.getPath(base + "track.mp3")).exists());
	}

	@Test
	public void theCacheCrossesAParcelWhole() {
		// No service is involved: the map alone is written to a Parcel and read back.
		final AudioCacheMap map = new AudioCacheMap();
		map.setItemState("a", 7, CacheState.QUEUED);
		map.setPath("a", "/x/a");
		final Parcel parcel = Parcel.obtain();
		map.writeToParcel(parcel, 0);
		// Rewinds the parcel so that reading starts at the first value written.
		parcel.setDataPosition(0);
		final CacheItem item = AudioCacheMap.CREATOR.createFromParcel(parcel).getCacheItem("a");
		assertEquals(7, item.progress);
		assertEquals(CacheState.QUEUED, item.state);
		assertEquals("/x/a", item.path);
	}
}
