/*
 * Runs the same user-level checks against every listed audio screen: playing and controlling
 * tracks, toolbar and row context menus, ringtone setting with its permission steps, track info,
 * caching a remote track, releasing services and up navigation. Each test gets a fresh ScreenHost,
 * which binds the audio and cache services and drains the services started after each action.
 * Steps therefore call host.run() or host.await() before asserting. Tests that need remote tracks
 * first save a playlist file whose rows 1 to 3 point at a loopback HTTP server, then open the
 * screen.
 */
package com.weltavik.sdfasfawetqads;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuffColorFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The jobs every audio screen does, each started as a user starts it: from the home screen, by
 * tapping rows and controls and picking menu items.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {

	/**
	 * "{0}" labels each run by the screen class, so a failure names the screen.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		return Arrays.asList(new Object[][] {
				{ Audio282711.class },
				{ Audio282713.class },
				{ Audio282714.class },
				{ Audio282716.class },
				{ Audio282718.class },
				{ Audio282721.class },
				{ Audio282727.class },
				{ Audio282728.class },
				{ Audio282733.class },
				{ Audio282736.class },
				{ Audio282738.class },
				{ Audio282741.class },
				{ Audio282745.class },
				{ Audio282752.class },
				{ Audio282758.class },
				{ Audio282763.class },
				{ Audio282768.class },
				{ Audio282772.class },
				{ Audio282777.class },
				{ Audio282781.class },
				{ Audio282786.class },
				{ Audio282790.class },
				{ Audio282793.class },
				{ Audio282798.class },
				{ Audio282803.class },
				{ Audio282809.class },
				{ Audio282814.class },
				{ Audio282817.class },
				{ Audio282819.class },
				{ Audio282821.class },
				{ Audio282823.class },
				{ Audio282825.class },
				{ Audio282827.class },
				{ Audio282831.class },
				{ Audio282833.class },
				{ Audio282836.class },
				{ Audio282839.class },
				{ Audio282841.class },
				{ Audio282844.class },
				{ Audio282846.class },
				{ Audio282848.class },
				{ Audio282850.class },
				{ Audio282854.class },
				{ Audio282857.class },
				{ Audio282862.class },
				{ Audio282870.class },
				{ Audio282873.class },
				{ Audio282878.class },
				{ Audio282880.class },
				{ Audio282907.class },
		});
	}

	private final Class<? extends Activity> screenClass;
	/**
	 * Replaced in setUp before every test, so services, tags and recorded intents start empty each
	 * time.
	 */
	private ScreenHost host;
	private Activity screen;
	/**
	 * Set only by saveLocalPlaylist; stopServer checks for null because most tests never start a
	 * server.
	 */
	private HttpServer server;
	/**
	 * Counts requests for /7.html, so a test can show the status page was fetched only once.
	 */
	private final AtomicInteger statusPages = new AtomicInteger();
	/**
	 * The body served for /7.html. The info test expects the live track's title to end with its
	 * last part, "Song, live". One test replaces it before saveLocalPlaylist starts the server.
	 */
	private String statusPage = "<html><body>12,1,40,100,9,128,Song, live</body></html>";

	public ScreenTest(Class<? extends Activity> screenClass) {
		this.screenClass = screenClass;
	}

	@Before
	public void setUp() throws Exception {
		host = new ScreenHost();
		// Storage reads as mounted and the phone as GSM before any screen opens, whatever the
		// defaults.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE))
				.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
	}

	@After
	public void stopServer() {
		if (server != null) {
			// A delay of 0 stops the server at once, without waiting for open exchanges.
			server.stop(0);
		}
	}

	/**
	 * Saves the screen's playlist as its manager would, with its remote tracks on a local server:
	 * an audio file, a live stream whose server answers 7.html, and a file the server lacks.
	 */
	private void saveLocalPlaylist() throws Exception {
		// Port 0 lets the system choose a free loopback port, which is read back when building the
		// track URLs; a backlog of 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Every path other than /7.html gets the same four-byte body, whatever its name.
			byte[] body = path.equals("/7.html") ? statusPage.getBytes("UTF-8") : new byte[] { 1, 2, 3, 4 };
			if (path.equals("/7.html")) {
				statusPages.incrementAndGet();
			}
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html");
			// Only /missing.mp3 answers 404; the cache test expects caching that track to end in
			// CacheState.ERROR.
			exchange.sendResponseHeaders(path.equals("/missing.mp3") ? 404 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String local = "http://127.0.0.1:" + server.getAddress().getPort();
		String id = screenClass.getSimpleName();
		// The id doubles as the file name's prefix, e.g. Audio282711 gives
		// Audio282711_playlist.json.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, id);
		// The four arrays match by index: file, title, description, type. Rows run 0 asset tone, 1
		// remote song, 2 live stream at the server root, 3 absent file.
		expander.expand(new String[] { "tone.wav", local + "/song.mp3", local + "/", local + "/missing.mp3" },
				new String[] { "Tone", "Song", "Live", "Missing" }, new String[] { "A tone", "", "", "" },
				new String[] { "asset", "url", "live", "url" });
		// Saved before host.open, so the screen finds this file when it loads its playlist.
		new Playlist.PlaylistLoader(expander.build()).save(host.app, id + "_playlist.json");
	}

	private void play(int row) throws Exception {
		// The tap reaches the audio service only as a started command, so run must follow before
		// any assertion on playback.
		ScreenHost.row(screen, row).performClick();
		host.run();
	}

	private void click(int id) throws Exception {
		screen.findViewById(id).performClick();
		host.run();
	}

	private MenuItem menuItem(int id) {
		// Looks the item up in the toolbar's own menu, so the test sees the same item whose action
		// view the screen expands.
		return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
	}

	/** Closes the info dialog as its button does. */
	private void close(Dialog info) {
		// Dismiss alone would leave the prepared dialog behind for the next showDialog.
		info.dismiss();
		// Robolectric prepares a screen's dialog only when it first makes it; the framework prepares
		// it at every showDialog. Removing it lets the next showDialog prepare it again.
		screen.removeDialog(2);
	}

	private void pickFromRowMenu(int row, int group) throws Exception {
		host.pickFromRowMenu(screen, row, group);
	}

	/** Picks an item of a row's context menu that the screen handles but does not offer for live tracks. */
	private void pickRowItem(int row, int group) throws Exception {
		// The row goes in as the item id, the group as the group id; the item is never shown in a
		// menu.
		screen.onContextItemSelected(new ContextMenuBuilder(screen).add(group, row, 0, ""));
		host.run();
	}

	private Intent nextStartedActivity() {
		// Each call removes the intent it returns, so a second call gives the next started
		// activity or null.
		return shadowOf(host.app).getNextStartedActivity();
	}

	@Test
	public void listsItsTracksAndPlaysATappedRow() throws Exception {
		screen = host.open(screenClass);
		// Without a saved playlist file the screen lists three tracks.
		assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Tone", ScreenHost.text(ScreenHost.row(screen, 0), R.id.row_title));

		play(0);
		assertTrue(host.audio.isPlaying());
		assertEquals("Tone", ScreenHost.text(screen, R.id.track_title));
		// The host plays every source as 60000 ms, shown as 1:00.
		assertEquals("1:00", ScreenHost.text(screen, R.id.time_total));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void controlsPauseResumeSkipAndSeek() throws Exception {
		screen = host.open(screenClass);
		play(0);
		click(R.id.pause);
		assertTrue(host.audio.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertTrue(host.audio.isPlaying());
		click(R.id.next);
		// Next and prev move one row each way: row 1, titled "Track 2", then back to row 0.
		assertEquals("Track 2", ScreenHost.text(screen, R.id.track_title));
		click(R.id.prev);
		assertEquals("Tone", ScreenHost.text(screen, R.id.track_title));

		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// Calls the listener directly with fromUser true, as a drag would. 30000 ms is half the
		// one-minute track, shown as 0:30.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30_000, true);
		host.run();
		// At least, not equal, because playback may advance after the seek.
		assertTrue(host.audio.getCurrentPosition() >= 30_000);
		assertEquals("0:30", ScreenHost.text(screen, R.id.time_current));
	}

	@Test
	public void menuSharesGoesToTheCurrentTrackRefreshesAndStops() throws Exception {
		screen = host.open(screenClass);
		play(0);
		shadowOf(screen).clickMenuItem(R.id.share);
		Intent share = nextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Tone", share.getStringExtra(Intent.EXTRA_TEXT));

		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

		// Selected through onOptionsItemSelected with the real item, so its action view can
		// expand. It stays expanded until run lets the refresh finish, then collapses.
		screen.onOptionsItemSelected(menuItem(R.id.refresh));
		assertTrue(menuItem(R.id.refresh).isActionViewExpanded());
		host.run();
		assertFalse(menuItem(R.id.refresh).isActionViewExpanded());
		assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());

		shadowOf(screen).clickMenuItem(R.id.stop);
		host.run();
		assertTrue(host.audio.isStopped());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void menuAndIndicatorsSetShuffleAndRepeat() throws Exception {
		screen = host.open(screenClass);
		play(0);
		ImageButton shuffle = (ImageButton) screen.findViewById(R.id.indicator_shuffle);
		// The filter colour with shuffle off, kept to show that it changes when shuffle is turned
		// on and comes back when it is turned off.
		int off = ((PorterDuffColorFilter) shuffle.getColorFilter()).getColor();
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
		assertNotEquals(off, ((PorterDuffColorFilter) shuffle.getColorFilter()).getColor());
		click(R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audio.getShuffleMode());
		assertEquals(off, ((PorterDuffColorFilter) shuffle.getColorFilter()).getColor());

		ImageButton repeat = (ImageButton) screen.findViewById(R.id.indicator_repeat);
		// Tapping the indicator from off gives ONE_TRACK, its icon and a toast; a second tap gives
		// ALL_TRACKS. Turning repeat off is done here only through the menu item.
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
		assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
		assertEquals(Playlist.RepeatMode.OFF, host.audio.getRepeatMode());
	}

	@Test
	public void rowMenuSharesAndSetsARingtoneANotificationSoundAndAnAlarm() throws Exception {
		screen = host.open(screenClass);
		// Group 4 shares; groups 1, 2 and 3 set the ringtone, notification sound and alarm, as the
		// later assertions show.
		pickFromRowMenu(0, 4);
		assertEquals("Listening to Tone", nextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		// Without leave to change system settings the screen asks for it first.
		AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
		// With write-settings access refused, picking group 1 shows a dialog rather than starting
		// the ringtone service.
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
				AppOpsManager.MODE_ERRORED);
		pickFromRowMenu(0, 1);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
				AppOpsManager.MODE_ALLOWED);

		// Then for leave to write the track to storage, once.
		pickFromRowMenu(0, 1);
		// Once settings access is allowed, the same pick asks for storage permission instead.
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The grant is handed back as the system would deliver it, since the test framework does
		// not call back on its own.
		screen.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_GRANTED });
		// Nothing has drained the queue since the grant, so the ringtone intent is still there.
		// Later picks pass through run, which records it in lastSetRingtone.
		assertEquals(RingtoneManager.TYPE_RINGTONE, ringtoneType(shadowOf(host.app).getNextStartedService()));
		pickFromRowMenu(0, 2);
		assertEquals(RingtoneManager.TYPE_NOTIFICATION, ringtoneType(host.lastSetRingtone));
		pickFromRowMenu(0, 3);
		assertEquals(RingtoneManager.TYPE_ALARM, ringtoneType(host.lastSetRingtone));
	}

	private static int ringtoneType(Intent setRingtone) {
		assertEquals(SetRingtoneService.class.getName(), setRingtone.getComponent().getClassName());
		// A missing extra reads as 0, which fails the comparison with any RingtoneManager type
		// asserted here.
		return setRingtone.getIntExtra("com.weltavik.sdfasfawetqads.SetRingtoneService.RINGTONE_TYPE", 0);
	}

	@Test
	public void trackInfoShowsTagsOfAnAssetAndAFileAndTheStatusOfALiveStream() throws Exception {
		// The playlist and both tags must exist before open, since the screen loads its tracks
		// when it opens.
		saveLocalPlaylist();
		host.tagTone(METADATA_KEY_ARTIST, "Tone artist");
		// The data source is built from the same URL string the song row plays, so the album tag
		// is found under that key.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(
				"http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3", null), METADATA_KEY_ALBUM, "Song album");
		screen = host.open(screenClass);

		pickFromRowMenu(0, 6);
		Dialog info = host.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
		assertEquals("Tone", ScreenHost.text(info.getWindow().getDecorView(), R.id.title_text));
		assertEquals("Tone artist", ScreenHost.text(info.getWindow().getDecorView(), R.id.artist_text));
		// Must run before the next info pick, or the dialog would show stale fields.
		close(info);

		pickFromRowMenu(1, 6);
		// Waits on the title rather than on the view existing, because the row 0 dialog's views
		// exist from the start.
		info = host.await(() -> "Song".equals(ScreenHost.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
				R.id.title_text)));
		assertEquals("Song album", ScreenHost.text(info.getWindow().getDecorView(), R.id.album_text));
		close(info);

		pickFromRowMenu(2, 6);
		// The title is filled in only after the status page arrives: it starts with the row's
		// title "Live" and must end with the page's last part.
		info = host.await(() -> ScreenHost.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
				R.id.title_text).startsWith("Live"));
		assertTrue(ScreenHost.text(info.getWindow().getDecorView(), R.id.title_text).endsWith("Song, live"));
		assertTrue(ScreenHost.text(info.getWindow().getDecorView(), R.id.shoutcast_text)
				.startsWith(screen.getString(R.string.metadata_status_online)));
	}

	@Test
	public void aStreamWhoseStatusPageGaveNothingIsNotAskedAgain() throws Exception {
		// A page without the fields the screen reads, so it has no status to show.
		statusPage = "<html><body>Server busy</body></html>";
		saveLocalPlaylist();
		screen = host.open(screenClass);
		pickFromRowMenu(2, 6);
		Dialog info = host.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
		assertEquals("Live", ScreenHost.text(info.getWindow().getDecorView(), R.id.title_text));
		// With nothing from the status page, the title stays as it is and the status line is
		// hidden.
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		close(info);
		pickFromRowMenu(2, 6);
		// A second info pick for the live row; the count of 1 shows the status page was not
		// requested again.
		host.await(() -> ShadowDialog.getLatestDialog().isShowing());
		assertEquals(1, statusPages.get());
	}

	@Test
	public void cacheDownloadsATrackPlaysItFromItsFileAndDeletesIt() throws Exception {
		saveLocalPlaylist();
		screen = host.open(screenClass);
		String song = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
		// Group 12 downloads the track; the cache reports it done as soon as run returns.
		pickRowItem(1, 12);
		assertTrue(host.cache.isDownloaded(song));
		File file = new File(host.cache.getPath(song));
		assertTrue(file.exists());

		play(1);
		assertTrue(host.audio.isPlaying());
		// Not streaming shows the row played from the cached file rather than the server.
		assertFalse(host.audio.isStreaming());

		pickRowItem(1, 19);
		// Deletion completes in the background, so await runs the app until both the file and the
		// cache entry are gone.
		host.await(() -> !file.exists() && !host.cache.isDownloaded(song));
		assertFalse(host.cache.isDownloaded(song));

		pickRowItem(3, 12);
		// The cache key is the missing track's URL, made by swapping the path name; the 404 leaves
		// it in ERROR.
		assertEquals(CacheItem.CacheState.ERROR, host.cache.getStatus(song.replace("song", "missing")));
	}

	@Test
	public void stoppedBeforeItsServicesConnectItReleasesThem() throws Exception {
		// The connection count before the screen exists.
		int bound = shadowOf(host.app).getBoundServiceConnections().size();
		// Built without host.open or run, so no connection callback can arrive before stop. stop
		// must then unbind, leaving the count as it was.
		Robolectric.buildActivity(screenClass).create().start().stop();
		assertEquals(bound, shadowOf(host.app).getBoundServiceConnections().size());
	}

	@Test
	public void upReturnsToTheHomeScreen() throws Exception {
		screen = host.open(screenClass);
		shadowOf(screen).clickMenuItem(android.R.id.home);
		// Up starts the home screen and finishes this one; both checks are needed.
		assertEquals(HomeActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}
}
