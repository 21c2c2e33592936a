/*
 * Drives AudioService as the screens do: binds it with a START intent, then sends play, pause,
 * next, previous and stop as start commands. Its state is read through its getters and through the
 * broadcasts a registered receiver collects. ShadowMediaPlayer is given known media, so the
 * tone.wav asset lasts 1000 ms, the STREAM url 60000 ms, and setting BROKEN throws an IOException.
 * Unless a test replaces it, the playlist is three tracks titled A, B and C, all the same asset,
 * with autoplay off. finishTrack moves the main looper's clock past 1000 ms so the playing asset
 * completes.
 */
package com.weltavik.sdfasfawetqads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.IBinder;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	/**
	 * Neither url is ever fetched; each is only a key for the media player shadow.
	 */
	private static final String STREAM = "http://127.0.0.1/stream";
	private static final String BROKEN = "http://127.0.0.1/broken";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<>();
	private ServiceController<AudioService> controller;
	private AudioService service;
	private Playlist playlist;
	private int startId;

	@Before
	public void setUp() throws IOException {
		// The player is handed the asset as a descriptor; its offset tells the asset apart.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// The data source is keyed by the asset's descriptor, offset and length, which must match
		// what the service hands the player; the descriptor is closed once the key is built.
		AssetFileDescriptor fd = app.getAssets().openFd("tone.wav");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		fd.close();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(60_000, 0));
		// Setting this data source throws, which the last test uses to make a track fail.
		ShadowMediaPlayer.addException(DataSource.toDataSource(BROKEN), new IOException("gone"));

		// As a screen binds: the START intent, the binder cast to ServiceBinder, serviceRef.get().
		Intent start = new Intent("com.weltavik.sdfasfawetqads.audio.action.START", null, app, AudioService.class);
		// Player type 0 is sent in the START intent and again in the bind intent.
		start.putExtra("com.weltavik.sdfasfawetqads.extra.PLAYER_TYPE", 0);
		controller = Robolectric.buildService(AudioService.class, start).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				controller.get().onBind(start));
		app.bindService(start, new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// Runs only once the main looper idles at the end of setUp; before that, service
				// is null.
				service = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);

		IntentFilter filter = new IntentFilter("com.weltavik.sdfasfawetqads.broadcast.STATE_CHANGED");
		filter.addAction("com.weltavik.sdfasfawetqads.broadcast.NOW_PLAYING_TEXT_CHANGED");
		filter.addAction("com.weltavik.sdfasfawetqads.broadcast.POSITION_CHANGED");
		filter.addAction("com.weltavik.sdfasfawetqads.broadcast.TRACK_CHANGED");
		filter.addAction("com.weltavik.sdfasfawetqads.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Every matching broadcast is kept in arrival order, so last() can pick the
				// newest.
				broadcasts.add(intent);
			}
		}, filter);
		idle();

		// Three entries, all tone.wav and typed asset, titled A, B and C; the third array is
		// empty.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list", "List");
		expander.expand(new String[] { "tone.wav", "tone.wav", "tone.wav" }, new String[] { "A", "B", "C" },
				new String[0], new String[] { "asset", "asset", "asset" });
		playlist = expander.build();
		service.setPlaylist(playlist);
		service.startIndex = 0;
		service.setAutoPlay(false);
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Sends an action as the screens do: startService with the action of the service's getter. */
	private void send(String action, int index) {
		Intent intent = new Intent(action, null, app, service.getClass());
		// -2 means no TRACK_INDEX extra at all; -1 is a real value that the shuffle test sends.
		if (index != -2) {
			intent.putExtra("com.weltavik.sdfasfawetqads.extra.TRACK_INDEX", index);
		}
		// Each command gets the next start id, and idling runs whatever the command posted.
		controller.withIntent(intent).startCommand(0, ++startId);
		idle();
	}

	private String title() {
		return service.getCurrentItem().title;
	}

	/** The extra of the last broadcast with this action: "" when it carries none, null when none was sent. */
	private Object last(String action, String extra) {
		Object value = null;
		for (Intent intent : broadcasts) {
			if (("com.weltavik.sdfasfawetqads.broadcast." + action).equals(intent.getAction())) {
				// "" when the broadcast carried no extras, null when none was sent at all;
				// TRACK_CHANGED is checked for "" below.
				value = intent.getExtras() != null ? intent.getExtras().get("com.weltavik.sdfasfawetqads.extra." + extra) : "";
			}
		}
		return value;
	}

	/** Lets the playing track run to its end. */
	private void finishTrack() {
		// 1100 ms is 100 ms past the 1000 ms asset.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
	}

	@Test
	public void playsPausesResumesSeeksMovesAndStopsAsTheScreensDriveIt() {
		// -1 while nothing has been played.
		assertEquals(-1, service.getPosition());
		send(service.getPlayAction(), playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
		assertEquals("A", title());
		assertEquals(1000, service.getDuration());
		assertEquals("A", last("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
		assertEquals("Playing", last("STATE_CHANGED", "STATE"));

		send(service.getPauseAction(), -2);
		assertTrue(service.isPaused());
		assertEquals("Paused", last("STATE_CHANGED", "STATE"));
		send(service.getPlayAction(), 0);
		assertTrue(service.isPlaying());
		// Seeks through the bound service; the idle lets POSITION_CHANGED arrive with 400.
		service.seekTo(400);
		idle();
		assertEquals(400, service.getPosition());
		assertEquals(400, last("POSITION_CHANGED", "SEEK_POSITION"));

		send(service.getNextAction(), -2);
		assertEquals("B", title());
		assertTrue(service.isPlaying());
		assertEquals("", last("TRACK_CHANGED", "NONE"));
		send(service.getPrevAction(), -2);
		assertEquals("A", title());

		send(service.getStopAction(), -2);
		assertTrue(service.isStopped());
		assertEquals("Stopped", last("STATE_CHANGED", "STATE"));
		assertEquals(-1, service.getPosition());
		assertEquals("No track", service.getNowPlayingText());
		// Stop also ends the started service.
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void aFinishedTrackFollowsTheRepeatModeAndTheEndOfTheListStops() {
		// Starts on B. ONE_TRACK replays B, and OFF then moves on to C; past C the player stops,
		// with position -1.
		send(service.getPlayAction(), 1);
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		finishTrack();
		assertEquals("B", title());
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		finishTrack();
		assertEquals("C", title());
		finishTrack();
		assertTrue(service.isStopped());
		assertEquals(-1, service.getPosition());

		// ALL_TRACKS wraps from C to A at the end, and previous from A wraps back to C.
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send(service.getPlayAction(), 2);
		finishTrack();
		assertEquals("A", title());
		send(service.getPrevAction(), -2);
		assertEquals("C", title());
	}

	@Test
	public void nextAndPreviousFollowTheShuffledOrder() {
		// Shuffle is set on the playlist itself; the service's getter reports it.
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.shuffle();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		send(service.getPlayAction(), -1);
		List<String> played = new ArrayList<>();
		played.add(title());
		send(service.getNextAction(), -2);
		played.add(title());
		send(service.getNextAction(), -2);
		played.add(title());
		// Three plays yield three distinct titles, so each track comes once in the shuffled order.
		assertEquals(3, new HashSet<>(played).size());
		send(service.getNextAction(), -2);
		// Next past the last shuffled track stays on it, and previous then steps back in the
		// shuffled order.
		assertEquals(played.get(2), title());
		send(service.getPrevAction(), -2);
		assertEquals(played.get(1), title());
	}

	@Test
	public void remoteTracksStreamAndAFailingOneIsReported() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("web", "Web");
		// The stream has an empty title and type live; BROKEN is titled Broken and typed url.
		expander.expand(new String[] { STREAM, BROKEN }, new String[] { "", "Broken" }, new String[0],
				new String[] { "live", "url" });
		service.setPlaylist(expander.build());
		send(service.getPlayAction(), 0);
		assertTrue(service.isPlaying());
		assertTrue(service.isStreaming());
		// With an empty title, the now-playing text is the url.
		assertEquals(STREAM, service.getNowPlayingText());

		send(service.getPlayAction(), 1);
		// The failing track stops playback, and the ERROR broadcast names the track by its title.
		assertTrue(service.isStopped());
		assertEquals("Unable to play Broken", last("ERROR", "ERROR_MESSAGE"));
	}
}
