/*
 * Audio player screen that lists a playlist in a RecyclerView, drives playback through a bound
 * AudioService, shows cache state from a bound AudioCacheService, and loads, expands and saves the
 * playlist by sending intents to Audio282819_PlaylistManager and handling its broadcasts. The
 * playlist field is shared state: the receivers and the service connection replace it and hand it
 * to the service through syncServicePlaylist or setPlaylist. onStart binds both services and
 * registers three receivers, and onStop saves, unbinds and unregisters them. Track info runs from
 * context menu to progress dialog, background task and listener, then the info dialog; ringtone
 * setting passes two permission steps before SetRingtoneService.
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

/**
 * Implements the click and adapter interfaces itself: onCreate sets it as the click listener of
 * the control buttons, and setupAdapter passes it to PlaylistAdapter, so row taps arrive in
 * onItemClick and row context menus in onCreateItemContextMenu.
 */
public class Audio282819 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		public AudioCacheServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	/**
	 * Registered in onStart for the five manager broadcasts and unregistered in onStop. LOADED and
	 * EXPANDED both adopt Audio282819_PlaylistManager.getCurrentPlaylist() as the playlist, keep
	 * the shuffle and repeat modes in effect, sync it to the service and rebind the list; LOADED
	 * also saves it back, EXPANDED also stops the refresh spinner. NOT_LOADED falls back to
	 * expanding from the resource arrays, and SAVED is ignored.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		public PlaylistManagerReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (Audio282819.PM_PLAYLIST_LOADED.equals(action)) {

				// Computed before playlist is replaced, so it compares the service against the old
				// playlist: true when the service holds no playlist or that old one, in which case
				// the service is moved onto the new playlist below.
				boolean hasSameAudioPlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// The modes are read before the swap and written onto the loaded playlist, so it
				// plays with the modes in use now rather than any it carried.
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode order = getShuffleMode();

				Playlist loadedPlaylist = Audio282819_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = order;
					syncServicePlaylist(playlist);

					setupAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();

					if (hasSameAudioPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();

					// After the rebind, a service paused on this playlist has its blinker stopped,
					// matching the Paused branch of AudioServiceReceiver.
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						stopBlinking();
					}
				}

			} else if (Audio282819.PM_PLAYLIST_NOT_LOADED.equals(action)) {

				// No saved playlist was loaded, so it is rebuilt from the resource arrays; the
				// reply is handled below as PLAYLIST_EXPANDED, or as an ERROR whose
				// ERROR_EXPANDING status also stops the spinner.
				expandPlaylist();

			} else if (Audio282819.PM_PLAYLIST_EXPANDED.equals(action)) {

				boolean hasSameAudioPlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode order = getShuffleMode();

				Playlist loadedPlaylist = Audio282819_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = order;
					// Unlike LOADED, the expanded playlist is not saved here; the request sent by
					// expandPlaylist carries SAVE_AFTER_EXPANDING instead.
					syncServicePlaylist(playlist);

					setupAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (hasSameAudioPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Stops the spinner even when no playlist came back.
				stopRefreshAnimation();

			} else if (PM_PLAYLIST_SAVED.equals(action)) {

			} else if (PM_ERROR.equals(action)) {
				// The STATUS extra carries a PlaylistStatus constant name; valueOf throws
				// IllegalArgumentException on any other text. Only ERROR_EXPANDING is acted on,
				// ending the spinner that expandPlaylist started; other errors leave the screen as
				// it is.
				String status = intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus statusE = PlaylistStatus.valueOf(status);
					switch (statusE) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}

	}

	/**
	 * Background pass over the playlist that brings AudioCacheService entries in line with the
	 * player and the cache files on disk. AudioCacheServiceConnection starts it once the cache
	 * service is bound, and onStop cancels it; the loop checks isCancelled() on each item. It
	 * returns true when any entry changed, and onPostExecute then redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {

		/**
		 * Must be set before execute(), as AudioCacheServiceConnection does; doInBackground
		 * dereferences it without a check.
		 */
		Audio282819 activity;

		@Override
		protected final Boolean doInBackground(Object... params) {
			boolean updated;
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;
			if (playlist != null && activity.cacheService != null) {
				boolean slimDown = CacheSettings.isCleanupEnabled();
				boolean pump = CacheSettings.isQueueEnabled();
				if (audioService != null) {
					// When the service plays another playlist, currentItem is AudioItem.empty(),
					// and with sameList false no entry is treated as the current one below.
					boolean sameList = playlist.isSameAs(audioService.getPlaylist());
					AudioItem currentItem = sameList ? audioService.getCurrentItem() : AudioItem.empty();
					int numItems = playlist.size();
					updated = false;
					for (int i = 0; i < numItems && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String url = item.url;
							boolean current = item.isSameAs(currentItem);
							if (activity.cacheService.hasItem(url)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								// Clears the downloaded flag unless cleanup is enabled and the
								// cached file exists. For example, with cleanup enabled and the
								// file missing the flag is cleared; with cleanup disabled it is
								// cleared for every downloaded entry.
								if (cacheItem.downloaded && !(slimDown && activity.isCachedFilePresent(url))) {
									activity.cacheService.setDownloaded(url, false);
									updated = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// With queueing enabled, a QUEUED entry starts downloading if the
								// item is downloadable and not live, using the same arguments as
								// context menu group 12. Otherwise an entry left PLAYING or
								// STREAMING is set to STOPPED unless it is the service's current
								// item on this playlist.
								if (pump && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLive()) {
										activity.cacheService.startDownload(item.url, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!sameList || !current)) {
									activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}
							// The current item then takes its state from the service: STREAMING or
							// PLAYING while playing, PAUSED when paused; any other service state
							// leaves it as set above.
							if (sameList && current) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
										updated = true;
									} else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
										updated = true;
									}
								} else if (audioService.isPaused()) {
									activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service, only the downloaded flags are checked, by the
					// same rule as above; play states are left alone.
					int numItems = playlist.size();
					updated = false;
					for (int i = 0; i < numItems && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String url = item.url;
							if (activity.cacheService.hasItem(url) && activity.cacheService.getCacheItem(url).downloaded
									&& !(slimDown && activity.isCachedFilePresent(url))) {
								activity.cacheService.setDownloaded(url, false);
								updated = true;
							}
						}
					}
				}
			} else {
				updated = false;
			}
			return new Boolean(updated);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean updated) {
			// A cancelled run is dropped, and nothing is redrawn when no entry changed or the list
			// view is gone; notifyDataSetChanged rebinds every row so new cache states show.
			if (!isCancelled() && updated && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

	/**
	 * Registered in onStart and unregistered in onStop. Every broadcast is ignored unless the
	 * service is playing this activity's playlist, so playback started from another playlist
	 * leaves these controls untouched.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		public AudioServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (isPlayingThisPlaylist()) {
				if ("com.weltavik.sdfasfawetqads.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.weltavik.sdfasfawetqads.extra.STATE");
					intent.getIntExtra("com.weltavik.sdfasfawetqads.extra.PLAYER_TYPE", 0);

					// The STATE extra holds a PlaybackState name; a missing extra or an unknown
					// name makes valueOf throw.
					AudioService.PlaybackState stateE = AudioService.PlaybackState.valueOf(state);
					switch (stateE) {
					// A new track is loading: take its title from the service, show the pause
					// button, blink the time label and reset the position to 0:00.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}

						updatePlayPauseButtons(true);
						startBlinking();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// On stop the title is cleared, except when it already shows the no_track
					// text.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						startBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						startBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						stopBlinking();
						break;
					default:
						break;
					}

					// Relies on recyclerView from onCreate. Every handled state change redraws all
					// rows so the list reflects the new playback state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.weltavik.sdfasfawetqads.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The position from the extra drives both the seek bar and the
						// current-time text; a missing extra gives 0.
						int seekPosition = intent.getIntExtra("com.weltavik.sdfasfawetqads.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				} else if ("com.weltavik.sdfasfawetqads.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.weltavik.sdfasfawetqads.extra.NOW_PLAYING_TEXT");

					// An empty or missing text shows no_track. A non-empty text arriving while the
					// service is stopped is blanked unless the title already reads no_track:
					// stopped with title "Song A", new text "Song B" gives an empty title.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else {
						if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								nowPlayingText = "";
							}
						}
					}
					setTrackTitle(nowPlayingText);
				} else if ("com.weltavik.sdfasfawetqads.broadcast.TRACK_CHANGED".equals(action)) {

				} else if ("com.weltavik.sdfasfawetqads.broadcast.ERROR".equals(action)) {
					// A missing message leaves the title unchanged.
					String errorMessage = intent.getStringExtra("com.weltavik.sdfasfawetqads.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}

	}

	private static boolean firstLaunch = true;

	private static AndromoActivity.ParentChecker sharedHelper = new AndromoActivity.ParentChecker();
	private static final String CLASSNAME = "com.weltavik.sdfasfawetqads.Audio282819";

	/**
	 * Named preferences file for the shuffle and repeat mode names; list position and player state
	 * go to getPreferences instead, in savePlaybackState.
	 */
	public static final String PREFERENCES_NAME = "com.weltavik.sdfasfawetqads.AudioActivity";

	private static final String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

	/**
	 * Service actions sent to Audio282819_PlaylistManager; the broadcasts below are what
	 * PlaylistManagerReceiver listens for, registered with the same strings in onStart.
	 */
	private static final String PM_LOAD = CLASSNAME + ".PlaylistManager.action.LOAD";
	private static final String PM_EXPAND = CLASSNAME + ".PlaylistManager.action.EXPAND";
	private static final String PM_SAVE = CLASSNAME + ".PlaylistManager.action.SAVE";

	private static final String PM_PLAYLIST_LOADED = CLASSNAME + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PM_PLAYLIST_NOT_LOADED = CLASSNAME + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PM_PLAYLIST_EXPANDED = CLASSNAME + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PM_PLAYLIST_SAVED = CLASSNAME + ".PlaylistManager.broadcast.PLAYLIST_SAVED";

	private static final String PM_ERROR = CLASSNAME + ".PlaylistManager.broadcast.ERROR";

	/**
	 * Ids for showDialog; onCreateDialog builds and onPrepareDialog fills each, and removeDialog
	 * is used so each showing is built afresh.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86,400,000; the max age passed to loadPlaylist on a normal
	 * start and on restart.
	 */
	private static final long ONE_DAY_MILLIS = 86400000L;

	private CacheSession cacheLoader;
	private AudioCacheService cacheService;
	private AudioService audioService;
	private CacheSyncTask cacheTask;
	private View trackInfoView;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * serviceBinding is set when bindService is called and serviceBound once connected; onStop
	 * unbinds when either is set, so a bind still in progress is released too.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * pendingPermissionType holds the playlist position the sound should come from, not a type;
	 * setAsSound receives it as its index. Both fields are -1 when no ringtone request is pending,
	 * and every cancel or completion path resets both.
	 */
	private int pendingPermissionType = -1;
	private int pendingRequestCode = -1;
	private boolean showShareMenu = true;
	private boolean cacheBound;

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Last text given to setTrackTitle, kept even when the view is missing; it is saved in
	 * instance state and compared with no_track to decide whether to blank the title.
	 */
	private String statusText;
	/**
	 * Contents of the track info dialog: set by applyTrackInfo or TrackInfoReadyListener, read by
	 * onPrepareDialog, and saved and restored with the instance state so the dialog survives
	 * recreation.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoDescription;
	String trackInfoTitle;
	String trackInfoYear;
	String trackInfoShoutcast;
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched; it is set before the progress dialog is shown, read by
	 * onPrepareDialog to start the fetch, and cleared once the info arrives or the fetch is
	 * cancelled.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Url of the last live-stream metadata fetch that failed with ERROR_PAGE or ERROR_READ;
	 * isNewTrackInfo compares against it so that url is not fetched again. Saved in instance
	 * state.
	 */
	volatile String lastErrorHtml;
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh spinner is requested before the refresh menu item exists;
	 * onCreateOptionsMenu starts it once the item is there.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; true only for an expandable playlist.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	private boolean playlistNeedsRefresh;
	int nowPlayingLabelId = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * True while the track info dialog should be showing; cleared by its OK button or cancel, and
	 * onPrepareDialog fills the dialog only when it is set.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private PlayerType playerType = PlayerType.STREAM;

	private boolean retainingInstance;

	public Audio282819() {
	}

	/**
	 * Builds the share and status text. For example, title "T", album "Al", artist "Ar" and year
	 * "Y" give "T (Al, Ar, Y)". With only the artist it gives "T (Ar)", and with none of the three
	 * just "T". Remote items get a space and their url appended. Without a title, the url is used,
	 * or an empty string. A non-empty result is wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {

		String nowPlayingText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {

				boolean gotAlbum = false;
				boolean gotArtist = false;
				boolean gotYear = false;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				if (album != null && album.length() > 0) {
					gotAlbum = true;
				}
				if (artist != null && artist.length() > 0) {
					gotArtist = true;
				}
				if (year != null && year.length() > 0) {
					gotYear = true;
				}
				if (gotAlbum || gotArtist || gotYear) {
					nowPlayingText = title + " (";
					if (gotAlbum) {
						nowPlayingText += album;
						if (gotArtist) {
							nowPlayingText += ", " + artist;
						}
						if (gotYear) {
							nowPlayingText += ", " + year;
						}
					} else if (gotArtist) {
						nowPlayingText += artist;
						if (gotYear) {
							nowPlayingText += ", " + year;
						}
					} else if (gotYear) {
						nowPlayingText += year;
					}
					nowPlayingText += ")";
				} else {
					nowPlayingText = title;
				}
				if (item.isRemote()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += item.url;
				}
			} else {
				String url = item.url;
				if (url != null && url.length() > 0) {
					nowPlayingText = item.url;
				} else {
					nowPlayingText = "";
				}
			}

		}
		nowPlayingText = nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
		return nowPlayingText;
	}

	/**
	 * A null url never counts as new. Otherwise it is new when it differs from lastErrorHtml.
	 */
	private boolean isNewTrackInfo(String html) {
		return html != null && !html.equals(lastErrorHtml);
	}

	/**
	 * Lowercases to "audio_event".
	 */
	private static String getEventTag() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Asks Audio282819_PlaylistManager to build the playlist from the four track resource arrays,
	 * passing the JSON file name and the SAVE_AFTER_EXPANDING flag. Before the service starts, a
	 * playlist built from the expander with this activity's id, modes and class becomes the
	 * manager's current playlist. The spinner started here stops on PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(Audio282819.PM_EXPAND, null, getApplicationContext(), Audio282819_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio282819.this);
		expander.id = "Audio282819/playlist_768761_703316_282819";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClass = getClass().getName();
		Audio282819_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILES_RES_ID", R.array.Audio282819_track_files);
		intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio282819_track_titles);
		intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio282819_track_descriptions);
		intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio282819_track_types);
		intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", "Audio282819_playlist.json");
		intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * The service plays this screen's list only when both exist and isSameAs matches them;
	 * receivers and controls use this to ignore other playback.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * False for a null or empty url or when no cache service is bound; otherwise whether a file
	 * exists at the cache path.
	 */
	private boolean isCachedFilePresent(String url) {
		return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getCacheFilePath(url)).exists();
	}

	/**
	 * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE does not. Decides whether
	 * the ringtone menu entry appears and whether setAsSound refuses a ringtone.
	 */
	private boolean isPhone() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Asks the manager to read the saved playlist file, giving the max age in milliseconds it
	 * should accept; PlaylistManagerReceiver handles the answer as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED, the latter falling back to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent(Audio282819.PM_LOAD, null, this, Audio282819_PlaylistManager.class);
		intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", "Audio282819_playlist.json");
		intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Fills the dialog fields for a live stream. With info, the title gets two line separators and
	 * the stream description appended when that description is non-empty, and trackInfoShoutcast
	 * gets the status lines; without it only the title is kept. Artist, album and year are always
	 * cleared.
	 */
	private void applyTrackInfo(AudioItem item, TrackInfo2 info) {
		if (info != null && info != TrackInfo2.empty()) {
			String separator = System.getProperty("line.separator");
			if (info.getDescription().length() > 0) {
				// Example: title "Radio" and description "Jazz" give "Radio", two line separators,
				// then "Jazz".
				trackInfoTitle = item.title + separator + separator + info.getDescription();
			} else {
				trackInfoTitle = item.title;
			}
			// An online value of 0 shows as offline, any other as online. The four lines after
			// it are listener and bitrate counts.
			trackInfoShoutcast = new StringBuilder()
					.append(info.online != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(separator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
					.append(separator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
					.append(separator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
					.append(separator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
					.toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the task and pending item at once, then posts the dialog work to handler, which was
	 * created on the activity's thread, so removeDialog and showDialog run there whichever thread
	 * calls this.
	 */
	void postTrackInfoDialog(final AudioItem item, final TrackInfo2 info) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					applyTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewTrackInfo(item.url);
				}
			});
		}
	}

	/**
	 * Hands the loaded playlist to the service while keeping the track it plays; a service without
	 * a playlist just receives it. If the service's playlist neither matches playlist nor isSameAs
	 * the loaded one, nothing changes. When it only isSameAs, the playing position is the
	 * service's current index if that slot still holds the current item, else the item's index in
	 * the loaded playlist, else indexOfTitle with its url; index -1 and the item found at 5 gives
	 * 5. A valid index is set and the player state copied before setPlaylist.
	 */
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		if (audioService != null && loadedPlaylist != null) {
			Playlist audioPlayPlaylist = audioService.getPlaylist();
			if (audioPlayPlaylist != null) {

				Playlist.reset();
				if (!audioPlayPlaylist.matches(playlist)) {
					if (!audioPlayPlaylist.isSameAs(loadedPlaylist)) {
						return;
					}
					int playingIndex = audioPlayPlaylist.getCurrentIndex();
					if (playingIndex == -1
							|| !AudioItem.areSame(audioPlayPlaylist.getItem(playingIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							playingIndex = loadedPlaylist.indexOf(item);
							if (playingIndex == -1) {
								playingIndex = loadedPlaylist.indexOfTitle(item.url);
							}
						} else {
							playingIndex = -1;
						}
					}

					if (loadedPlaylist.isValidIndex(playingIndex)) {
						loadedPlaylist.setCurrentIndex(playingIndex);
					}
				}
				loadedPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Picks the two tints and applies them: -1 means no swatch, so defaultTint comes from the
	 * toolbar theme's text colour when that theme attribute is set, and otherwise keeps its
	 * current value. accentTint is the theme's secondary text colour, or defaultTint without a
	 * toolbar theme; it goes on the shuffle and repeat indicators, defaultTint on the other
	 * controls.
	 */
	private void applyThemeColors(int swatchColor) {

		if (swatchColor == -1) {
			int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				defaultTint = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
			}
		} else {
			defaultTint = swatchColor;
		}

		accentTint = defaultTint;
		int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			accentTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), defaultTint);
		}

		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(defaultTint);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(defaultTint);
		}
		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(defaultTint);
		}
	}

	/**
	 * Selects index, then, when the adapter has an item there and the service is bound, gives the
	 * service this playlist and sends a play intent with that index. Nulling trackTitleView makes
	 * the next updateSeekBar refetch the title from the service. If not yet bound, it binds with
	 * the same intent and updateSeekBar runs from onServiceConnected.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setRestartOnPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.weltavik.sdfasfawetqads.extra.TRACK_INDEX", index);
			startService(intent);

			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Reads the mode name stored under REPEAT_MODE_KEY, defaulting to OFF; valueOf throws for a
	 * name that is not a RepeatMode. The playlist, then the service, then OFF are used only when
	 * that read yields null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeat = null;

		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null) {
			repeat = Playlist.RepeatMode.valueOf(preferences.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
		}

		if (repeat == null) {

			if (playlist != null) {
				repeat = playlist.repeatMode;
			} else if (audioService != null) {
				repeat = audioService.getRepeatMode();
			} else {
				repeat = Playlist.RepeatMode.OFF;
			}
		}
		return repeat;
	}

	/**
	 * Same rules as getRepeatMode. A name that is not a ShuffleMode constant makes valueOf
	 * throw, and the default is SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString(SHUFFLE_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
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

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * The pending fields are set first because the rationale dialog's OK button and
	 * onRequestPermissionsResult read them later. Without the storage grant it asks, showing the
	 * file_save_permission_request rationale first when the platform says to; with it, the request
	 * code picks the RingtoneManager type and setAsSound runs at once, with type as the playlist
	 * position.
	 */
	private void requestStoragePermission(int requestCode, int type) {
		pendingRequestCode = requestCode;
		pendingPermissionType = type;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Negative or any other answer clears the pending request; only OK goes on
						// to the system permission prompt.
						switch (id) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingPermissionType = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio282819.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
							break;
						default:
							pendingRequestCode = -1;
							pendingPermissionType = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingPermissionType = -1;
					}
				};
				showPermissionDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
			} else {

				// No rationale needed: the system prompt appears directly and answers in
				// onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		} else {

			switch (requestCode) {
			case REQUEST_RINGTONE:
				setAsSound(type, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_NOTIFICATION_SOUND:
				setAsSound(type, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_ALARM_SOUND:
				setAsSound(type, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestCode = -1;
			pendingPermissionType = -1;
		}
	}

	/**
	 * The manager's current playlist is set to this one before SAVE is sent; the PLAYLIST_SAVED
	 * reply is ignored.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(Audio282819.PM_SAVE, null, this, Audio282819_PlaylistManager.class);
		intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", "Audio282819_playlist.json");
		Audio282819_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stores in the activity's own preferences the first fully visible row (0 when none is, since
	 * the call gives -1) and, with a playlist, its player state name and current index.
	 * setupAdapter scrolls back to listIndex; commit writes synchronously.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {

			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other throws
	 * IllegalArgumentException, and every caller here passes one of the three.
	 */
	private String getSoundTypeName(int soundType) {
		String response;
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			response = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			response = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			response = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return response;
	}

	/**
	 * The time and title setters look their view up once and cache it; onStop clears the cached
	 * title view so it is looked up again.
	 */
	private void setTotalTimeText(String s) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(s);
		}
	}

	private void setCurrentTimeText(String s) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(s);
		}
	}

	/**
	 * statusText is updated even when no title view exists, so the saved state and the no_track
	 * comparisons see the latest text.
	 */
	private void setTrackTitle(String s) {
		statusText = s;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(s);
		}
	}

	/**
	 * Exactly one of play and pause is visible: pause only when playing is true and the service is
	 * on this playlist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Needs currentTimeView already found by setCurrentTimeText; otherwise nothing starts. The
	 * label is made visible as the blink begins.
	 */
	private void startBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void stopBlinking() {
		if (blinker != null) {
			blinker.stop();
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Refreshes the seek bar from the service, looking it up again every call. It is enabled only
	 * while the service plays this playlist; then max is the duration, a position or duration of
	 * -1 shows 0:00, and while playing progressUpdater is scheduled one second later. The change
	 * listener is reinstalled each time, and user drags seek the service only while it still plays
	 * this playlist.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasCurrentTrack()) {
					seekBar.setMax(audioService.getDuration());
					// Fetches the title only when the cached view was cleared, as playTrackAt and
					// onStop do.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getTrackTitle());
					}
					int seekPosition = audioService.getSeekPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar bar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	@Override
	public void onClick(View view) {
		if (view != null) {

			switch (view.getId()) {
			// Play hands the whole playlist to the service and starts at its current index, or 0
			// without a playlist.
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.weltavik.sdfasfawetqads.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.weltavik.sdfasfawetqads.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventTag();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.prev:
				// While the service plays something else, prev and next only move the selection
				// within this playlist and redraw the rows; nothing is played.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.next:
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, each with a toast naming the new
			// state.
			case R.id.indicator_shuffle:
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				Playlist.RepeatMode repeat = getRepeatMode();
				switch (repeat) {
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
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onItemClick(int position) {
		// A negative position such as -1 is ignored.
		if (position >= 0) {
			playTrackAt(position);

			getEventTag();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Adds entries for a valid row; each entry's item id is the row position and its group id
	 * selects the action in onContextItemSelected: 6 track info, 1 ringtone (phones only), 2
	 * notification sound, 3 alarm, 4 share. Track info is added only when the row has an item.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);

				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (showRingtoneAction && isPhone()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationAction) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmAction) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareAction) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Reposts itself every 1000 ms while the service is playing and stops the chain once it is
	 * not; updateSeekBar starts it again. It needs the seek bar, which onStop clears.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getSeekPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
	/**
	 * Request codes: 50 is for the write-settings screen in onActivityResult; 1 to 3 serve both as
	 * permission request codes and as pendingRequestCode values.
	 */
	private static final int REQUEST_GRANT_PERMISSION = 50;
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_ALARM_SOUND = 3;

	/**
	 * One Toast is kept and reused by showToast, each mode change setting new text on it.
	 */
	private Toast toast = null;

	private int defaultTint = 0xdfffffff;
	private int accentTint = 0xdfffffff;
	private boolean showRingtoneAction = true;
	private boolean showNotificationAction = true;
	private boolean showAlarmAction = true;
	private boolean showShareAction = true;
	private boolean blinkVisible = false;
	/**
	 * Created with the activity thread's looper when the activity is constructed;
	 * postTrackInfoDialog and onPrepareDialog post UI work through it.
	 */
	private final Handler handler = new Handler();
	private int toolbarColor;
	private int displayRotation = -1;

	// Toggles the current-time label on and off while playback is paused or loading.
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio282819_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Return from the write-settings screen. With the permission now granted, the saved request
	 * continues to the storage permission step; otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_GRANT_PERMISSION) {
			if (canWriteSettings()) {

				if (pendingRequestCode != -1 && pendingPermissionType != -1) {
					requestStoragePermission(pendingRequestCode, pendingPermissionType);
				}
			} else {
				pendingRequestCode = -1;
				pendingPermissionType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The item id is the row position set in onCreateItemContextMenu and the group id picks the
	 * action. Groups 1 to 3 need write-settings permission first, then storage. Unknown groups or
	 * INVALID_POSITION fall through to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {

		boolean handled = false;
		int position = menuItem.getItemId();
		if (position != AdapterView.INVALID_POSITION) {
			handled = true;
			int groupId = menuItem.getGroupId();
			switch (groupId) {
			case 1:
				if (showRingtoneAction) {
					if (canWriteSettings()) {
						requestStoragePermission(REQUEST_RINGTONE, position);
					} else {
						requestWriteSettingsPermission(REQUEST_RINGTONE, position);
					}
				}
				break;
			case 2:
				if (showNotificationAction) {
					if (canWriteSettings()) {
						requestStoragePermission(REQUEST_NOTIFICATION_SOUND, position);
					} else {
						requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, position);
					}
				}
				break;
			case 3:
				if (showAlarmAction) {
					if (canWriteSettings()) {
						requestStoragePermission(REQUEST_ALARM_SOUND, position);
					} else {
						requestWriteSettingsPermission(REQUEST_ALARM_SOUND, position);
					}
				}
				break;
			case 4:
				if (showShareAction) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							// Share text is the item's listening_to line, or listening_to with the
							// app name when the item yields no text.
							String nowPlayingText = buildNowPlayingText(item);
							String text = nowPlayingText;
							if (text.length() == 0) {
								text = getString(R.string.listening_to, AppUtils.getAppName(this, nowPlayingLabelId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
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
				break;
			case 6:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						item.type.isLive();
						// The progress dialog is shown; onPrepareDialog then starts the fetch for
						// pendingTrackItem.
						pendingTrackItem = item;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					// Groups 11 and 12 download a downloadable, non-live item, with autoplay on
					// for 11 and off for 12; without a bound cache service the same request goes
					// as an intent to AudioCacheService.
					if (item != null && item.isDownloadable() && !item.type.isLive()) {
						if (cacheService != null) {
							cacheService.startDownload(item.url, false, true);
						} else {
							Intent intent = new Intent("com.weltavik.sdfasfawetqads.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.weltavik.sdfasfawetqads.extra.FROM_URI", item.url);
							intent.putExtra("com.weltavik.sdfasfawetqads.extra.AUTOPLAY", true);
							startService(intent);
						}
						getEventTag();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isDownloadable() && !item.type.isLive()) {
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
				break;
			case 13:
				if (playlist != null && cacheService != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						cacheService.cancelDownload(item.url);
					}
				}
				break;
			case 14:
				playTrackAt(position);
				getEventTag();
				getActivityTitleForAnalytics();
				break;
			case 15:
				playTrackAt(position);
				getEventTag();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause and stop act on whatever the service is playing; the row only has to be
				// playable in this playlist, which the service must be playing.
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isIndexPlayable(position)) {
					audioService.startIndex = 0;
					audioService.setRestartOnPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 17:
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isIndexPlayable(position)) {
					audioService.startIndex = 0;
					audioService.setRestartOnPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 18:
				if (audioService != null && playlist != null) {
					boolean update = false;
					// Rewinds the row to 0: the service seeks to 0 when it plays this playlist,
					// and the cache service's stored progress for the item url is zeroed; the rows
					// redraw only if something changed.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isIndexPlayable(position)) {
						audioService.startIndex = 0;
						audioService.setRestartOnPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getItemUrl(position), 0);
						}
						update = true;
					} else {
						if (cacheService != null) {
							cacheService.setProgress(playlist.getItemUrl(position), 0);
							update = true;
						}
					}
					if (update) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						if (cacheService != null) {
							// Deletes the item's cached file through the bound service, or via a
							// DELETE intent when unbound.
							cacheService.deleteCachedFile(item.url);
						} else {
							Intent intent = new Intent("com.weltavik.sdfasfawetqads.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.weltavik.sdfasfawetqads.extra.FROM_URI", item.url);
							startService(intent);
						}
					}
				}
				break;
			default:
				handled = false;
				break;
			}
		}
		return handled ? true : super.onContextItemSelected(menuItem);
	}

	/**
	 * Order matters: the controls stub is inflated before buttons are looked up, recyclerView must
	 * exist before the playlist is built, and saved state is read before choosing the load max
	 * age.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio282819_activity_title);
		ViewStub stubC = (ViewStub) findViewById(R.id.music_controls);
		if (stubC != null) {
			// The controls layout is inflated into the stub before the buttons are looked up; if
			// inflation gives nothing, the stub is hidden.
			stubC.setLayoutResource(R.layout.music_controls);
			stubC.setInflatedId(View.NO_ID);
			if (stubC.inflate() == null) {

				stubC.setVisibility(View.GONE);
			}
		}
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
		// R.id.recycler is used without a null check; later code assumes recyclerView exists.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (nowPlayingLabelId == -1) {
			nowPlayingLabelId = AppUtils.getThemeColor(this);
		}
		boolean restoringTrackInfo;
		// Restores the dialog and title state written by onSaveInstanceState; restoringTrackInfo
		// is true when a fetch was pending or the info dialog was open.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastErrorHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			restoringTrackInfo = pendingTrackItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		playlistNeedsRefresh = false;
		// When the manager is not already loading, an expandable playlist is loaded from its saved
		// file, while a fixed one is built straight from the resource arrays and bound to the
		// list.
		if (!Audio282819_PlaylistManager.isLoading(this)) {

			playlistExpandable = Playlist.isExpandable(this, R.array.Audio282819_track_types, R.array.Audio282819_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Max age one day normally, 0 when track info is showing or being restored.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? ONE_DAY_MILLIS : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio282819.this);
				expander.id = "Audio282819/playlist_768761_703316_282819";
				Playlist.PlaylistExpander resources = expander.fromResources(this, R.array.Audio282819_track_files, R.array.Audio282819_track_titles,
					R.array.Audio282819_track_descriptions, R.array.Audio282819_track_types);
				resources.source = Playlist.PlaylistSource.AUTOMATIC;
				resources.shuffleMode = getShuffleMode();
				resources.repeatMode = getRepeatMode();
				resources.activityClass = getClass().getName();
				playlist = resources.build();

				setupAdapter();
			}
		} else {
			// The manager is busy already; on a fresh start the flags are computed, after
			// recreation the restored ones stand. The spinner resumes only while it is expanding.
			if (savedInstanceState == null) {

				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio282819_track_types,
					R.array.Audio282819_track_files);
			}
			if (Audio282819_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 derives the tints from the toolbar theme until onToolbarSwatchReady supplies a
		// colour.
		applyThemeColors(-1);
	}

	@Override
	protected boolean isParentReachable() {

		return sharedHelper.check(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog response = null;
		switch (id) {
		case DIALOG_TRACK_INFO:
			// The view is inflated anew for each creation and kept in trackInfoView for
			// onPrepareDialog and onSaveInstanceState; OK and cancel both clear showingTrackInfo.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			response = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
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
			ProgressDialog progress = new ProgressDialog(this);
			response = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			// Cancelling the progress dialog cancels the running fetch and removes the dialog, so
			// the next request builds it again; with no task running nothing happens.
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}

			});
			break;
		default:
			response = super.onCreateDialog(id);
			break;
		}
		return response;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		boolean result;

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareMenu) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when needRefreshAction is set; refreshMenuItem is captured
		// so startRefreshAnimation can expand it, and a spinner requested before the menu existed
		// starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		result = super.onCreateOptionsMenu(inflater, menu, false);
		return result;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancels any running info fetch and drops the service reference; binding and receivers
		// were released in onStop.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		stopBlinking();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean response = false;
		switch (menuItem.getItemId()) {
		case R.id.refresh:

			// Refresh saves the scroll position, then rebuilds the playlist from resources;
			// setupAdapter later scrolls back to it.
			savePlaybackState();
			expandPlaylist();

			getEventTag();
			getActivityTitleForAnalytics();
			response = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

				startService(intent);
			}
			response = true;
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			response = true;
			break;
		case R.id.shuffle_mode_on:
			// The shuffle entries leave response false, so the item is also passed to super.
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_single:
			// Repeat entries apply only with a playlist and show no toast, since the message is
			// null.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				response = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				response = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				response = true;
			}
			break;
		case R.id.share:
			// Share text: the service's title while it has a track, unless that title is no_track,
			// with a remote item's url appended; else the playlist's current item through
			// buildNowPlayingText; else listening_to with the app name.
			String nowPlayingText = "";
			if (audioService != null && audioService.hasCurrentTrack()) {
				String title = audioService.getTrackTitle();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					nowPlayingText = getString(R.string.listening_to, title);
				}
				AudioItem item = audioService.getCurrentItem();
				if (item != null) {
					if (item.isRemote()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += item.url;
					}
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
			}
			String text = nowPlayingText;
			if (text.length() == 0) {
				text = getString(R.string.listening_to, AppUtils.getAppName(this, nowPlayingLabelId));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
			response = true;
			break;
		default:
			break;
		}
		if (!response) {
			response = super.onOptionsItemSelected(menuItem);
		}
		return response;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saves the list position each time the activity pauses.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Fills the info dialog from the trackInfo fields each time it is shown: each section's
		// heading, line and text appear only when its field is non-empty, and an empty title shows
		// track_has_no_title.
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									// Posted so the scroll happens after the new text is laid out;
									// the offset comes from trackInfoScrollY, reset to 0 for fresh
									// info and restored after recreation.
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Starts the fetch for the pending item; each branch that starts a task stores it in
			// trackInfoTask so cancelling the progress dialog can stop it.
			AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.type.isLive()) {
					// A live stream is fetched only when its url differs from lastErrorHtml.
					// Otherwise the dialog opens at once with empty stream info.
					if (isNewTrackInfo(item.url)) {
						pendingTrackItem = item;
						TrackInfoFetchListener listener = new TrackInfoFetchListener(this, item);
						MetadataTask fetcher = new MetadataTask(listener);
						trackInfoTask = fetcher;
						fetcher.execute(new String[] { item.url });
					} else {
						postTrackInfoDialog(item, TrackInfo2.empty());
					}
				} else {

					pendingTrackItem = item;
					TrackInfoReadyListener listener = new TrackInfoReadyListener(this, item);
					// Asset items pass an asset file descriptor to AssetInfoTask; other non-live
					// items pass their url to RemoteInfoTask. Both report to
					// TrackInfoReadyListener.
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;
						try {
							String file = item.url;
							String folder = playlist != null ? playlist.folder : null;
							// A non-empty playlist folder is prepended: folder "music" and url
							// "a.mp3" open "music/a.mp3".
							if (folder != null && !"".equals(folder)) {
								file = folder + "/" + file;
							}
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(file) });
						} catch (IOException e) {
							// If the asset cannot be opened, the task is dropped and
							// FallbackTrackInfoTask is posted instead.
							e.printStackTrace();

							trackInfoTask = null;

							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new FallbackTrackInfoTask(this, item));
							}
						}
					} else {

						RemoteInfoTask fileTask = new RemoteInfoTask(listener);
						trackInfoTask = fileTask;
						fileTask.execute(new String[] { item.url });
					}
				}
			} else {
				// With no pending item, for instance after restoring state without one, the
				// progress dialog is dismissed and a failure toast shown through a posted task.
				if (handler != null) {
					handler.post(new UnableToGetTrackInfoTask(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries matching the stored shuffle and repeat modes; any repeat mode
		// other than the three checks repeat_mode_off.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				int shuffleModeId;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleModeId = R.id.shuffle_mode_off;
				} else {
					shuffleModeId = R.id.shuffle_mode_on;
				}
				MenuItem activeShuffle = subMenu.findItem(shuffleModeId);
				if (activeShuffle != null) {
					activeShuffle.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatModeId;
				switch (repeatMode) {
				case OFF:
					repeatModeId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					repeatModeId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatModeId = R.id.repeat_mode_all;
					break;
				default:
					repeatModeId = R.id.repeat_mode_off;
					break;
				}
				MenuItem activeRepeat = subMenu.findItem(repeatModeId);
				if (activeRepeat != null) {
					activeRepeat.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// The request code picks the sound type and pendingPermissionType supplies the playlist
		// position; a denied request does nothing, and the pending fields are cleared in every
		// case.
		switch (requestCode) {
		case REQUEST_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case REQUEST_NOTIFICATION_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case REQUEST_ALARM_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingPermissionType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only an expandable playlist refreshes on return: status EXPANDED re-expands it, SAVED
		// reloads the file with one-day max age, and other statuses change nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio282819_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(ONE_DAY_MILLIS);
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only a pending item is written, so a missing key restores it as null.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastErrorHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is taken from the live dialog view only while the info dialog shows;
		// otherwise no offset is written and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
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
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		// Binds the playback service with a START intent unless a bind is done or under way, and
		// the cache service unless already bound; onServiceConnected of each connection then
		// continues setup.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.weltavik.sdfasfawetqads.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.weltavik.sdfasfawetqads.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// cacheBound takes bindService's result, so a failed bind is tried again on the next
			// start.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when its field is null; onStop unregisters and nulls
		// it, so each start registers exactly one.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.weltavik.sdfasfawetqads.broadcast.STATE_CHANGED");
			filter.addAction("com.weltavik.sdfasfawetqads.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.weltavik.sdfasfawetqads.broadcast.POSITION_CHANGED");
			filter.addAction("com.weltavik.sdfasfawetqads.broadcast.TRACK_CHANGED");
			filter.addAction("com.weltavik.sdfasfawetqads.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.weltavik.sdfasfawetqads.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.weltavik.sdfasfawetqads.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(Audio282819.PM_PLAYLIST_LOADED);
			filter.addAction(Audio282819.PM_PLAYLIST_NOT_LOADED);
			filter.addAction(Audio282819.PM_PLAYLIST_SAVED);
			filter.addAction(Audio282819.PM_PLAYLIST_EXPANDED);
			filter.addAction(Audio282819.PM_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		// Refreshes the controls at once; it runs again when the playback service connects.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved on every stop unless the manager is saving already.
		if (playlistExpandable && !Audio282819_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		// The cache task is cancelled before unbinding, since it works through the bound cache
		// service.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (serviceBound || serviceBinding) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cached views are dropped and the spinner stopped; the views are looked up again on the
		// next start.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int windowColor, int textColor) {
		// -1 means no window colour, leaving the controls background unchanged; textColor goes to
		// applyThemeColors, where -1 falls back to the theme.
		if (windowColor != -1) {
			toolbarColor = windowColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * On connect it takes the service from the binder, selects the Audio282819_cache.dat cache and
	 * starts a new CacheSyncTask with this activity; each connection replaces cacheTask, and
	 * onStop cancels it.
	 */
	private class AudioCacheServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {

			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			cacheService.selectCache("Audio282819_cache.dat");
			cacheLoader = cacheService;
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio282819.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheLoader = null;
		}

	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		public SetRingtoneReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.weltavik.sdfasfawetqads.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.weltavik.sdfasfawetqads.SetRingtoneService.ERROR".equals(action)) {
			}
		}

	}

	private ServiceConnection cacheConnection = new AudioCacheServiceConnection();

	/**
	 * Once bound, refreshes the seek bar and, with a playlist, makes both sides share one: a
	 * service with no or an empty playlist takes this one, while one already holding the same
	 * playlist lends its instance to this activity and the adapter. The indicators are then
	 * redrawn from the stored modes.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {

			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updateSeekBar();

			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				stopBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist == null || audioPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setRestartOnPlay(false);
				} else if (playlist.isSameAs(audioPlaylist)) {
					// Adopting the service's instance means index and state changes the service
					// makes on it are seen by this list too.
					playlist = audioPlaylist;
					audioService.startIndex = 0;
					audioService.setRestartOnPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(audioPlaylist);
					}
				}
				if (playlistNeedsRefresh) {
					playTrackAt(0);
					playlistNeedsRefresh = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}

	};

	/**
	 * Creates the adapter on first use, else swaps its playlist, then scrolls to the listIndex
	 * saved by savePlaybackState, 0 when none was saved.
	 */
	private void setupAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio282819));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				int position = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(position);
				}
			}

			if (playlistNeedsRefresh && playlist != null && audioService != null) {
				boolean hasSameAudioPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isIdle() || (audioService.isPaused() && !hasSameAudioPlaylist)) {
					playTrackAt(0);
				}
				playlistNeedsRefresh = false;
			}
		}
	}

	/**
	 * index is a playlist position. Requires mounted external storage; live streams and, on
	 * devices without telephony, ringtones are refused with a toast; otherwise the item, the
	 * playlist folder and the RingtoneManager type go to SetRingtoneService, whose result
	 * broadcasts SetRingtoneReceiver listens for.
	 */
	private void setAsSound(int index, int type) {
		boolean isMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (isMounted) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.weltavik.sdfasfawetqads.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.weltavik.sdfasfawetqads.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.weltavik.sdfasfawetqads.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String soundType = getSoundTypeName(type);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundType), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Writing system settings needs a user grant from API 23 (M) on; earlier versions always allow
	 * it.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Saves the request, then asks the user; OK opens the system write-settings screen for this
	 * package with code 50, and onActivityResult continues from there. Cancel or dismiss clears
	 * the pending request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int type) {
		pendingRequestCode = requestCode;
		pendingPermissionType = type;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_NEGATIVE:
					pendingRequestCode = -1;
					pendingPermissionType = -1;
					break;
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.weltavik.sdfasfawetqads"));
					startActivityForResult(intent, REQUEST_GRANT_PERMISSION);
					break;
				default:
					pendingRequestCode = -1;
					pendingPermissionType = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {

				pendingRequestCode = -1;
				pendingPermissionType = -1;
			}
		};
		showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * The same listener serves both buttons and tells them apart by the which argument.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(onCancelListener).create().show();
	}

	private void showToast(String s) {
		if (s != null && s.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(s);
				toast.show();
			}
		}
	}

	/**
	 * Applies the mode to the service and playlist, redraws the indicator and stores the name for
	 * getRepeatMode; a null or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String s) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);

		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_KEY, mode.name());
				editor.commit();
			}
		}
		if (s != null && s.length() > 0) {
			showToast(s);
		}
	}

	/**
	 * Sets the mode on this playlist, shuffling it for SHUFFLE, then on the service's playlist;
	 * that one is shuffled only when there is no activity playlist or hasSameOrder says the two
	 * orders differ. The name is stored for getShuffleMode.
	 */
	private void setShuffleMode(Playlist.ShuffleMode order, String s) {
		if (playlist != null) {
			playlist.shuffleMode = order;
			if (order == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = order;
			if (order == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !audioPlaylist.hasSameOrder(playlist))) {
				audioPlaylist.shuffle();
			}
		}
		updateShuffleIndicator(order);

		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(SHUFFLE_MODE_KEY, order.name());
				editor.commit();
			}
		}
		if (s != null && s.length() > 0) {
			showToast(s);
		}
	}

	/**
	 * The refresh menu item may not exist yet; the request is then remembered in
	 * startProgressWhenReady and honoured by onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {

			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {

			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {

			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * SHUFFLE uses defaultTint and keeps the current icon; SEQUENTIAL and anything else show the
	 * shuffle icon in accentTint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			switch (mode) {
			case SEQUENTIAL:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain one, both ending in defaultTint
	 * as the second filter replaces the first; OFF and others use accentTint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (mode) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
				imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

/**
 * Listener for the live-stream MetadataTask started in onPrepareDialog: fetched info goes to
 * postTrackInfoDialog, and errors only record the failing url.
 */
static final class TrackInfoFetchListener implements Fetcher.FetchListener {
	
	final Audio282819 owner;
	final AudioItem track;

	TrackInfoFetchListener(Audio282819 owner, AudioItem track) {
		this.owner = owner;
		this.track = track;
	}

	@Override
	public final void onFetched(TrackInfo2 trackInfo) {
		// Runs on whatever thread the fetcher calls from; postTrackInfoDialog moves the dialog
		// work onto the handler.
		this.owner.postTrackInfoDialog(this.track, trackInfo);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 store the url as the owner's last error HTML; every other code is
		// ignored.
		switch (code) {
		case Fetcher.ERROR_PAGE:
		case Fetcher.ERROR_READ:
    		this.owner.lastErrorHtml = url;
			break;
		default:
			break;
		}
	}
}

/**
 * Listener for AssetInfoTask and RemoteInfoTask: fills the owner's dialog fields from the track
 * and the read info, then switches from the progress dialog to the info dialog.
 */
static final class TrackInfoReadyListener implements TrackInfoListener {

	final Audio282819 owner;
	final AudioItem track;
    
	TrackInfoReadyListener(Audio282819 owner, AudioItem track) {
		this.owner = owner;
		this.track = track;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// 3: "getting track info" dialog
		this.owner.removeDialog(DIALOG_GETTING_TRACK_INFO);
		this.owner.pendingTrackItem = null;
		this.owner.trackInfoTitle = this.track.title;
        final String blank = "";
        // A null result leaves artist, album and year blank, so onPrepareDialog hides those
        // sections.
        if (trackInfo != null) {
    		this.owner.trackInfoArtist = trackInfo.artist;
    		this.owner.trackInfoAlbum = trackInfo.album;
    		this.owner.trackInfoYear = trackInfo.year;
        } else {
    		this.owner.trackInfoArtist = blank;
    		this.owner.trackInfoAlbum = blank;
    		this.owner.trackInfoYear = blank;
        }
    	this.owner.trackInfoShoutcast = blank;
        this.owner.trackInfoDescription = this.track.description;
        // Reset so fresh info opens scrolled to the top.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.trackInfoTask = null;
		// 2: track info dialog
		this.owner.showDialog(DIALOG_TRACK_INFO);
	}
}
}
