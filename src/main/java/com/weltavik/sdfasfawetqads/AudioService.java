package com.weltavik.sdfasfawetqads;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist with the platform's MediaPlayer. The screens bind to it to read its state and
 * start it with the play, pause, stop, next and previous actions; it tells them what happens
 * through broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	public static final String ACTION_START = "com.weltavik.sdfasfawetqads.audio.action.START";
	public static final String ACTION_PLAY = "com.weltavik.sdfasfawetqads.audio.action.PLAY";
	public static final String ACTION_PAUSE = "com.weltavik.sdfasfawetqads.audio.action.PAUSE";
	public static final String ACTION_STOP = "com.weltavik.sdfasfawetqads.audio.action.STOP";
	public static final String ACTION_NEXT = "com.weltavik.sdfasfawetqads.audio.action.NEXT";
	public static final String ACTION_PREVIOUS = "com.weltavik.sdfasfawetqads.audio.action.PREVIOUS";

	public static final String EXTRA_TRACK_INDEX = "com.weltavik.sdfasfawetqads.extra.TRACK_INDEX";
	public static final String EXTRA_PLAYER_TYPE = "com.weltavik.sdfasfawetqads.extra.PLAYER_TYPE";
	public static final String EXTRA_STATE = "com.weltavik.sdfasfawetqads.extra.STATE";
	public static final String EXTRA_NOW_PLAYING_TEXT = "com.weltavik.sdfasfawetqads.extra.NOW_PLAYING_TEXT";
	public static final String EXTRA_SEEK_POSITION = "com.weltavik.sdfasfawetqads.extra.SEEK_POSITION";
	public static final String EXTRA_ERROR_MESSAGE = "com.weltavik.sdfasfawetqads.extra.ERROR_MESSAGE";

	public static final String BROADCAST_STATE_CHANGED = "com.weltavik.sdfasfawetqads.broadcast.STATE_CHANGED";
	public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
			"com.weltavik.sdfasfawetqads.broadcast.NOW_PLAYING_TEXT_CHANGED";
	public static final String BROADCAST_POSITION_CHANGED = "com.weltavik.sdfasfawetqads.broadcast.POSITION_CHANGED";
	public static final String BROADCAST_TRACK_CHANGED = "com.weltavik.sdfasfawetqads.broadcast.TRACK_CHANGED";
	public static final String BROADCAST_ERROR = "com.weltavik.sdfasfawetqads.broadcast.ERROR";

	/** The position in milliseconds at which the next prepared track starts; the screens set 0. */
	public int startIndex;

	private Playlist playlist;
	private boolean autoPlay;
	private MediaPlayer player;
	private boolean prepared;
	/** The track the player holds, or null when stopped. */
	private AudioItem currentItem;
	private PlaybackState state = PlaybackState.Stopped;
	/** True when the current track plays from its file in the audio cache. */
	private boolean cached;
	private AudioCacheService cache;
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cache = binder instanceof ServiceBinder ? (AudioCacheService) ((ServiceBinder) binder).serviceRef.get() : null;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cache = null;
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
				prepare(playlist.getCurrentItem());
			}
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null && playlist.previous()) {
				prepare(playlist.getCurrentItem());
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		release();
		unbindService(cacheConnection);
		super.onDestroy();
	}

	/**
	 * Plays a track of the list; an index outside it plays the list's current track or its first.
	 * The paused track resumes, the track already playing goes on.
	 */
	private void play(int index) {
		if (playlist == null || playlist.size() == 0) {
			return;
		}
		if (playlist.isValidIndex(index)) {
			playlist.setCurrentIndex(index);
		} else if (!playlist.isValidIndex(playlist.getCurrentIndex())) {
			playlist.advance(Playlist.AdvanceReason.MANUAL);
		}
		AudioItem item = playlist.getCurrentItem();
		if (!AudioItem.areSame(item, currentItem)) {
			prepare(item);
		} else if (state == PlaybackState.Paused) {
			player.start();
			setState(PlaybackState.Playing);
		}
	}

	/**
	 * Opens a track in a new player: assets in the playlist's folder, files by path, a track in the
	 * audio cache from its file, the rest by URL.
	 */
	private void prepare(AudioItem item) {
		release();
		currentItem = item;
		cached = false;
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				AssetFileDescriptor fd = getAssets().openFd(item.assetPath(playlist.folder));
				try {
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				} finally {
					fd.close();
				}
			} else {
				String path = cache != null && cache.isDownloaded(item.url) ? cache.getPath(item.url) : null;
				cached = path != null && new File(path).exists();
				player.setDataSource(cached ? path : item.url);
			}
			player.prepareAsync();
		} catch (IOException e) {
			fail();
			return;
		}
		setState(PlaybackState.Preparing);
		broadcast(new Intent(BROADCAST_TRACK_CHANGED));
		broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		if (startIndex > 0) {
			mp.seekTo(startIndex);
			startIndex = 0;
		}
		mp.start();
		setState(PlaybackState.Playing);
	}

	/** A finished track moves the list on as its repeat mode says; past the end of the list playback stops. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
			prepare(playlist.getCurrentItem());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		return true;
	}

	/** Stops, then tells the screens that the track could not be played. */
	private void fail() {
		String message = getString(R.string.unable_to_play, getNowPlayingText());
		stop();
		broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
	}

	private void pause() {
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	/** Stops playback, releases the player and ends the started state; a bound screen keeps the service. */
	private void stop() {
		release();
		currentItem = null;
		setState(PlaybackState.Stopped);
		stopSelf();
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
		prepared = false;
	}

	private void setState(PlaybackState newState) {
		state = newState;
		broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, state.name())
				.putExtra(EXTRA_PLAYER_TYPE, PlayerType.STREAM.ordinal()));
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** Hands the service a list; the track playing goes on. With auto-play a stopped service plays the list. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (autoPlay && state == PlaybackState.Stopped) {
			play(-1);
		}
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** True once the player has a prepared track: position and duration are then known. */
	public boolean hasTrack() {
		return prepared;
	}

	/** True when the track comes from the network rather than from the device. */
	public boolean isStreaming() {
		return currentItem != null && !cached && (currentItem.type == AudioItem.TrackType.URL || currentItem.type.isLive());
	}

	/** The position in milliseconds, or -1 when no track is prepared. */
	public int getPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	/** The length in milliseconds, or -1 when no track is prepared. */
	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	public void seekTo(int position) {
		if (prepared) {
			player.seekTo(position);
			broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
		}
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/** The title of the track, its url when it has none, or the "no track" text. */
	public String getNowPlayingText() {
		if (currentItem == null) {
			return getString(R.string.no_track);
		}
		return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.url;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPrevAction() {
		return ACTION_PREVIOUS;
	}

	// Other names the screens call the members above by.
	public Playlist currentPlaylist() { return getPlaylist(); }
	public Playlist getCurrentPlaylist() { return getPlaylist(); }
	public AudioItem currentItem() { return getCurrentItem(); }
	public PlaybackState getPlaybackState() { return getState(); }
	public PlaybackState playbackState() { return getState(); }
	public boolean isIdle() { return isStopped(); }
	public boolean isPrepared() { return hasTrack(); }
	public boolean hasCurrentTrack() { return hasTrack(); }
	public boolean isTrackLoaded() { return hasTrack(); }
	public boolean isLoaded() { return hasTrack(); }
	public int getCurrentPosition() { return getPosition(); }
	public int position() { return getPosition(); }
	public int currentPosition() { return getPosition(); }
	public int getSeekPosition() { return getPosition(); }
	public int duration() { return getDuration(); }
	public void seek(int position) { seekTo(position); }
	public String getTrackTitle() { return getNowPlayingText(); }
	public String getTitle() { return getNowPlayingText(); }
	public String getCurrentTitle() { return getNowPlayingText(); }
	public String getNowPlaying() { return getNowPlayingText(); }
	public String trackTitle() { return getNowPlayingText(); }
	public String currentTitle() { return getNowPlayingText(); }
	public String getTrackName() { return getNowPlayingText(); }
	public void setAutoStart(boolean autoPlay) { setAutoPlay(autoPlay); }
	public void setAutoplay(boolean autoPlay) { setAutoPlay(autoPlay); }
	public void setAutostart(boolean autoPlay) { setAutoPlay(autoPlay); }
	public void setResumePlayback(boolean autoPlay) { setAutoPlay(autoPlay); }
	public void setResumePending(boolean autoPlay) { setAutoPlay(autoPlay); }
	public void setRestartOnPlay(boolean autoPlay) { setAutoPlay(autoPlay); }
	public void setAutoAdvance(boolean autoPlay) { setAutoPlay(autoPlay); }
	public void setStartPlaying(boolean autoPlay) { setAutoPlay(autoPlay); }
	public void setPlayOnLoad(boolean autoPlay) { setAutoPlay(autoPlay); }
	public void setCaching(boolean autoPlay) { setAutoPlay(autoPlay); }
	public void setDebug(boolean autoPlay) { setAutoPlay(autoPlay); }
	public String playAction() { return getPlayAction(); }
	public String getActionPlay() { return getPlayAction(); }
	public String getStartAction() { return getPlayAction(); }
	public String pauseAction() { return getPauseAction(); }
	public String getActionPause() { return getPauseAction(); }
	public String stopAction() { return getStopAction(); }
	public String getActionStop() { return getStopAction(); }
	public String nextAction() { return getNextAction(); }
	public String getPreviousAction() { return getPrevAction(); }
	public String previousAction() { return getPrevAction(); }
}
