/*
 * Runs a music-player screen. It builds or loads a playlist, shows it in a RecyclerView, sends
 * play, pause, seek, skip, shuffle and repeat requests to a bound AudioService, and mirrors that
 * service's state in the controls. onStart binds two services and registers three broadcast
 * receivers, and onStop tears all of them down. The playback connection reconciles the activity's
 * Playlist with the service's list, and the cache connection starts a CacheScanTask that checks
 * each track's cache record. An expandable track list is loaded or expanded by
 * Audio282768_PlaylistManager and arrives through PlaylistManagerReceiver. Shuffle and repeat
 * modes persist in shared preferences, and row context menus offer sharing, a track-info dialog,
 * or setting a ringtone, notification or alarm sound.
 */
package com.weltavik.sdfasfawetqads;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio282768 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean firstRun = true;

	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be
	 * reached, passing the "material" tag.
	 */
	private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

	/**
	 * -1 means not resolved yet. onCreate fills it from AppUtils once, and it is later passed to
	 * AppUtils.getAppName for the fallback share text.
	 */
	int themeId = -1;

	/**
	 * Shows the playlist rows. refreshList creates its adapter on first use and afterwards only
	 * swaps the adapter's list with setPlaylist.
	 */
	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/**
	 * Content view of the track-info dialog, inflated in onCreateDialog. onPrepareDialog fills it
	 * and onSaveInstanceState reads its scroll offset; it stays null until that dialog has been
	 * created once.
	 */
	private View trackInfoView;

	///////////////////////////////////////////////////////////////////////////////
	private boolean playlistExpandable;

	/**
	 * When true, the next refreshList with a bound service, or the next playback connection,
	 * starts track 0 and then clears the flag; onCreate resets it to false.
	 */
	private boolean refreshOnStart;

	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is carried
	 * across recreation in the saved state.
	 */
	private boolean needRefreshAction;

	/**
	 * Null while the menu has not been built or has no refresh item; the spinner helpers then fall
	 * back to startProgressWhenReady.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Records a spinner request made before the menu existed, so onCreateOptionsMenu can start the
	 * spinner once refreshMenuItem is found.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Set true while the activity hands over a retained non-configuration instance, and cleared
	 * again in onPause.
	 */
	private boolean retainingConfig;

	/**
	 * The list this screen shows. It can be replaced by the service's own object when isSameAs
	 * matches, or by the list the playlist manager loads or expands, so code must not hold on to
	 * an old reference.
	 */
	private Playlist playlist;

	/**
	 * Sound kind waiting on a permission: 1 ringtone, 2 notification, 3 alarm, -1 none. It is also
	 * passed as the permission request code.
	 */
	private int pendingType = -1;

	/**
	 * -1 means nothing is pending; it is reset together with pendingType on every cancel, denial
	 * or completion.
	 */
	private int pendingIndex = -1; // Index of the audio item to use as a sound.

	/**
	 * Last text given to setTrackTitle, restored from saved state in onCreate. Stop handling
	 * compares it with the no_track string to decide whether to blank the title.
	 */
	private String statusText;

	/**
	 * Looked up again by updateSeekBar and nulled in onStop. progressUpdater and POSITION_CHANGED
	 * do nothing while it is null, which ends the update loop when the screen is hidden.
	 */
	private SeekBar seekBar;

	/**
	 * Cached on first use by setCurrentTime. The blink timer toggles its visibility, and every
	 * place that stops blinking sets it back to VISIBLE.
	 */
	private TextView currentTimeView;

	private TextView totalTimeView;

	/**
	 * Cleared in playTrackAt and onStop so the next setTrackTitle looks it up again; updateSeekBar
	 * fills the title from the service only while it is null.
	 */
	private TextView trackTitleView;

	/**
	 * Play and pause occupy one slot: updatePlayPauseButtons shows one and hides the other,
	 * depending on whether this playlist is playing.
	 */
	private ImageButton playButton;

	private ImageButton pauseButton;

	/**
	 * Replaced only when onToolbarSwatchReady gets a value other than -1; used as the music
	 * controls' background.
	 */
	private int toolbarColor;

	/**
	 * A single Toast reused by showToast, so repeated taps replace the text instead of queuing new
	 * toasts.
	 */
	private Toast toast = null;

	/**
	 * Tint for enabled controls; applyToolbarTheme overwrites this starting value with the theme's
	 * primary color or the swatch color.
	 */
	private int activeColor = -536870913;

	/**
	 * Tint for shuffle and repeat while they are off; applyToolbarTheme derives it from
	 * activeColor.
	 */
	private int inactiveColor = -536870913;

	/**
	 * True only between onServiceConnected and either onServiceDisconnected or onStop.
	 */
	private boolean serviceBound = false;

	/**
	 * Set as soon as bindService is called, before the connection arrives, so onStart does not
	 * bind twice and onStop still unbinds a bind that is still pending.
	 */
	private boolean serviceBindRequested = false;

	/**
	 * Holds the return value of bindService, so it can be true before cacheConnection has
	 * connected; onStop unbinds whenever it is set.
	 */
	private boolean cacheServiceBound;

	/**
	 * Feature switches read both when building the track context menu and when handling its
	 * choices; the ringtone entry additionally needs telephony.
	 */
	private boolean ringtoneEnabled = true;

	private boolean notificationEnabled = true;

	private boolean alarmEnabled = true;

	private boolean shareEnabled = true;

	/**
	 * Keeps the share item in the options menu and forces it onto the toolbar; when false the item
	 * is removed.
	 */
	private boolean shareMenuVisible = true;

	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Each receiver is created and registered in onStart only while null, and unregistered and
	 * nulled in onStop, so a non-null value means it is registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Set by cacheConnection. CacheScanTask and the cache menu actions call it directly, and the
	 * menu actions fall back to service intents while it is null.
	 */
	private AudioCacheService cacheService;

	/**
	 * Points at the same cache service while connected and is cleared on disconnect.
	 */
	private CacheSession cacheLoader;

	/**
	 * The scan started on each cache connection; onStop cancels and drops it.
	 */
	private CacheScanTask cacheTask;

	/**
	 * Visibility the blink runnable applies on its next tick; it flips on every tick.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created when the activity object is built on the UI thread, so runnables posted to it run
	 * there; used to move fetch results back onto that thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Rotation read at creation time; stays -1 when no display is returned.
	 */
	private int displayRotation = -1;

	// Blinks the elapsed time while playback is paused.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Nothing blinks until currentTimeView has been looked up, which happens the first
			// time setCurrentTime runs.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				// The flag flips after it is applied, so a view made visible now is hidden on the
				// next tick.
				blinkVisible = !blinkVisible;
			}
		}
	});

	///////////////////////////////////////////////////////////////////////////////
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio282768_activity_title);

		///////////////////////////////////////////////////////////////////////////
		// Initialize the music controls.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// VIEW.NO_ID keeps the id declared in the music_controls layout instead of giving the
		// inflated root a new one; the stub is hidden if inflation yields nothing.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View controlsView = stub.inflate();
			if (controlsView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The buttons may already be cached from an earlier lookup, and a layout may lack any
		// control, so every listener is attached behind a null check.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		///////////////////////////////////////////////////////////////////////////
		// Initialize the track list view.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Adapter changes are declared not to change the list view's own size, so RecyclerView can
		// skip a full relayout for them.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeId == -1) {
			themeId = AppUtils.getThemeId(this);
		}

		// Obtain the list of audio files to display.
		boolean restoredTrackInfo = false;

		// Restores the track-info dialog state and the status text after recreation;
		// restoredTrackInfo notes that a track-info fetch was in progress.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key has to match the one written in onSaveInstanceState exactly.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			restoredTrackInfo = pendingTrackInfoItem != null;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// Putting the saved title back at once keeps the last status visible until the service
			// reconnects and updates it.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		refreshOnStart = false;

		// A load or build starts only while the playlist manager is idle; otherwise its result
		// arrives later through PlaylistManagerReceiver.
		if (!Audio282768_PlaylistManager.isLoadingOrExpanding(this)) {
			// Expandable lists need a playlist-manager pass. The saved file is tried first, and a
			// PLAYLIST_NOT_LOADED reply falls back to expandPlaylist.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio282768_track_types, R.array.Audio282768_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// Accept a saved list up to one day old, unless track info is being restored.
				loadPlaylist(showingTrackInfo || restoredTrackInfo ? 0L : 86400000L);
			} else {
				// A list that needs no expansion is built right here from the four resource arrays
				// and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				// expandPlaylist puts this same id on its expander, so both paths give the list
				// the same id.
				expander.id = "Audio282768/playlist_768761_703316_282768";

				Playlist.PlaylistExpander trackBuilder = expander.withResources(this,
						R.array.Audio282768_track_files,
						R.array.Audio282768_track_titles,
						R.array.Audio282768_track_descriptions,
						R.array.Audio282768_track_types);
				// Shuffle and repeat come from the saved preferences, not from any earlier list
				// object.
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.activityClass = getClass().getName();

				playlist = trackBuilder.build();

				refreshList();
			}
		} else {
			// Check whether we need to display the refresh spinner action.

			if (savedInstanceState == null) {
				// On a fresh start while the manager is busy, an expandable list still needs the
				// refresh action; after recreation the saved flags are kept instead.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio282768_track_types, R.array.Audio282768_track_files);

				needRefreshAction = playlistExpandable;
			}

			// Only an expansion shows the spinner; a plain load does not.
			if (Audio282768_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		///////////////////////////////////////////////////////////////////////////
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Passing -1 makes applyToolbarTheme take the color from the toolbar theme until the
		// swatch arrives.
		applyToolbarTheme(-1);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.check(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio282768_activity_title);
	}

	/**
	 * A toolbarColor of -1 leaves the controls background unchanged, and normalColor is passed on,
	 * so -1 there also falls back to the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int normalColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;

			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.toolbarColor);
			}
		}

		applyToolbarTheme(normalColor);
	}

	/**
	 * Picks activeColor from normalColor or, for -1, from the toolbar theme's primary color, then
	 * derives inactiveColor and tints each control that exists. Play, pause, prev, next and the
	 * texts use activeColor, while shuffle and repeat start inactive until their update methods
	 * run.
	 */
	private void applyToolbarTheme(int normalColor) {
		if (normalColor == -1) {
			int id = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
			// A resolved id of 0 means the theme attribute is missing; activeColor then keeps its
			// previous value.
			if (id != 0) {
				activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getTheme(this, id));
			}
		} else {
			activeColor = normalColor;
		}

		inactiveColor = activeColor; // Initialize in case of contrast failure.

		int id = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
		if (id != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getTheme(this, id), activeColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}

		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}

		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}
	}

	/**
	 * Refreshes the seek bar, the time labels, the title and the play/pause buttons from the
	 * service. The bar is found again on each call because onStop nulls it. It stays disabled
	 * unless the service is bound and playing this activity's list.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
			} else {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlaying());
					}

					int position = audioService.getPosition();
					// -1 means no position is known yet, which is shown as 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}

					if (audioService.isPlaying()) {
						// Starts the one-second refresh loop; progressUpdater reposts itself only
						// while the service keeps playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only user drags seek, and only while the service plays this list; the time label
				// follows the thumb in either case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}

							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// Do nothing.
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Do nothing.
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Shows pause only when the caller reports playing and the service's list is this activity's
	 * list, so playback started from another screen never shows pause here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		if (isPlaying && isPlayingThisPlaylist()) {
			if (playButton == null) {
				playButton = (ImageButton) findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setVisibility(View.GONE);
			}
			if (pauseButton == null) {
				pauseButton = (ImageButton) findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.VISIBLE);
			}
		} else {
			if (playButton == null) {
				playButton = (ImageButton) findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setVisibility(View.VISIBLE);
			}
			if (pauseButton == null) {
				pauseButton = (ImageButton) findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Stores the text in statusText even when no title view exists, so it still reaches the saved
	 * state.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setCurrentTime(String string) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(string);
		}
	}

	private void setTotalTime(String string) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(string);
		}
	}

	/**
	 * Copies the service position into the bar and label once a second. It stops when the service
	 * reference is null, when onStop has nulled the seek bar, or when playback is no longer
	 * running.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				// View is not active.
			}
		}
	};

	/**
	 * On connect it selects this screen's cache file before starting the scan, so the scan queries
	 * that cache; disconnect only clears the flags.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			cacheService.selectCache("Audio282768_cache.dat");
			cacheLoader = cacheService;
			cacheTask = new CacheScanTask();
			cacheTask.activity = Audio282768.this;
			cacheTask.execute();
		}

		public void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			cacheLoader = null;
		}
	};

	/**
	 * On connect it refreshes the controls, resumes blinking if this list is paused, and
	 * reconciles lists. An empty service receives the activity's list, a matching service list
	 * replaces the activity's so both share one object, and an unrelated list is left playing.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// Get information from the service to update the activity's display.
			updateSeekBar();
			if (audioService.getState() == AudioService.PlaybackState.Paused && isPlayingThisPlaylist()) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				// Autoplay is turned off so that handing over the list does not start playback by
				// itself.
				if (serviceList == null || serviceList.size() == 0) {
					// Set the activity list as the service's list.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoplay(false);
				} else {
					// Adopting the service's object keeps the current index and state the service
					// tracks, and the adapter is pointed at the same object.
					if (playlist.isSameAs(serviceList)) {
						// Use the list from the service.
						playlist = serviceList;
						// Do not auto-start playing.
						audioService.startIndex = 0;
						audioService.setAutoplay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				}

				// A pending refreshOnStart request plays track 0 now that the service exists.
				if (refreshOnStart) {
					playTrackAt(0);

					refreshOnStart = false;
				}
			}

			// The indicators are redrawn from the saved preferences, not from the service's list.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// Only the flag is cleared here; audioService keeps its reference until onDestroy nulls
		// it.
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * Moves the list's current index to position. If the adapter has an item there and a service
	 * reference is held, it hands the list to the service and sends the play action with that
	 * index; otherwise nothing is sent. If the connection is not marked bound, it binds again with
	 * the same intent; otherwise it refreshes the controls at once.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;

		if (adapter != null) {
			item = (AudioItem) adapter.getItem(position);
		}
		if (item != null) {
			// Send the list to the playback service.

			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoplay(false);

				// Issue a play request.
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				serviceIntent.putExtra("com.weltavik.sdfasfawetqads.extra.TRACK_INDEX", position);
				startService(serviceIntent);

				// Look up the status view again so the new track's title gets shown.
				trackTitleView = null;

				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * The manager takes the list from the static setCurrentPlaylist slot, so the slot is filled
	 * before the SAVE intent is started.
	 */
	private void savePlaylist() {
		Intent serviceIntent = new Intent("com.weltavik.sdfasfawetqads.Audio282768.PlaylistManager.action.SAVE", null, this, Audio282768_PlaylistManager.class);
		serviceIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", "Audio282768_playlist.json");
		Audio282768_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	/**
	 * Binds the playback service once per start cycle, binds the cache service, and registers
	 * three receivers. Each step is guarded, so a second onStart without an onStop does not bind
	 * or register twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;

			Intent intent = new Intent("com.weltavik.sdfasfawetqads.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.weltavik.sdfasfawetqads.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.weltavik.sdfasfawetqads.broadcast.STATE_CHANGED");
			filter.addAction("com.weltavik.sdfasfawetqads.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.weltavik.sdfasfawetqads.broadcast.POSITION_CHANGED");
			filter.addAction("com.weltavik.sdfasfawetqads.broadcast.TRACK_CHANGED");
			filter.addAction("com.weltavik.sdfasfawetqads.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.weltavik.sdfasfawetqads.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.weltavik.sdfasfawetqads.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.weltavik.sdfasfawetqads.Audio282768.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.weltavik.sdfasfawetqads.Audio282768.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.weltavik.sdfasfawetqads.Audio282768.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.weltavik.sdfasfawetqads.Audio282768.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.weltavik.sdfasfawetqads.Audio282768.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Refreshes the controls with whatever service reference is held; the playback connection
		// refreshes them again when it arrives.
		updateSeekBar();
	}

	/**
	 * Saves an expandable list unless the manager is already saving or expanding, then cancels the
	 * scan, unbinds both services and unregisters the receivers. Nulling the cached title and seek
	 * bar ends the progress loop and forces new lookups when the screen returns.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio282768_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		// A bind that is still pending counts too, because bindService has already been called.
		if (serviceBound || serviceBindRequested) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		// Blinking may have left the time hidden; making it visible keeps the label showing when
		// the screen returns.
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}

		// Clears startProgressWhenReady as well, so the spinner does not come back on its own.
		stopRefreshSpinner();
	}

	/**
	 * True only when a service reference is held and its list matches this activity's by isSameAs;
	 * most updates from the service are gated on it.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Asks the manager to load the saved JSON file, with maxAgeMillisecs bounding the file's
	 * accepted age. The result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent serviceIntent = new Intent("com.weltavik.sdfasfawetqads.Audio282768.PlaylistManager.action.LOAD", null, this, Audio282768_PlaylistManager.class);
		serviceIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", "Audio282768_playlist.json");
		serviceIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(serviceIntent);
	}

	/**
	 * Seeds the manager with a list built from this screen's id, source and modes, then passes the
	 * resource array ids so the manager can fill the list and save it to the same JSON file.
	 * PLAYLIST_EXPANDED, or an ERROR carrying ERROR_EXPANDING, stops the spinner started here.
	 */
	private void expandPlaylist() {
		Intent serviceIntent = new Intent("com.weltavik.sdfasfawetqads.Audio282768.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio282768_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio282768/playlist_768761_703316_282768";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClass = getClass().getName();
		Audio282768_PlaylistManager.setCurrentPlaylist(expander.build());
		serviceIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILES_RES_ID", R.array.Audio282768_track_files);
		serviceIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio282768_track_titles);
		serviceIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio282768_track_descriptions);
		serviceIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio282768_track_types);
		serviceIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", "Audio282768_playlist.json");
		serviceIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);

		startRefreshSpinner();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps its list, then scrolls to the row saved
	 * by saveListPosition, or 0 if none was saved.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio282768));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listPosition = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listPosition);
				}
			}

			// Runs only for a pending refreshOnStart request while a service reference is held.
			if (refreshOnStart && playlist != null && audioService != null) {
				// Start playing if the service is idle, or paused on a different list.
				boolean isSame = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isIdle() || (audioService.isPaused() && !isSame)) {
					playTrackAt(0);
				}

				// The flag is cleared even when playback did not start, so the request takes
				// effect at most once.
				refreshOnStart = false;
			}
		}
	}

	/**
	 * Called from onCreate and expandPlaylist, which can run before onCreateOptionsMenu; in that
	 * case onCreateOptionsMenu replays the request.
	 */
	private void startRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.weltavik.sdfasfawetqads.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.weltavik.sdfasfawetqads.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies results from the playlist manager. LOADED and EXPANDED both adopt the manager's
	 * list, reapply the saved modes, sync the list with the service and refresh the rows. LOADED
	 * also saves the list and refreshes the seek bar. NOT_LOADED falls back to expanding, and an
	 * ERROR with status ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String extra;

			String action = intent.getAction();

			// wasPlaying below is computed against the old list, before it is replaced: true when
			// the service has no list or plays one that matches.
			if ("com.weltavik.sdfasfawetqads.Audio282768.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Update the audio service.
				boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Update the activity after loading the activity list.
				Playlist loadedList = Audio282768_PlaylistManager.getCurrentPlaylist();

				if (loadedList != null) {
					playlist = loadedList;

					// Modes come from the preferences, so the loaded file cannot override the
					// user's current shuffle and repeat choices.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist();

					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Writes the adopted list back through the manager right after it is loaded.
					savePlaylist();

					// The service receives the new object only if it had no list or was on the old
					// one, so playback from another screen is not replaced.
					if (wasPlaying) {
						// Hand the new list to the service.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();

					// Resumes blinking if the service is paused on this list after the swap.
					if (audioService != null) {
						if (isPlayingThisPlaylist()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								if (blinkTimer != null) {
									blinkTimer.start();
								}
							}
						}
					}
				}
			} else if ("com.weltavik.sdfasfawetqads.Audio282768.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// There is no local copy of the activity list. Expand it from the resources file.
				expandPlaylist();
			} else if ("com.weltavik.sdfasfawetqads.Audio282768.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Update the audio service.
				boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				// Same adoption as the loaded branch, but without saving and without the seek-bar
				// refresh.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Update the display after expanding the activity list.
				Playlist loadedList = Audio282768_PlaylistManager.getCurrentPlaylist();

				if (loadedList != null) {
					playlist = loadedList;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist();

					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (wasPlaying) {
						// Hand the new list to the service.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner stops whether or not a list arrived.
				stopRefreshSpinner();
			} else if (!"com.weltavik.sdfasfawetqads.Audio282768.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.weltavik.sdfasfawetqads.Audio282768.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR broadcasts reach here, and PLAYLIST_SAVED is ignored. STATUS holds a
				// PlaylistStatus name; valueOf throws on any other string.
				extra = intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS");
				if (extra != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(extra);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Mirrors service broadcasts into the controls, but only while the service plays this
	 * activity's list; broadcasts about any other list are dropped.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String extra;

			String action = intent.getAction();

			if (isPlayingThisPlaylist()) {
				if ("com.weltavik.sdfasfawetqads.broadcast.STATE_CHANGED".equals(action)) {
					extra = intent.getStringExtra("com.weltavik.sdfasfawetqads.extra.STATE");
					intent.getIntExtra("com.weltavik.sdfasfawetqads.extra.PLAYER_TYPE", 0);
					// STATE holds a PlaybackState name; valueOf throws on null or on a name that
					// is not a constant.
					switch (AudioService.PlaybackState.valueOf(extra)) {
						// Preparing already shows pause and a reset time, so the button does not
						// flip back to play while the track buffers.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlaying());
							}
							updatePlayPauseButtons(true);
							if (blinkTimer != null) {
								if (currentTimeView != null) {
									blinkTimer.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}

							if (seekBar != null) {
								seekBar.setProgress(0);
							}

							setCurrentTime("0:00");
							break;
						case Stopped:
							// onStop may have nulled the seek bar, so it is looked up again before
							// it is reset.
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							updatePlayPauseButtons(false);
							if (blinkTimer != null) {
								if (currentTimeView != null) {
									blinkTimer.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}

							// A stop blanks the title unless the title already shows the no_track
							// text.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinkTimer != null) {
								if (currentTimeView != null) {
									blinkTimer.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							break;
						case Paused:
							updatePlayPauseButtons(false);
							if (blinkTimer != null) {
								blinkTimer.start();
							}
							break;
						default:
							break;
					}

					// Every state change redraws all rows.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.weltavik.sdfasfawetqads.broadcast.POSITION_CHANGED".equals(action)) {
					// Ignored while the seek bar is null; a missing position extra reads as 0.
					if (seekBar != null) {
						int position = intent.getIntExtra("com.weltavik.sdfasfawetqads.extra.SEEK_POSITION", 0);

						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				} else if ("com.weltavik.sdfasfawetqads.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.weltavik.sdfasfawetqads.extra.NOW_PLAYING_TEXT");
					// Empty text shows no_track. Non-empty text is blanked while the service is
					// stopped, unless the title already shows no_track, which matches the Stopped
					// case above.
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else if (audioService != null) {
						AudioService.PlaybackState state = audioService.getState();
						if (state == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
					setTrackTitle(text);
				} else if (!"com.weltavik.sdfasfawetqads.broadcast.TRACK_CHANGED".equals(action)
						&& "com.weltavik.sdfasfawetqads.broadcast.ERROR".equals(action)) {
					// Only ERROR reaches this branch and TRACK_CHANGED is ignored; a non-null
					// error message replaces the title.
					String message = intent.getStringExtra("com.weltavik.sdfasfawetqads.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * When an expandable list returns to view, the manager's stored status decides what to do:
	 * EXPANDED starts a new expansion, SAVED reloads the file with a one-day limit, and any other
	 * status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.resume();

			PlaylistStatus status = Audio282768_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Runs each time a managed dialog is shown. For track info it fills each optional row. For the
	 * progress dialog it starts the fetch that later calls showTrackInfo, or posts an error
	 * runnable when no item is pending.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
				// Filled only while showingTrackInfo is set; trackInfoView comes from
				// onCreateDialog, which runs before the first prepare.
				if (showingTrackInfo && trackInfoView != null) {
					TextView tv;

					tv = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (tv != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							tv.setText(trackInfoTitle);
						} else {
							tv.setText(getString(R.string.track_has_no_title));
						}
					}
					// Each optional field follows the same rule: a non-empty value shows its
					// heading, divider and text, while null or empty hides all three.
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (tv != null) {
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (tv != null) {
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (tv != null) {
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (tv != null) {
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (tv != null) {
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);
							// Scroll to saved position.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posting waits until the text has been laid out, so the scroll
								// offset restored after recreation can be reached.
								scrollView.post(new Runnable() {
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
				}
				break;
			case DIALOG_GETTING_TRACK_INFO:
				// Live streams use MetadataTask unless their URL equals lastBadHtml, in which case
				// an empty info is shown at once. Other items use AssetInfoTask for assets and
				// RemoteInfoTask for any other URL.
				if (pendingTrackInfoItem != null) {
					if (pendingTrackInfoItem.type.isLiveStream()) {
						if (isNewHtml(pendingTrackInfoItem.url)) {
							final AudioItem item = pendingTrackInfoItem;
							pendingTrackInfoItem = item;
							Fetcher.FetchListener callback = new Audio282768FetchListener(this, item);

							MetadataTask task = new MetadataTask(callback);
							trackInfoTask = task;
							task.execute(new String[]{item.url});
						} else {
							showTrackInfo(pendingTrackInfoItem, TrackInfo2.empty());
						}
					} else {
						final AudioItem item = pendingTrackInfoItem;
						pendingTrackInfoItem = item;
						TrackInfoListener callback = new Audio282768TrackInfoListener(this, item);

						// Asset paths are prefixed with the playlist folder when one is set; for
						// example, folder "a" and url "b.mp3" open "a/b.mp3".
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(callback);

							trackInfoTask = task;
							try {
								String filename = item.url;
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && !"".equals(folder)) {
									filename = folder + "/" + filename;
								}

								AssetFileDescriptor afd = getAssets().openFd(filename);
								task.execute(new AssetFileDescriptor[]{afd});
							} catch (IOException x) {
								// A missing asset clears the pending state and posts
								// Audio282768ShowTrackInfoRunnable with the item instead of
								// running a task.
								x.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (handler != null) {
									handler.post(new Audio282768ShowTrackInfoRunnable(this, item));
								}
							}
						} else {
							RemoteInfoTask task = new RemoteInfoTask(callback);
							trackInfoTask = task;
							task.execute(new String[]{item.url});
						}
					}
				} else {
					// Reached when no item is pending, for example after restoring without one.
					// The progress dialog is dismissed, with a toast, instead of left spinning.
					if (handler != null) {
						handler.post(new Audio282768TrackInfoErrorRunnable(this));
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Walks the playlist in the background and updates cache records: downloaded flags, resumed
	 * queued downloads, and play states that no longer match the service. It returns whether any
	 * record changed, and onPostExecute then redraws the rows.
	 */
	final class CacheScanTask extends AsyncTask {
		Audio282768 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean shouldUpdate = false;
			// The list and service are read once into locals, but activity.cacheService is read
			// again on each access in the loop.
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;

			if (playlist != null && activity.cacheService != null) {
				boolean deleteIfUnused = CacheSettings.shouldDeleteUnused();
				boolean resumeQueued = CacheSettings.shouldResumeQueued();
				if (audioService != null) {
					boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
					// playingItem is the service's current track only when the service plays this
					// same list.
					AudioItem playingItem = isSameList ? audioService.getCurrentItem() : AudioItem.empty();
					int listSize = playlist.size();
					// isCancelled is checked before each item, so the cancel in onStop ends the
					// walk early.
					for (int i = 0; (i < listSize) && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.url;
							boolean isPlayingItem = audioItem.isSameTrack(playingItem);
							if (activity.cacheService.hasItem(url)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								if (cacheItem.downloaded) {
									// Check whether the file is really downloaded.
									boolean downloaded = false;
									// downloaded stays false unless deleteIfUnused is on and the
									// file exists at the cache path; any false result clears the
									// record's downloaded flag and marks the list for redraw.
									if (deleteIfUnused && activity.cacheService != null && url != null && url.length() > 0) {
										File file = new File(activity.cacheService.getPath(url));
										downloaded = file.exists();
									}
									if (!downloaded) {
										activity.cacheService.setDownloaded(url, false);
										shouldUpdate = true;
									}
								}
								// This is the state read before any setStatus call made for this
								// item in this pass.
								CacheItem.CacheState audioItemState = cacheItem.state;
								if (resumeQueued && audioItemState == CacheItem.CacheState.QUEUED) {
									// Start downloading if set to download queued items.
									if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
										activity.cacheService.startDownload(audioItem.url, false, false);
									}
								} else if ((audioItemState == CacheItem.CacheState.PLAYING || audioItemState == CacheItem.CacheState.STREAMING) && !(isSameList && isPlayingItem)) {
									// Set to not playing if it is not playing in the audio service.
									activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									shouldUpdate = true;
								}
							}
							// The service's current track gets STREAMING, PLAYING or PAUSED from
							// the live state; a stopped service leaves its status as it was.
							if (isSameList && isPlayingItem) {
								// Update playing track.
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
										shouldUpdate = true;
									} else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
										shouldUpdate = true;
									}
								} else if (audioService.isPaused()) {
									activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									shouldUpdate = true;
								}
							}
						}
					}
				} else {
					// Without a service reference only the downloaded flags are checked.
					int listSize = playlist.size();
					for (int i = 0; (i < listSize) && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.url;
							if (activity.cacheService.hasItem(url)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								if (cacheItem.downloaded) {
									// Check whether the file is really downloaded.
									boolean downloaded = false;
									if (deleteIfUnused && activity.cacheService != null && url != null && url.length() > 0) {
										File file = new File(activity.cacheService.getPath(url));
										downloaded = file.exists();
									}
									if (!downloaded) {
										activity.cacheService.setDownloaded(url, false);
										shouldUpdate = true;
									}
								}
							}
						}
					}
				}
			} else {
				if (playlist != null) {
					AudioCacheService cacheService = activity.cacheService;
				}
			}
			return new Boolean(shouldUpdate);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean shouldUpdate = (Boolean) result;

			// A cancelled scan changes nothing on screen, even if it already updated records.
			if (!isCancelled()) {
				if (shouldUpdate && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Hands the activity's list to the service, first copying the service's position into it when
	 * both lists hold the same tracks. An identical service list only has playerState copied. When
	 * isSameAs fails, the method returns without touching the service.
	 */
	private void syncServicePlaylist() {
		if (audioService != null && playlist != null) {
			// Keep a reference to the activity list to set it as the service's list.
			Playlist savedList = playlist;
			// Get the current playlist in the service.
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.checkConsistency();
				if (!serviceList.isIdenticalTo(savedList)) {
					// Only a list with the same items takes over the service's state.
					if (!serviceList.isSameAs(savedList)) {
						return;
					}
					int serviceListCurrentIndex = serviceList.getCurrentIndex();
					// The service list's index is trusted only if its item there is the service's
					// current track. Otherwise the track is looked up in the activity list by
					// item, then by URL, as for a reloaded list whose objects differ but whose
					// URLs match.
					if (serviceListCurrentIndex == -1 || !AudioItem.sameTrack(serviceList.getItem(serviceListCurrentIndex), audioService.getCurrentItem())) {
						// Look up the track the service is on in the activity list.
						AudioItem currentTrack = audioService.getCurrentItem();
						int newCurrentIndex = -1;
						if (currentTrack != null) {
							newCurrentIndex = savedList.indexOf(currentTrack);
							if (newCurrentIndex == -1) {
								newCurrentIndex = savedList.indexOfUri(currentTrack.url);
							}
						}
						serviceListCurrentIndex = newCurrentIndex;
					}
					// An index of -1 or out of range leaves the activity list's current index
					// unchanged.
					if (savedList.isValidIndex(serviceListCurrentIndex)) {
						savedList.setCurrentIndex(serviceListCurrentIndex);
					}
				}
				// Update the playback state.
				savedList.playerState = audioService.getState();
			}
			// Set the activity list to play.
			audioService.setPlaylist(savedList);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL. A stored name that is not a ShuffleMode makes
	 * valueOf throw, and because valueOf never returns null, the fallbacks below run only when no
	 * preferences object is returned.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getSharedPreferences("com.weltavik.sdfasfawetqads.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row (0 when none is), plus the list's player state and
	 * current index, in this activity's private preferences; refreshList reads listIndex back.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listPosition == RecyclerView.NO_POSITION) {
				listPosition = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listPosition);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are stored before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Every pause saves the scroll position and player state.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		saveListPosition();

		retainingConfig = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Cancels any track-info fetch and drops the service reference; onStop has already released
	 * the binding.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
	}

	/**
	 * Share is forced onto the toolbar when visible and removed otherwise. The refresh item is
	 * kept only when needRefreshAction is set, and a spinner requested earlier starts now that the
	 * item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;

			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the saved modes each time the menu opens, so they
	 * follow changes made with the indicator buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int subMenuId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem subItem = subMenu.findItem(subMenuId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int subMenuId;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						subMenuId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						subMenuId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						subMenuId = R.id.repeat_mode_all;
						break;
					default:
						subMenuId = R.id.repeat_mode_off;
						break;
				}
				MenuItem subItem = subMenu.findItem(subMenuId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Returns true for handled items. The shuffle entries leave actionTaken false after acting, so
	 * they are also passed to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean actionTaken = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				actionTaken = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				actionTaken = true;
				break;
			case R.id.refresh:
				// The scroll position is saved before expanding, so refreshList can restore it
				// when the new list arrives.
				saveListPosition();

				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();

				actionTaken = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					actionTaken = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					actionTaken = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					actionTaken = true;
				}
				break;
			case R.id.share:
				// With a service track, the text is listening_to formatted with the now-playing
				// text, then a space and the track URL; for example "Song" and "u" give the
				// formatted "Song" followed by " u". Otherwise it is built from the list's current
				// item, and an empty result falls back to the app name.
				String shareText = "";
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlaying();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasUri()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += currentItem.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					shareText = buildListeningText(currentItem);
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);

				actionTaken = true;
				break;
			default:
				break;
		}
		return actionTaken || super.onOptionsItemSelected(item);
	}

	/**
	 * Example: title "T", artist "A", album "B" gives "T (A, B)", followed by a space and the URI
	 * if the item has one. Without a title, only the URI is used. A non-empty result is wrapped in
	 * listening_to; an empty one stays "".
	 */
	private String buildListeningText(AudioItem item) {
		String shareText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				shareText = title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Set start parenthesis.
				if (hasArtist || hasAlbum || hasYear) {
					shareText += " (";
				}
				// Further examples: year alone gives "T (1999)", and album with year gives "T (B,
				// 1999)".
				if (hasArtist) {
					shareText += artist;
					if (hasAlbum) {
						shareText += ", " + album;
					}
					if (hasYear) {
						shareText += ", " + year;
					}
				} else {
					if (hasAlbum) {
						shareText += album;

						if (hasYear) {
							shareText += ", " + year;
						}
					} else {
						if (hasYear) {
							shareText += year;
						}
					}
				}
				// Set end parenthesis.
				if (hasArtist || hasAlbum || hasYear) {
					shareText += ")";
				}
				if (item.hasUri()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += item.url;
				}
			} else {
				String url = item.url;
				if (url != null && url.length() > 0) {
					shareText = item.url;
				}
			}
		}
		shareText = shareText.length() > 0 ? getString(R.string.listening_to, shareText) : "";
		return shareText;
	}

	/**
	 * Routes the control buttons. Play, pause and stop go through service intents. Prev and next
	 * use the service only while it plays this list, and otherwise just move the list's current
	 * index. The shuffle and repeat indicators cycle the modes and show a toast.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					// Hand the activity list to the service and play its current track.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					int trackIndex = 0;

					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Plays the list's current index, so a track chosen with prev or next while
					// idle is the one that starts.
					serviceIntent.putExtra("com.weltavik.sdfasfawetqads.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : trackIndex);
					serviceIntent.putExtra("com.weltavik.sdfasfawetqads.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Repeat cycles OFF to ONE_TRACK, then ALL_TRACKS, then back to OFF.
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Applies the mode to the activity list and the service list, reshuffling each when shuffle is
	 * turned on, then saves it as PLAYLIST_MODE. When turning shuffle on, a service list whose
	 * order already matches the freshly shuffled activity list is left alone.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList = null;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null) {
			serviceList.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean sameTracks = playlist != null ? serviceList.hasSameOrder(playlist) : false;
				if (!sameTracks) {
					serviceList.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getSharedPreferences("com.weltavik.sdfasfawetqads.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Repeat goes to the service through setRepeatMode rather than by editing the service's list,
	 * and is then stored as REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getSharedPreferences("com.weltavik.sdfasfawetqads.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Same lookup as getShuffleMode: REPEAT_MODE defaults to OFF, and a stored name that is not a
	 * constant makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getSharedPreferences("com.weltavik.sdfasfawetqads.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * SHUFFLE keeps the current drawable and only tints it with activeColor; any other mode resets
	 * the icon and tints it with inactiveColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (mode) {
				case SHUFFLE:
					shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon. ALL_TRACKS shows the plain icon in activeColor,
	 * because the second setColorFilter replaces the first.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (mode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position >= 0) {
			playTrackAt(position);

			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each item uses the row position as its id and an action constant as its group id;
	 * onContextItemSelected dispatches on the group and uses the id as the list index.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);

				menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// A ringtone entry appears only on devices reported as having phone capability.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(DIALOG_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(DIALOG_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(DIALOG_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(DIALOG_SEND_INTENT, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The group id picks the action and the item id is the list index. Ringtone, notification and
	 * alarm pass codes 1, 2 and 3 straight to requestRingtoneAccess, or through
	 * requestWriteSettingsAccess first when the system write-settings grant is missing.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		boolean handled = false;

		AudioItem item = null;
		int listIndex = menuItem.getItemId();
		// AdapterView.INVALID_POSITION is -1; such items go straight to the base class.
		if (listIndex != AdapterView.INVALID_POSITION) {
			switch (menuItem.getGroupId()) {
				case DIALOG_SET_RINGTONE:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestRingtoneAccess(1, listIndex);
						} else {
							requestWriteSettingsAccess(1, listIndex);
						}
					}
					handled = true;
					break;
				case DIALOG_SET_NOTIFICATION:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestRingtoneAccess(2, listIndex);
						} else {
							requestWriteSettingsAccess(2, listIndex);
						}
					}
					handled = true;
					break;
				case DIALOG_SET_ALARM:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestRingtoneAccess(3, listIndex);
						} else {
							requestWriteSettingsAccess(3, listIndex);
						}
					}
					handled = true;
					break;
				case DIALOG_SEND_INTENT:
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							item = playlist.getItem(listIndex);
							if (item != null) {
								String shareText = buildListeningText(item);
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}
					handled = true;
					break;
				case MENU_TRACK_INFO:
					if (playlist != null) {
						item = playlist.getItem(listIndex);
						if (item != null) {
							item.type.isLiveStream();

							// The fetch is started by onPrepareDialog of the progress dialog,
							// which reads pendingTrackInfoItem.
							pendingTrackInfoItem = item;

							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					handled = true;
					break;
				case DIALOG_CACHE:
					if (playlist != null) {
						item = playlist.getItem(listIndex);
						if (item != null && item.isCacheable()) {
							if (!item.type.isLiveStream()) {
								// With the cache service bound, the download starts directly;
								// otherwise a DOWNLOAD intent asks the service, with AUTOPLAY
								// matching the last argument of the direct call.
								if (cacheService != null) {
									cacheService.startDownload(item.url, false, true);
								} else {
									Intent intent = new Intent("com.weltavik.sdfasfawetqads.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.weltavik.sdfasfawetqads.extra.FROM_URI", item.url);
									intent.putExtra("com.weltavik.sdfasfawetqads.extra.AUTOPLAY", true);
									startService(intent);
								}

								getEventName();
								getActivityTitleForAnalytics();
							}
						}
					}
					handled = true;
					break;
				case DIALOG_CACHE_ONLY:
					if (playlist != null) {
						item = playlist.getItem(listIndex);
						if (item != null && item.isCacheable()) {
							if (!item.type.isLiveStream()) {
								if (cacheService != null) {
									cacheService.startDownload(item.url, false, false);
								} else {
									Intent intent = new Intent("com.weltavik.sdfasfawetqads.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.weltavik.sdfasfawetqads.extra.FROM_URI", item.url);
									intent.putExtra("com.weltavik.sdfasfawetqads.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					handled = true;
					break;
				case DIALOG_CACHE_STOP:
					if (playlist != null && cacheService != null) {
						item = playlist.getItem(listIndex);
						if (item != null) {
							cacheService.cancelDownload(item.url);
						}
					}
					handled = true;
					break;
				case DIALOG_PLAY:
					playTrackAt(listIndex);
					handled = true;
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case DIALOG_PLAY_ONLY:
					playTrackAt(listIndex);
					handled = true;
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case DIALOG_PAUSE:
					if (audioService != null && playlist != null) {
						boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
						// Pause, stop and restart act only on the service's current track of this
						// same list.
						if (isSameList && playlist.isCurrentIndex(listIndex)) {
							audioService.startIndex = 0;
							audioService.setAutoplay(false);

							// Pause playback.
							Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(serviceIntent);
						}
					}
					handled = true;
					break;
				case DIALOG_STOP:
					if (audioService != null && playlist != null) {
						boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
						if (isSameList && playlist.isCurrentIndex(listIndex)) {
							audioService.startIndex = 0;
							audioService.setAutoplay(false);

							// Stop playback.
							Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(serviceIntent);
						}
					}
					handled = true;
					break;
				case DIALOG_RESTART:
					if (audioService != null && playlist != null) {
						boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
						boolean refreshList = false;
						// The current track seeks to 0 and also has its cached progress reset; any
						// other row only has its cached progress reset, and only while the cache
						// service is bound.
						if (isSameList && playlist.isCurrentIndex(listIndex)) {
							audioService.startIndex = 0;
							audioService.setAutoplay(false);
							// Restart from the beginning of the track.
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(listIndex), 0);
							}
							refreshList = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(listIndex), 0);
							refreshList = true;
						}
						if (refreshList) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					handled = true;
					break;
				case DIALOG_DELETE_CACHE:
					if (playlist != null) {
						item = playlist.getItem(listIndex);
						if (item != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(item.url);
							} else {
								Intent intent = new Intent("com.weltavik.sdfasfawetqads.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.weltavik.sdfasfawetqads.extra.FROM_URI", item.url);
								startService(intent);
							}
						}
					}
					handled = true;
					break;
				default:
					handled = super.onContextItemSelected(menuItem);
					break;
			}
		} else {
			handled = super.onContextItemSelected(menuItem);
		}
		return handled;
	}

	/**
	 * Before API 23 there is no write-settings grant, so it counts as granted.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	private boolean hasTelephony() {
		// Returns whether the device has phone capability.
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager also counts as having telephony.
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Stores the request, then offers to open the system write-settings screen. The answer returns
	 * through onActivityResult with code 50, which resumes the request; cancel, back or any other
	 * button clears it.
	 */
	private void requestWriteSettingsAccess(int ringtoneType, int listIndex) {
		pendingType = ringtoneType;
		pendingIndex = listIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingType = -1;
						pendingIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI opens the settings page for this app only.
						intent.setData(Uri.parse("package:com.weltavik.sdfasfawetqads"));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingType = -1;
						pendingIndex = -1;
						break;
				}

			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				pendingType = -1;
				pendingIndex = -1;
			}
		});
	}

	/**
	 * With storage permission already granted, it sets the sound at once and clears the request.
	 * Otherwise it asks for the permission, after an explanation dialog when the system says one
	 * is due, using the type code as the request code so onRequestPermissionsResult knows which
	 * kind to set.
	 */
	private void requestRingtoneAccess(int ringtoneType, int listIndex) {
		pendingType = ringtoneType;
		pendingIndex = listIndex;

		// Setting a sound needs write access to external storage.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingType = -1;
								pendingIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio282768.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
								break;
							default:
								pendingType = -1;
								pendingIndex = -1;
								break;
						}

					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingType = -1;
						pendingIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			}
		} else {
			// Maps the codes to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm; any
			// other code does nothing.
			switch (ringtoneType) {
				case 1:
					setRingtoneFromItem(listIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneFromItem(listIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneFromItem(listIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			pendingType = -1;
			pendingIndex = -1;
		}
	}

	/**
	 * Checks in turn for mounted external storage, a list, a valid item, a non-live item and, for
	 * ringtones, telephony; each failure shows its own toast. Success hands the item, folder and
	 * type to SetRingtoneService.
	 */
	private void setRingtoneFromItem(int listIndex, int ringtoneType) {
		// "mounted" is the value of Environment.MEDIA_MOUNTED.
		if ("mounted".equals(Environment.getExternalStorageState())) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(listIndex)) {
					item = playlist.getItem(listIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						// The selected item is a live stream.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {
						if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent serviceIntent = new Intent(this, SetRingtoneService.class);
							serviceIntent.putExtra("com.weltavik.sdfasfawetqads.SetRingtoneService.AUDIO_ITEM", item);
							serviceIntent.putExtra("com.weltavik.sdfasfawetqads.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							serviceIntent.putExtra("com.weltavik.sdfasfawetqads.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(serviceIntent);
						} else {
							// Make sure the device has phone capability if we're setting a ringtone.
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager type constants are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeName(int ringtoneType) {
		String typeName;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return typeName;
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; dismissing
	 * without a button goes to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Called when a fetch ends, possibly off the UI thread. It clears the task state at once and
	 * posts the dialog work to the handler. Artist, album and year are blanked so their rows stay
	 * hidden, and the description comes from the item.
	 */
	void showTrackInfo(AudioItem item, TrackInfo2 info) {
		// Task is now done.
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// Build an info string and show it.
					String newLine = System.getProperty("line.separator");

					if (info == null || info == TrackInfo2.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						if (info.getDescription().length() > 0) {
							trackInfoTitle = item.title + newLine + newLine + info.getDescription();
						} else {
							trackInfoTitle = item.title;
						}

						// A non-zero online value picks the online string; listener counts and
						// bitrate follow on four more lines, joined by the system line separator.
						trackInfoShoutcast = (info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
								getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
								getString(R.string.metadata_bitrate, info.bitrate);
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					// Scroll to the top.
					trackInfoScrollY = 0;

					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);

					isNewHtml(item.url);
				}
			});
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				// Create the toast if necessary.
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * True for a non-null URL that differs from lastBadHtml; while lastBadHtml is null, every
	 * non-null URL counts as new.
	 */
	private boolean isNewHtml(String lastHtml) {
		return lastHtml != null && !lastHtml.equals(lastBadHtml);
	}

	/**
	 * Dialog ids and context-menu group ids are separate number spaces, so DIALOG_TRACK_INFO and
	 * DIALOG_SET_NOTIFICATION can both be 2 without clashing in any switch.
	 */
	private final static int DIALOG_TRACK_INFO = 2;

	private final static int DIALOG_GETTING_TRACK_INFO = 3;

	private final static int DIALOG_SET_RINGTONE = 1;

	private final static int DIALOG_SET_NOTIFICATION = 2;

	private final static int DIALOG_SET_ALARM = 3;

	private final static int MENU_TRACK_INFO = 6;

	private final static int DIALOG_PLAY = 14;

	private final static int DIALOG_PAUSE = 16;

	private final static int DIALOG_STOP = 17;

	private final static int DIALOG_RESTART = 18;

	private final static int DIALOG_PLAY_ONLY = 15;

	private final static int DIALOG_CACHE = 11;

	private final static int DIALOG_CACHE_ONLY = 12;

	private final static int DIALOG_DELETE_CACHE = 19;

	private final static int DIALOG_CACHE_STOP = 13;

	private final static int DIALOG_SEND_INTENT = 4;

	/**
	 * Set on connect and nulled only in onDestroy; nearly every service call checks it for null
	 * first.
	 */
	private AudioService audioService;

	/**
	 * Texts for the track-info dialog, written by showTrackInfo and kept across recreation through
	 * the saved state.
	 */
	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * True from showTrackInfo until the dialog's OK or cancel; it gates onPrepareDialog filling
	 * and the scroll save.
	 */
	boolean showingTrackInfo;

	/**
	 * Vertical scroll of the dialog content. It is saved on recreation, reapplied after layout,
	 * and reset to 0 by showTrackInfo.
	 */
	int trackInfoScrollY;

	/**
	 * Item whose info is being fetched. Non-null means the progress dialog should start its fetch,
	 * and it is saved as a Parcelable so a recreated screen can restart it.
	 */
	AudioItem pendingTrackInfoItem;

	/**
	 * The running fetch, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Declared volatile, so a write made on another thread is seen by isNewHtml.
	 */
	volatile String lastBadHtml;

	/**
	 * Returns "audio_event"; the callers in this class discard the result.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	///////////////////////////////////////////////////////////////////////////////
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Writes the track-info state and menu flags that onCreate reads back; the keys must stay
		// in step with those reads.
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll is read from the live view only while the dialog is showing; otherwise no
		// offset is written and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();

				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);

		outState.putString("TrackInfoAlbum", trackInfoAlbum);

		outState.putString("TrackInfoArtist", trackInfoArtist);

		outState.putString("TrackInfoYear", trackInfoYear);

		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);

		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Code 50 returns from the write-settings screen. With the grant and a stored request, the
	 * request resumes through requestRingtoneAccess; without the grant, it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingType != -1 && pendingIndex != -1) {
						requestRingtoneAccess(pendingType, pendingIndex);
					}
				} else {
					// We do not have the required permission.
					pendingType = -1;
					pendingIndex = -1;
				}
				break;
			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Codes 1 to 3 are the sound type codes; a grant sets that kind of sound for pendingIndex. The
	 * pending request is cleared whatever the outcome, including for codes handled by the base
	 * class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingType = -1;
		pendingIndex = -1;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Creates the two managed dialogs once; later shows reuse them through onPrepareDialog until
	 * removeDialog drops them. OK and cancel on the info dialog clear showingTrackInfo, so it is
	 * neither refilled nor saved as open.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling with a fetch running cancels it and removes the dialog, so the next
				// show builds a fresh one; without a task, the cancel only closes the dialog.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;

							pendingTrackInfoItem = null;

							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

}
