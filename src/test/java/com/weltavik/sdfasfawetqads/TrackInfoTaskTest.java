/*
 * Exercises the TrackInfoTask subclasses under Robolectric. MetadataTask reads a stream server's
 * status line through Fetcher, while AssetInfoTask and RemoteInfoTask read tags through the
 * shadowed MediaMetadataRetriever, primed per data source with tags or an exception. A loopback
 * HttpServer serves the field page as /7.html for each test. run waits for the background work and
 * then drains the main looper, so every callback has appended its result, error string or null to
 * calls, in order, before the assertions run.
 */
package com.weltavik.sdfasfawetqads;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_GENRE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

	private HttpServer server;
	private String page;
	private final List<Object> calls = new ArrayList<>();

	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Only /7.html is served. MetadataTask, given url("/stream"), still gets this page, so it
		// asks the same host and port for /7.html.
		server.createContext("/7.html", exchange -> {
			byte[] body = page.getBytes("UTF-8");
			// -1 tells HttpServer there is no body, whereas 0 would mean chunked.
			exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private String url(String path) {
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
	}

	/** Runs the task to its end as the screens start it, then lets it call back on the main thread. */
	@SafeVarargs
	private final <P> void run(TrackInfoTask<P> task, P... params) throws Exception {
		// get() blocks until the background work ends. The callback is posted to the main looper,
		// and without idle() calls would still be empty.
		task.execute(params).get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private final Callback callback = result -> calls.add(result);

	/**
	 * Records errors as "url code" strings, so a test can check order and codes in one list
	 * comparison.
	 */
	private final Fetcher.FetchListener fetchListener = new Fetcher.FetchListener() {
		public void onFetched(TrackInfo2 info) {
			calls.add(info);
		}

		public void onError(String url, int code) {
			calls.add(url + " " + code);
		}
	};

	@Test
	public void metadataTaskReadsTheStatusFromTheStreamServers7Html() throws Exception {
		// Fields in order: current listeners, online flag, peak, max, unique, bitrate. Everything
		// after the sixth comma, commas included, is the description.
		page = "<html><head></head><body>12,1,40,100,9,128,Artist - Song, Part 2, Live</body></html>";
		run(new MetadataTask(callback), url("/stream"));
		TrackInfo2 info = (TrackInfo2) calls.get(0);
		assertEquals(1, calls.size());
		assertEquals("Artist - Song, Part 2, Live", info.getDescription());
		assertEquals(12, info.currentListeners);
		assertEquals(1, info.online);
		assertEquals(40, info.peakListeners);
		assertEquals(100, info.maxListeners);
		assertEquals(9, info.uniqueListeners);
		assertEquals(128, info.bitrate);
	}

	@Test
	public void aPageWithoutAStatusLineGivesTheSharedEmptyStatus() {
		// Each of these lacks a status: no body text, only six fields, or a non-numeric field. The
		// last one shows that an empty seventh field still parses.
		assertSame(TrackInfo2.empty(), Fetcher.parse(""));
		assertSame(TrackInfo2.empty(), Fetcher.parse("<html><body></body></html>"));
		assertSame(TrackInfo2.empty(), Fetcher.parse("<body>12,1,40,100,9,128</body>"));
		assertSame(TrackInfo2.empty(), Fetcher.parse("<body>12,on,40,100,9,128,Song</body>"));
		assertEquals("", Fetcher.parse("<body>0,0,0,32,0,0,</body>").getDescription());
	}

	@Test
	public void aFailedFetchIsReportedWithTheStreamUrlThenGivesEmptyStatus() throws Exception {
		page = "<html><body>Server busy</body></html>";
		// "Server busy" is not a status line, which gives ERROR_PAGE. After the context is
		// removed, the fetch fails with ERROR_READ. Each error is followed by the empty status
		// delivered to onFetched.
		run(new MetadataTask(fetchListener), url("/a"));
		server.removeContext("/7.html");
		run(new MetadataTask(fetchListener), url("/b"));
		assertEquals(List.of(url("/a") + " " + Fetcher.ERROR_PAGE, TrackInfo2.empty(),
				url("/b") + " " + Fetcher.ERROR_READ, TrackInfo2.empty()), calls);
		calls.clear();
		// With a plain Callback a failure produces only the empty status.
		run(new MetadataTask(callback), url("/b"));
		assertEquals(Collections.singletonList(TrackInfo2.empty()), calls);
	}

	@Test
	public void assetInfoTaskReadsTheTagsOfAnAsset() throws Exception {
		AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets().openFd("tone.wav");
		// The shadow keys tags by this exact descriptor, offset and length, so they must match
		// what the task reads.
		DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "1999");
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_GENRE, "Ambient");
		run(new AssetInfoTask((TrackInfoListener) info -> calls.add(info)), file);
		TrackInfo info = (TrackInfo) calls.get(0);
		assertEquals("Artist Album 1999 Ambient", info.artist + " " + info.album + " " + info.year + " " + info.genre);
	}

	@Test
	public void remoteInfoTaskReadsTheTagsAtTheUrlOrGivesNullWhenItCannot() throws Exception {
		// The a.mp3 source returns an artist tag, while the b.mp3 source throws, and that failure
		// reaches the listener as null.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url("/a.mp3"), null), METADATA_KEY_ARTIST,
				"Artist");
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url("/b.mp3"), null),
				new IllegalArgumentException());
		run(new RemoteInfoTask(callback), url("/a.mp3"));
		run(new RemoteInfoTask((TrackInfoListener) info -> calls.add(info)), url("/b.mp3"));
		assertEquals("Artist", ((TrackInfo) calls.get(0)).artist);
		// Tags that were not primed come back as null.
		assertNull(((TrackInfo) calls.get(0)).album);
		assertNull(calls.get(1));
		assertEquals(2, calls.size());
	}
}
