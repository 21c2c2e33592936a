/*
 * Shows a list of audio tracks with play, pause, seek, shuffle and repeat controls, and keeps
 * those controls in step with a bound playback service and a bound cache service. The playlist is
 * built from resource arrays right away, or loaded or expanded by a playlist manager service whose
 * broadcasts PlaylistManagerReceiver turns into a new playlist that is also handed to the playback
 * service. Shuffle and repeat modes are stored by enum name in one shared preferences file and
 * copied into both the local and the service playlist. Each row's context menu caches, plays,
 * shares, fetches track info in the background for a dialog, or sets the track as a ringtone after
 * a permission flow. Services are bound and receivers registered in onStart, and both are released
 * in onStop.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Activity that is also the adapter's row-click, view-click and context-menu listener, so the
 * playlist rows call straight back into playTrackAt and onCreateItemContextMenu.
 */
public class Audio282803 extends AndromoActivity implements
		PlaylistAdapter.ItemClickListener, View.OnClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Context menu group ids. onCreateItemContextMenu puts the action in the group and the row
	 * position in the item id, and onContextItemSelected switches on the group. The menu built
	 * here adds groups 1 to 4 and 6, and onContextItemSelected also handles the others.
	 */
	private final static int CONTEXT_MENU_SET_RINGTONE = 1;
	private final static int CONTEXT_MENU_SET_NOTIFICATION = 2;
	private final static int CONTEXT_MENU_SET_ALARM = 3;
	private final static int CONTEXT_MENU_SHARE = 4;
	private final static int CONTEXT_MENU_TRACK_INFO = 6;
	private final static int CONTEXT_MENU_CACHE_AND_PLAY = 11;
	private final static int CONTEXT_MENU_CACHE = 12;
	private final static int CONTEXT_MENU_STOP_CACHING = 13;
	private final static int CONTEXT_MENU_START_PLAYING = 14;
	private final static int CONTEXT_MENU_RESUME = 15;
	private final static int CONTEXT_MENU_PAUSE = 16;
	private final static int CONTEXT_MENU_STOP = 17;
	private final static int CONTEXT_MENU_REPLAY = 18;
	private final static int CONTEXT_MENU_REMOVE_FROM_CACHE = 19;

	/**
	 * Playlist file named in the save and expand intents; loadPlaylist sends the same name as a
	 * literal.
	 */
	private final static String PLAYLIST_FILENAME = "Audio282803_playlist.json";
	/**
	 * Id given to each playlist built here, both for the synchronous build in onCreate and for
	 * expandPlaylist.
	 */
	private final static String PLAYLIST_ASSET_FOLDER = "Audio282803/playlist_768761_703316_282803";
	/**
	 * Keys in the shared preferences file, each holding an enum constant's name() that
	 * getShuffleMode and getRepeatMode read back with valueOf.
	 */
	private final static String PLAYLIST_SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
	private final static String PLAYLIST_REPEAT_MODE_KEY = "REPEAT_MODE";
	/**
	 * Cache file selected on the cache service as soon as it connects, before CacheCheckTask runs
	 * against it.
	 */
	private final static String CACHE_FILENAME = "Audio282803_cache.dat";

	/**
	 * Request codes 1 to 3 serve both as permission request codes and as pendingRequestCode
	 * values, and each maps to one RingtoneManager type. Code 50 marks the return from the system
	 * write-settings screen in onActivityResult.
	 */
	private final static int REQUEST_WRITE_FOR_RINGTONE = 1;
	private final static int REQUEST_WRITE_FOR_NOTIFICATION = 2;
	private final static int REQUEST_WRITE_FOR_ALARM = 3;
	private final static int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Ids for the legacy showDialog, onCreateDialog and onPrepareDialog flow: the progress dialog
	 * starts the metadata fetch, and the info dialog shows its result.
	 */
	private final static int DIALOG_TRACK_INFO = 2;
	private final static int DIALOG_TRACK_INFO_PROGRESS = 3;
	/**
	 * Screen rotation read once in onCreate; -1 until a display is found.
	 */
	private int displayRotation = -1;
	private Toast toast = null;
	private int toolbarColor;
	/**
	 * Starting tints for the controls; applyColors replaces both once the theme or the toolbar
	 * swatch is known.
	 */
	private int accentColor = -536870913;
	private int iconColor = -536870913;
	/**
	 * Local playlist that backs the list; onServiceConnected may swap in the service's own
	 * instance when both hold the same list.
	 */
	private Playlist playlist;
	/**
	 * Last text put in the title view, kept so it can be saved in instance state and compared
	 * against the no_track string.
	 */
	private String statusText;
	private View trackInfoView;
	/**
	 * Track-info dialog state. setTrackInfoText fills it, onPrepareDialog reads it, and
	 * onSaveInstanceState and onCreate carry it across recreation, so an open dialog comes back
	 * with the same text and scroll offset.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Item whose info is being fetched. It is saved as a parcelable so a recreated activity knows
	 * a fetch was under way, and it is cleared once showTrackInfo runs or the fetch fails.
	 */
	AudioItem pendingTrack;
	/**
	 * Background fetch in progress; cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	TrackInfoTask metadataTask;
	/**
	 * Compared by isNewHtml with a live-stream url: a match skips the network fetch and shows
	 * empty info. It is kept across recreation in instance state.
	 */
	volatile String lastBadHtml;
	/**
	 * -1 means not yet read; onCreate fills it from AppUtils.getThemeColor, and it is passed to
	 * getAppName for the share fallback text.
	 */
	int colorScheme = -1;
	/**
	 * -1 in both fields means no ringtone request is pending. Otherwise they hold the request code
	 * and the row index chosen in the context menu while a permission dialog or settings screen is
	 * open.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;

	private SeekBar seekBar;
	private TextView titleView;
	private MenuItem refreshMenuItem;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private CacheCheckTask cacheCheckTask;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private AudioService audioService;

	/**
	 * Cache service reference that the connection callback sets on connect and clears on
	 * disconnect.
	 */
	private CacheSession cacheConnectionState;
	private AudioCacheService cacheService;
	/**
	 * Whether the tracks can be expanded by the playlist manager. This decides the async load in
	 * onCreate, the reload in onRestart and the save in onStop, and it is kept in instance state.
	 */
	private boolean playlistExpandable;
	private boolean retainingConfig;
	/**
	 * Set when showRefreshAction runs before the options menu exists, so onCreateOptionsMenu can
	 * expand the refresh item once it is created.
	 */
	private boolean startProgressWhenReady;
	/**
	 * When false, onCreateOptionsMenu removes the refresh item.
	 */
	private boolean needRefreshAction;
	/**
	 * When true, the next service connection or refreshList starts track 0 and then resets the
	 * flag; onCreate clears it at startup.
	 */
	private boolean refreshOnResume;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioReceiver;
	/**
	 * serviceBinding is set as soon as bindService is called and serviceBound once the connection
	 * arrives. onStart binds only when both are false, and onStop unbinds when either is true, so
	 * a bind still pending is also released.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Holds bindService's return value, so a failed bind leaves it false and onStart tries again.
	 */
	private boolean cacheBound;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareOptionEnabled = true;
	private boolean blinkOn = false;
	/**
	 * Created as the activity is constructed, on the main thread, so runnables posted from the
	 * metadata listeners run there and can touch dialogs.
	 */
	private final Handler handler = new Handler();
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Receives the playback service, lines its playlist up with the local one and refreshes the
	 * controls.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference to the service object, read here through
			// serviceRef.get().
			audioService = (AudioService) ((ServiceBinder) service).serviceRef
					.get();
			serviceBound = true;
			// Needs audioService set first; otherwise it would disable the seek bar.
			updateSeekBar();

			// A session paused on this list starts the blinking time label.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused
					&& isPlayingThisPlaylist()) {
				if (blinker != null) {
					blinker.start();
				}
			}

			// Reconcile content and refresh list.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service gets the local list with autostart off, so binding alone never
				// starts playback.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				} else {
					// Adopting servicePlaylist means later index changes made by the service are seen
					// directly by the list rows.
					if (playlist.isSameAs(servicePlaylist)) {
						// Both fields now refer to one instance, and the adapter is pointed at it
						// too.
						playlist = servicePlaylist;

						audioService.startIndex = 0;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// Plays the first track once and clears the flag, so a later reconnect does not
				// restart playback.
				if (refreshOnResume) {
					playTrackAt(0);
					refreshOnResume = false;
				}
			}

			// Indicators come from the stored preferences rather than the playlist, so they show
			// the saved modes even if the lists did not match.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Receives the cache service, selects this activity's cache file on it and then starts a
	 * CacheCheckTask that compares the list rows with the cache records.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef
					.get();
			cacheBound = true;
			cacheService.selectCache(Audio282803.CACHE_FILENAME);
			cacheConnectionState = cacheService;
			// The task reads cacheService and playlist through its activity field, so both must be
			// set before execute.
			cacheCheckTask = new CacheCheckTask();
			cacheCheckTask.activity = Audio282803.this;
			cacheCheckTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheConnectionState = null;
		}
	};
	/**
	 * Each tick flips the current-time label between shown and hidden; onStop and the Playing,
	 * Preparing and Stopped states stop it and leave the label visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkOn = !blinkOn;
			}
		}
	});
	/**
	 * Refreshes the seek bar and current time once, then reposts itself after 1000 ms while the
	 * service reports playing, so the loop ends on its own once playback stops.
	 */
	private Runnable progressRunnable = new Runnable() {

		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// A position of -1 means none is known, so the label falls back to 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}

		}

	};

	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();
	private static boolean firstRun = true;

	/**
	 * Builds the share line. For example, title "Song", artist "A" and year "1999" give "Song (A,
	 * 1999)". With only an album "B" the result is "Song (B)". A sharable link is appended after a
	 * space. An item without a title uses its uri alone. A null item gives an empty string. A
	 * non-empty result is wrapped in the listening_to format.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artistName = item.artist;
				String albumName = item.album;
				String yearReleased = item.year;

				boolean hasArtistName = artistName != null
						&& artistName.length() > 0;
				boolean hasAlbumName = albumName != null
						&& albumName.length() > 0;
				boolean hasYear = yearReleased != null
						&& yearReleased.length() > 0;

				nowPlayingText = title;
				if (hasArtistName || hasAlbumName || hasYear) {
					nowPlayingText += " (";

					if (hasArtistName) {
						nowPlayingText += artistName;
						if (hasAlbumName) {
							nowPlayingText += ", " + albumName;
						}
						if (hasYear) {
							nowPlayingText += ", " + yearReleased;
						}

					} else if (hasAlbumName) {
						nowPlayingText += albumName;
						if (hasYear) {
							nowPlayingText += ", " + yearReleased;
						}

					} else if (hasYear) {
						nowPlayingText += yearReleased;
					}

					nowPlayingText += ")";
				}
				if (item.hasSharableLink()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += item.url;
				}
			} else {
				String link = item.url;
				if (link != null && link.length() > 0) {
					nowPlayingText = item.url;
				}
			}
		}

		return nowPlayingText.length() > 0 ? getString(R.string.listening_to, new Object[] { nowPlayingText }) : "";
	}

	/**
	 * Checks the storage permission and then either sets the ringtone at once or asks for the
	 * permission. The second argument is the row index from the context menu, not a
	 * RingtoneManager type; it is stored in pendingRingtoneType so onRequestPermissionsResult can
	 * finish the same row later.
	 */
	private void requestWriteAndSetRingtone(final int requestCode, final int ringtoneType) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// After an earlier refusal, an explanation dialog goes first. OK requests the
			// permission with the stored code, and Cancel or dismiss clears the pending pair.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Uses the field, not the parameter, so the code is the
										// one still pending when the button is pressed.
										ActivityCompat.requestPermissions(Audio282803.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingRingtoneType = -1;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// With the permission already granted, request code 1, 2 or 3 picks ringtone,
			// notification or alarm. For example, code 2 and row 4 call setRingtone(4,
			// TYPE_NOTIFICATION).
			switch (requestCode) {
				case REQUEST_WRITE_FOR_RINGTONE:
					setRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
					break;

				case REQUEST_WRITE_FOR_NOTIFICATION:
					setRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case REQUEST_WRITE_FOR_ALARM:
					setRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
					break;
			}

			// Cleared after the direct path too, so a later permission result cannot act on this
			// request again.
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist, passing a maximum age in milliseconds.
	 * The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. onCreate passes
	 * 0 when track info was showing or being fetched, and otherwise 24 * 60 * 60 * 1000 =
	 * 86,400,000, one day.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent(
				"com.weltavik.sdfasfawetqads.Audio282803.PlaylistManager.action.LOAD",
				null, this, Audio282803_PlaylistManager.class);
		intent.putExtra(
				"com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME",
				"Audio282803_playlist.json");
		intent.putExtra(
				"com.weltavik.sdfasfawetqads.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(intent);
	}

	/**
	 * Fills the track-info fields from the item and optional stream metadata. A title "Song" with
	 * metadata title "Live" becomes "Song", two line separators, then "Live". The stream block has
	 * five lines: online or offline status, current and unique listeners, peak, maximum and
	 * bitrate.
	 */
	private void setTrackInfoText(AudioItem audioItem, TrackInfo2 trackInfo) {
		// The empty() check compares references, so only that shared instance counts as no
		// metadata.
		if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			String metadataTitle = trackInfo.getTitle();
			if (metadataTitle.length() > 0) {
				trackTitle = audioItem.title + lineSeparator + lineSeparator + metadataTitle;
			} else {
				trackTitle = audioItem.title;
			}
			trackShoutcast = (trackInfo.online != 0 ? getString(R.string.metadata_status_online)
					: getString(R.string.metadata_status_offline))
					+ lineSeparator
					+ getString(R.string.metadata_current_listeners,
					new Object[]{Integer.valueOf(trackInfo.currentListeners),
							Integer.valueOf(trackInfo.uniqueListeners)})
					+ lineSeparator
					+ getString(R.string.metadata_peak_listeners,
					new Object[]{Integer.valueOf(trackInfo.peakListeners)})
					+ lineSeparator
					+ getString(R.string.metadata_max_listeners,
					new Object[]{Integer.valueOf(trackInfo.maxListeners)})
					+ lineSeparator
					+ getString(R.string.metadata_bitrate,
					new Object[]{Integer.valueOf(trackInfo.bitrate)});
		} else {
			trackTitle = audioItem.title;
			trackShoutcast = "";
		}
		// Artist, album and year are always blanked here, so onPrepareDialog hides those sections
		// for items shown through this path.
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = audioItem.description;
	}

	/**
	 * Called when a fetch finishes, and also directly when a live-stream fetch is skipped. It
	 * drops the task and pending item at once, then posts the dialog swap to the handler so the
	 * progress dialog is removed and the info dialog shown on the main thread.
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
		metadataTask = null;
		pendingTrack = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					setTrackInfoText(audioItem, trackInfo);
					// The scroll offset is reset so a new track opens at the top; only a recreated
					// activity keeps its saved offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(audioItem.url);
				}
			});
		}
	}

	/**
	 * SHUFFLE only changes the tint to the accent colour and keeps the current icon; SEQUENTIAL
	 * and any other mode reset the icon and use the plain icon tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Sets the shuffle mode on the local playlist and on the service's playlist, reshuffling each
	 * when the mode is SHUFFLE. Then it updates the indicator, stores the mode and shows the toast
	 * if one is given.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service list is reshuffled only when there is no local list or hasSameOrder
				// returns false, for example when both fields hold the one instance adopted in
				// onServiceConnected and it was just shuffled above.
				if (playlist == null || servicePlaylist.hasSameOrder(playlist) == false) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		// commit writes synchronously, so getShuffleMode, called right after by the menu and
		// indicator code, sees the new value.
		SharedPreferences settings = getSharedPreferences(
				"com.weltavik.sdfasfawetqads.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_SHUFFLE_MODE_KEY, mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one icon; ALL_TRACKS and ONE_TRACK are tinted with the accent, and
	 * OFF and unknown modes with the icon colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.resolveColor(Audio282803.this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Pushes the repeat mode to the service and the local playlist, updates the indicator and
	 * stores the mode's name. The options menu passes null for the message, so no toast appears
	 * from there.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);

		SharedPreferences settings = getSharedPreferences(
				"com.weltavik.sdfasfawetqads.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_REPEAT_MODE_KEY, mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * The same click listener serves both buttons, so callers tell OK from Cancel by the which
	 * argument; a dismissal goes to the cancel listener instead.
	 */
	private void showConfirmDialog(final String message,
								   final DialogInterface.OnClickListener listener,
								   final DialogInterface.OnCancelListener cancelListener) {

		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Shows exactly one of play and pause. The playing flag is ANDed with isPlayingThisPlaylist,
	 * so playback of another list leaves the play button showing here. Both views are looked up
	 * lazily and cached in their fields.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = isPlaying && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False for null and for the url last stored in lastBadHtml, true for any other url.
	 */
	private boolean isNewHtml(String html) {
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * Shows an explanation first. OK opens the system screen where this package can be allowed to
	 * change settings, and the result returns to onActivityResult with code 50, which resumes the
	 * pending request.
	 */
	private void requestWriteSettingsAndSetRingtone(int requestCode, int ringtoneType) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(
								Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The data uri names this app's package, so the settings screen opens on
						// its own entry.
						intent.setData(Uri.parse("package:com.weltavik.sdfasfawetqads"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}
		);
	}

	/**
	 * Installs a newly loaded or expanded playlist on the playback service and keeps the track
	 * that is already playing selected. PlaylistManagerReceiver assigns the field before calling,
	 * so this.playlist and newPlaylist are the same object there.
	 */
	private void applyPlaylistToService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkConsistency();
				// When the service list does not match the current local one, it is replaced only
				// if it is the same list as the new one; otherwise the method returns and the
				// service keeps its own list.
				if (!servicePlaylist.matches(this.playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					int startIndex = servicePlaylist.getCurrentIndex();
					// If the service index is -1 or no longer points at the playing item, the
					// playing item is looked up in the new list, first as an item and then by url.
					// Example: nothing selected and the service playing "a.mp3", which the new
					// list holds at 2, gives index 2.
					if (startIndex == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(startIndex), audioService.getCurrentItem())) {
						AudioItem startItem = audioService.getCurrentItem();
						if (startItem != null) {
							startIndex = newPlaylist.indexOf(startItem);
							if (startIndex == -1) {
								startIndex = newPlaylist.indexOfUrl(startItem.url);
							}
						} else {
							startIndex = -1;
						}
					}

					// An index that is still invalid, such as -1 when the item is in neither list,
					// leaves the new list's current index as it was.
					if (newPlaylist.isValidIndex(startIndex)) {
						newPlaylist.setCurrentIndex(startIndex);
					}
				}
				// The new list takes over the service's playback state, so the rows and
				// savePreferences reflect what the service is doing.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Reuses one Toast, so a quick run of messages replaces the text on screen instead of queueing
	 * several toasts. Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Looks the view up only on first use; onStop does not clear this field, unlike titleView.
	 */
	private void setCurrentTime(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Records the text even when the view is missing, so it can still be saved and compared later.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Picks the accent colour and icon tint and applies them to the controls. -1 means derive the
	 * accent from the toolbar theme, and any other value is used as is. With no toolbar theme the
	 * accent keeps its earlier value, and the icon tint equals it.
	 */
	private void applyColors(int systemColor) {
		if (systemColor == -1) {
			int theme = ThemeUtils.resolveResourceId(this,
					R.attr.toolbar_theme);
			if (theme != 0) {
				accentColor = ThemeUtils
						.getPrimaryColor(ThemeUtils.createThemedContext(this, theme));
			}
		} else {
			accentColor = systemColor;
		}

		iconColor = accentColor;
		int theme = ThemeUtils.resolveResourceId(this,
				R.attr.toolbar_theme);
		if (theme != 0) {
			// The secondary colour is read from the themed context, with the accent passed in as
			// the second argument.
			iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, theme),
					accentColor);

		}

		ImageView imageView;

		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView;

		textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}

	}

	/**
	 * Sets the chosen row as a ringtone, notification or alarm sound; menuItemId is the row index.
	 * It refuses with a toast when external storage is not mounted, there is no playlist, the row
	 * is invalid, the item is a live stream, or a ringtone is asked for on a device without
	 * telephony. Otherwise it hands the item, folder and type to SetRingtoneService.
	 */
	private void setRingtone(int menuItemId, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem audioItem = null;

				if (playlist.isValidIndex(menuItemId)) {
					audioItem = playlist.getItem(menuItemId);
				}

				if (audioItem != null) {
					// getTypeName throws for types other than the three RingtoneManager constants;
					// every call in this class passes one of them.
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(
								Audio282803.this,
								getString(R.string.unable_to_set_live_stream,
										new Object[]{getTypeName(ringtoneType)}),
								Toast.LENGTH_LONG).show();
					} else {
						if (!hasTelephony()
								&& ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(Audio282803.this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							// Selection was good. Do the work using the intent service.
							Intent intent = new Intent(
									Audio282803.this,
									SetRingtoneService.class);
							intent.putExtra(
									"com.weltavik.sdfasfawetqads.SetRingtoneService.AUDIO_ITEM",
									audioItem);
							intent.putExtra(
									"com.weltavik.sdfasfawetqads.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra(
									"com.weltavik.sdfasfawetqads.SetRingtoneService.RINGTONE_TYPE",
									ringtoneType);
							startService(intent);
						}
					}

				} else {
					Toast.makeText(Audio282803.this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio282803.this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			// Can't set ringtone!
			Toast.makeText(
					Audio282803.this,
					getString(
							R.string.unable_to_set_no_external_storage,
							new Object[]{getTypeName(ringtoneType)}),
					Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTime(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * Selects a row and tells the playback service to play it. The item is read from the adapter,
	 * so nothing plays before refreshList has installed one, and with no service only the local
	 * index changes. The service gets this playlist with start index 0 and autostart off, then a
	 * play intent with the track index.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
				.getAdapter();
		AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(position)
				: null;

		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoStart(false);

				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				intent.putExtra(
						"com.weltavik.sdfasfawetqads.extra.TRACK_INDEX",
						position);
				startService(intent);

				// Clearing the cached view makes the next updateSeekBar load the service's
				// now-playing text into the title.
				titleView = null;

				// Playback may have been started before the connection exists; binding here lets
				// onServiceConnected refresh the controls later.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, playbackConnection,
							Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	private String getTypeName(int type) {
		String name;
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * Asks the playlist manager to expand the track resources into a playlist and save it. A seed
	 * playlist built with the current modes and this activity's class name goes into the manager's
	 * static slot before the service is started. The refresh action then shows progress until a
	 * PLAYLIST_EXPANDED or ERROR broadcast hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.weltavik.sdfasfawetqads.Audio282803.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio282803_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = PLAYLIST_ASSET_FOLDER;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClass = this.getClass().getName();
		Audio282803_PlaylistManager.setLoadedPlaylist(expander.build());
		intent.putExtra(
				"com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio282803_track_files);
		intent.putExtra(
				"com.weltavik.sdfasfawetqads.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio282803_track_titles);
		intent.putExtra(
				"com.weltavik.sdfasfawetqads.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio282803_track_descriptions);
		intent.putExtra(
				"com.weltavik.sdfasfawetqads.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio282803_track_types);
		intent.putExtra(
				"com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		intent.putExtra(
				"com.weltavik.sdfasfawetqads.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Below API 23 there is no per-app write-settings permission, so the result is true.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= 23) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * A missing telephony service counts as having telephony; only an explicit PHONE_TYPE_NONE
	 * returns false.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Expands the refresh item to show progress, or records the request in startProgressWhenReady
	 * when the menu does not exist yet.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Looks the seek bar up again and brings it in line with the service. It is enabled only while
	 * the service plays this list. With a prepared player the maximum, progress and both time
	 * labels come from the service, and the refresh loop starts if playing. Otherwise progress is
	 * zero. A disabled bar keeps whatever listener it had before.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					// The maximum is the service duration, in the same units as getCurrentPosition
					// and seekTo, so progress maps straight onto a seek position.
					seekBar.setMax(audioService.getDuration());

					if (titleView == null) {
						setStatusText(audioService.getNowPlayingText());
					}

					int position = audioService.getCurrentPosition();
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
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar sb) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar sb) {
					}

					@Override
					public void onProgressChanged(SeekBar sb, int progress,
							boolean fromUser) {
						// Only drags by the user seek, and only on this list's session; the label
						// follows the thumb either way.
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Reads the repeat mode from the shared preferences file, with OFF by default. A stored name
	 * that is not a RepeatMode constant makes valueOf throw. The playlist and service fallbacks
	 * are reached only when getSharedPreferences gives null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences settings = getSharedPreferences(
				"com.weltavik.sdfasfawetqads.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			repeatMode = Playlist.RepeatMode.valueOf(settings
					.getString(PLAYLIST_REPEAT_MODE_KEY,
							Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null) {
			if (this.playlist != null) {
				repeatMode = this.playlist.repeatMode;
			} else
			if (this.audioService != null) {
				repeatMode = this.audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode for the shuffle mode, with SEQUENTIAL by default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences settings = getSharedPreferences(
				"com.weltavik.sdfasfawetqads.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(settings
					.getString(PLAYLIST_SHUFFLE_MODE_KEY,
							Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			} else
			if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Saves to the activity's own preferences, not the shared mode file: the first fully visible
	 * row, with -1 when none becomes 0, plus the playlist's player state and current index.
	 * refreshList reads listIndex back to restore the scroll position.
	 */
	private void savePreferences() {
		if (layoutManager != null) {
			int firstIndex = layoutManager
					.findFirstCompletelyVisibleItemPosition();
			if (firstIndex == -1) {
				firstIndex = 0;
			}

			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstIndex);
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
	 * True only when the service exists, there is a local playlist, and isSameAs reports it equal
	 * to the service's playlist. Most of the controls and broadcast handling depend on it.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Puts the current playlist in the manager's static slot and then asks it to save under
	 * PLAYLIST_FILENAME.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.weltavik.sdfasfawetqads.Audio282803.PlaylistManager.action.SAVE",
				null, this, Audio282803_PlaylistManager.class);
		intent.putExtra(
				"com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		Audio282803_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this
				.getString(R.string.Audio282803_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentHelper.isReachable(this,
				"material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		String[] parentNames = this.getResources().getStringArray(
				R.array.activity_000_classes);
		return parentNames;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * On return from the write-settings screen, a granted permission resumes the stored request
	 * through the storage-permission step. A refusal clears the pending pair.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
					requestWriteAndSetRingtone(
							pendingRequestCode, pendingRingtoneType);
				}
			} else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Routes the control buttons. Play hands the local list to the service and plays its current
	 * index, or 0 with no list. Pause and stop go to the service. Previous and next move the
	 * service when it plays this list; otherwise they move only the local cursor and redraw the
	 * rows.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int i = view.getId();
		if (i == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				intent.putExtra(
						"com.weltavik.sdfasfawetqads.extra.TRACK_INDEX",
						((playlist != null) ? playlist.getCurrentIndex() : 0));
				intent.putExtra(
						"com.weltavik.sdfasfawetqads.extra.PLAYER_TYPE",
						0);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}

		} else
		if (i == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass()));
			}

		} else
		if (i == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(),
						null, this, audioService.getClass()));
			}

		} else
		if (i == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(Audio282803.this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}

		} else
		if (i == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(),
						null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(Audio282803.this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}

		} else
		if (i == R.id.indicator_shuffle) {
			// Shuffle switches between its two modes, using the stored mode as the current one.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}

		} else
		if (i == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast
			// naming each new mode.
			switch (repeatMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;

			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;

			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Handles row context-menu picks, where the item id is the row position and the group is the
	 * action. A position of -1 or an unknown group goes to the superclass. The method returns true
	 * for every group handled here.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
				case CONTEXT_MENU_CACHE: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);

						// Only cacheable, non-live items are downloaded. With the cache service
						// bound the call is direct; otherwise an intent starts the service with
						// autoplay off.
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(audioItem.url, false, false);
							} else {
								Intent intent = new Intent(
										"com.weltavik.sdfasfawetqads.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"com.weltavik.sdfasfawetqads.extra.FROM_URI",
										audioItem.url);
								intent.putExtra(
										"com.weltavik.sdfasfawetqads.extra.AUTOPLAY",
										false);
								startService(intent);
							}
						}
					}
					break;
				}

				case CONTEXT_MENU_STOP_CACHING: {
					// Cancelling needs a bound cache service; with none, nothing happens.
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.url);
						}
					}
					break;
				}

				case CONTEXT_MENU_REMOVE_FROM_CACHE: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.delete(audioItem.url);
							} else {
								Intent intent = new Intent(
										"com.weltavik.sdfasfawetqads.AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"com.weltavik.sdfasfawetqads.extra.FROM_URI",
										audioItem.url);
								startService(intent);
							}
						}
					}
					break;
				}

				case CONTEXT_MENU_RESUME: {
					playTrackAt(position);
					getEventName();
					getActivityTitleForAnalytics();
					}
					break;

				// Like the cache action, but the final flag, and the AUTOPLAY extra, are true.
				case CONTEXT_MENU_CACHE_AND_PLAY: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(audioItem.url, false, true);
							} else {
								Intent intent = new Intent(
										"com.weltavik.sdfasfawetqads.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"com.weltavik.sdfasfawetqads.extra.FROM_URI",
										audioItem.url);
								intent.putExtra(
										"com.weltavik.sdfasfawetqads.extra.AUTOPLAY",
										true);
								startService(intent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				}

				// Stores the item and shows the progress dialog; onPrepareDialog then picks the
				// kind of fetch from the item.
				case CONTEXT_MENU_TRACK_INFO:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null) {
							if (audioItem.type.isLiveStream()) {
								pendingTrack = audioItem;
								showDialog(DIALOG_TRACK_INFO_PROGRESS);
							} else {
								pendingTrack = audioItem;
								showDialog(DIALOG_TRACK_INFO_PROGRESS);
							}
						}
					}
					break;

				case CONTEXT_MENU_PAUSE:
					if (audioService != null) {
						// Pause and stop act only when this row is the current track of the list
						// the service is playing; other rows are ignored.
						boolean isActivePlaylist = (playlist != null && playlist
								.isSameAs(audioService.getPlaylist()));
						if (isActivePlaylist && playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);

							startService(new Intent(audioService.getPauseAction(), null,
									this, audioService.getClass()));
						}
					}
					break;

				case CONTEXT_MENU_STOP:
					if (audioService != null) {
						boolean isActivePlaylist = (playlist != null && playlist
								.isSameAs(audioService.getPlaylist()));
						if (isActivePlaylist && playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);

							startService(new Intent(audioService.getStopAction(), null,
									this, audioService.getClass()));
						}
					}
					break;

				case CONTEXT_MENU_REPLAY:
					if (audioService != null && playlist != null) {
						boolean shouldNotify = false;
						boolean isActivePlaylist = playlist
								.isSameAs(audioService.getPlaylist());

						// On the current row of the active list this seeks to 0 and resets the
						// cached position. On any other row only the cached position is reset, and
						// only when the cache service is bound. The rows are redrawn only when
						// something changed.
						if (isActivePlaylist && playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);

							if (cacheService != null) {
								cacheService.setPlaybackPosition(playlist.getEntry(position), 0);
							}
							shouldNotify = true;
						} else if (cacheService != null) {
							cacheService.setPlaybackPosition(playlist.getEntry(position), 0);
							shouldNotify = true;
						}
						if (shouldNotify) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case CONTEXT_MENU_START_PLAYING:
					playTrackAt(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;

				// The three sound actions first need the system write-settings permission, then
				// the storage permission. The row position goes into the ringtone-type argument.
				case CONTEXT_MENU_SET_RINGTONE:
					if (ringtoneMenuEnabled) {
						if (this.canWriteSettings()) {
							requestWriteAndSetRingtone(REQUEST_WRITE_FOR_RINGTONE, position);
						} else {
							requestWriteSettingsAndSetRingtone(REQUEST_WRITE_FOR_RINGTONE, position);
						}
					}
					break;

				case CONTEXT_MENU_SET_NOTIFICATION:
					if (notificationMenuEnabled) {
						if (this.canWriteSettings()) {
							requestWriteAndSetRingtone(REQUEST_WRITE_FOR_NOTIFICATION, position);
						} else {
							requestWriteSettingsAndSetRingtone(REQUEST_WRITE_FOR_NOTIFICATION, position);
						}
					}
					break;

				case CONTEXT_MENU_SET_ALARM:
					if (alarmMenuEnabled) {
						if (this.canWriteSettings()) {
							requestWriteAndSetRingtone(REQUEST_WRITE_FOR_ALARM, position);
						} else {
							requestWriteSettingsAndSetRingtone(REQUEST_WRITE_FOR_ALARM, position);
						}
					}
					break;

				case CONTEXT_MENU_SHARE:
					if (shareMenuEnabled) {
						Intent intent = null;

						// The share text comes from buildNowPlayingText; when that is empty the
						// app name fills the listening_to format instead.
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(position);
							if (selectedItem != null) {
								String nowPlayingText = buildNowPlayingText(selectedItem);
								if (nowPlayingText.length() == 0) {
									nowPlayingText = getString(R.string.listening_to, new Object[]{AppUtils.getAppName(this, colorScheme)});
								}

								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT,
										nowPlayingText);

							} else {
								Toast.makeText(Audio282803.this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(Audio282803.this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}
					break;

				default:
					handled = super.onContextItemSelected(item);
					break;
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Inflates the controls, wires the buttons and list, restores saved state and gets a playlist.
	 * When the manager is idle, an expandable playlist is loaded in the background and any other
	 * is built from resources now. When the manager is busy, it only works out whether the refresh
	 * action is needed and shows its progress if an expansion is running.
	 */
	@Override
	public void onCreate(Bundle startupData) {
		super.onCreate(startupData);

		// Set the title.
		setToolbarTitle(R.string.Audio282803_activity_title);

		// Get the music controls container.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated layout's own id, so findViewById(R.id.music_controls) in
			// onToolbarSwatchReady finds the controls bar.
			stub.setInflatedId(ViewStub.NO_ID);

			// This makes it visible.
			View inflatedView = stub.inflate();

			if (inflatedView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Wire up event handlers.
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

		ImageButton button;
		button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (colorScheme == -1) {
			colorScheme = AppUtils.getThemeColor(this);
		}

		// Restore saved state.
		boolean clearCache = false;
		if (startupData != null) {
			showingTrackInfo = startupData.getBoolean("ShowingTrackInfo");
			lastBadHtml = startupData.getString("LastBad7Html");

			pendingTrack = (AudioItem) startupData.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) {
				clearCache = true;
			} else {
				clearCache = showingTrackInfo;
			}

			trackTitle = startupData.getString("TrackInfoTitle");
			trackAlbum = startupData.getString("TrackInfoAlbum");
			trackArtist = startupData.getString("TrackInfoArtist");
			trackYear = startupData.getString("TrackInfoYear");
			trackShoutcast = startupData.getString("TrackInfoShoutcast");
			trackDescription = startupData.getString("TrackInfoDescription");
			trackInfoScrollY = startupData.getInt("TrackInfoScrollY", 0);

			statusText = startupData.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}

			startProgressWhenReady = startupData.getBoolean(
					"StartProgressWhenActionReady");
			needRefreshAction = startupData.getBoolean(
					"NeedRefreshAction");
			playlistExpandable = startupData.getBoolean(
					"PlaylistIsExpandable");
		}

		refreshOnResume = false;
		// While the manager is still loading or expanding, no new request is made; its broadcast
		// delivers the playlist to PlaylistManagerReceiver.
		boolean playlistLoadingOrExpanding = Audio282803_PlaylistManager.isLoadingOrExpanding(this);
		if (!playlistLoadingOrExpanding) {
			playlistExpandable =
					Playlist.isExpandable(this, R.array.Audio282803_track_types,
							R.array.Audio282803_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				// Load the playlist asynchronously. The PlaylistManagerReceiver
				// will process the reply and update the list.
				loadPlaylist(showingTrackInfo || clearCache ? 0 : (24 * 60 * 60 * 1000));

			} else {
				// Build the playlist synchronously from the resources.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = PLAYLIST_ASSET_FOLDER;
				Playlist.PlaylistExpander loadedExpander = expander.fromResources(this,
						R.array.Audio282803_track_files,
						R.array.Audio282803_track_titles,
						R.array.Audio282803_track_descriptions,
						R.array.Audio282803_track_types);
				loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				loadedExpander.shuffleMode = getShuffleMode();
				loadedExpander.repeatMode = getRepeatMode();
				loadedExpander.activityClass = this.getClass().getName();
				playlist = loadedExpander.build();

				refreshList();
			}
		} else {
			// On first creation, find out whether the playlist is expandable
			// so the refresh menu item can be shown.
			if (startupData == null) {
				playlistExpandable =
						Playlist.isExpandable(this, R.array.Audio282803_track_types,
								R.array.Audio282803_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio282803_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.showBanner(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 derives colours from the theme until onToolbarSwatchReady supplies a swatch colour.
		applyColors(-1);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * The progress dialog's cancel listener cancels the running fetch and removes the dialog, so a
	 * late result is not expected. The info dialog clears showingTrackInfo on OK or cancel, so it
	 * is not restored after recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_TRACK_INFO_PROGRESS:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrack = null;
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
				}
			);
			dialog = progressDialog;
			break;

		case DIALOG_TRACK_INFO:
			// The inflated view is kept in a field because onPrepareDialog fills it and
			// onSaveInstanceState reads its scroll offset.
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Shows share as an action icon, or removes it. The refresh item is kept and cached only when
	 * needRefreshAction is true, and a progress request made earlier is replayed now that the item
	 * exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareOptionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Cancels the running fetch and drops the service reference after the superclass has run.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}

		pendingTrack = null;

		audioService = null;
	}

	/**
	 * Handles the options menu; any item left unhandled is also offered to the superclass. Repeat
	 * items need a playlist. Shuffle items change the mode but report unhandled, so the superclass
	 * sees them as well. Refresh saves the scroll position and then expands the playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = true;

		switch (item.getItemId()) {

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;

		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;

		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;

		case R.id.goto_current_track:
			Toast.makeText(Audio282803.this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			break;

		case R.id.refresh:
			savePreferences();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			break;

		case R.id.share:
			{
			String nowPlayingText = "";

			// Sharing prefers the service's now-playing text, skipping the no_track placeholder
			// and adding the current item's link when sharable. Without a prepared service it uses
			// the local current item, and with nothing it uses the app name.
			if (audioService != null && audioService.isPrepared()) {
				String playlistTitle = audioService.getNowPlayingText();
				if (playlistTitle != null
						&& playlistTitle.length() > 0
						&& !playlistTitle
								.equals(getString(R.string.no_track))) {
					nowPlayingText = getString(R.string.listening_to,
							new Object[] { playlistTitle });
				}
				AudioItem nowPlayingItem = audioService.getCurrentItem();
				if (nowPlayingItem != null && nowPlayingItem.hasSharableLink()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += nowPlayingItem.url;
				}

			} else if (playlist != null) {
				if (playlist.getCurrentIndex() != -1) {
					AudioItem selectedItem = playlist.getCurrentItem();
					nowPlayingText = buildNowPlayingText(selectedItem);
				}
			}

			if (nowPlayingText.length() == 0) {
				nowPlayingText = getString(R.string.listening_to,
						new Object[] { AppUtils.getAppName(this,
								colorScheme) });
			}

			Intent shareIntent = new Intent(
					android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
					nowPlayingText);

			startActivity(shareIntent);
		}
			break;

		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(),
						null, this, audioService.getClass()));
			}
			break;

		default:
			handled = false;
			break;
		}

		return (handled || super.onOptionsItemSelected(item));
	}

	/**
	 * Saves the scroll position and player state each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePreferences();

		retainingConfig = false;
	}

	/**
	 * Fills the info dialog and starts the fetch for the progress dialog. Each showDialog call
	 * comes through here, so every request starts a new fetch. For the info dialog, each section
	 * with empty text is hidden together with its heading and underline.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO:
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView;
				View underline;

				textView = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackTitle != null && trackTitle.length() > 0) {
						textView.setText(trackTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView
						.findViewById(R.id.artist_heading);
				underline = trackInfoView.findViewById(R.id.artist_line);

				textView = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (underline != null) {
						underline.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (underline != null) {
						underline.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView
						.findViewById(R.id.album_heading);
				underline = trackInfoView.findViewById(R.id.album_line);

				textView = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (underline != null) {
						underline.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (underline != null) {
						underline.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				underline = trackInfoView.findViewById(R.id.year_line);

				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (underline != null) {
						underline.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (underline != null) {
						underline.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(
						R.id.shoutcast_heading);
				underline = trackInfoView
						.findViewById(R.id.shoutcast_line);

				textView = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (underline != null) {
						underline.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (underline != null) {
						underline.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView
						.findViewById(R.id.description_heading);
				underline = trackInfoView
						.findViewById(R.id.description_line);

				textView = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (underline != null) {
						underline.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackDescription);
						textView.setVisibility(View.VISIBLE);

						// Scroll to where the user had previously scrolled. This has
						// to be done from post because the controls will do layout.
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted because the scroll view cannot scroll before layout; the
							// offset is the one saved in instance state, or 0 for a new track.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0,
											trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (underline != null) {
						underline.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

			}
			break;

		case DIALOG_TRACK_INFO_PROGRESS:

			final AudioItem track = pendingTrack;
			if (track != null) {
				// A live stream is fetched only when isNewHtml accepts its url; otherwise the
				// dialog shows at once with empty metadata.
				if (track.type.isLiveStream()) {
					String html = track.url;
					boolean doIt = isNewHtml(html);
					if (doIt) {
						pendingTrack = track;

						MetadataTask task = new MetadataTask(
								new Audio282803FetchListener(this, track));
						metadataTask = task;

						task.execute(new String[] {html});
					} else {
						showTrackInfo(track,
								TrackInfo2.empty());
					}
				} else {
					pendingTrack = track;

					final TrackInfoListener listener = new Audio282803TrackInfoListener(this, track);
					// Asset tracks are opened from the playlist folder, so folder "f" and url
					// "a.mp3" open "f/a.mp3". Failing to open one clears the fetch state and posts
					// removal of the dialog with a toast.
					if (track.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(
								listener);
						metadataTask = assetTask;
						try {
							String pathname = track.url;
							String folder = (playlist != null) ? playlist.folder : null;
							if (folder != null
									&& !"".equals(folder)) {
								pathname = folder + "/"
										+ pathname;
							}
							AssetFileDescriptor afd = getAssets()
									.openFd(pathname);
							assetTask
									.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							e.printStackTrace();
							metadataTask = null;
							pendingTrack = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_TRACK_INFO_PROGRESS);

										Toast
												.makeText(
														Audio282803.this,
														getString(R.string.error_fetching_track_has_no_info,
																new Object[] { track.title }),
														Toast.LENGTH_LONG)
												.show();
									}
								});
							}
						}
					} else {
						// Any other track is fetched by url in a RemoteInfoTask.
						RemoteInfoTask remoteTask = new RemoteInfoTask(
								listener);
						metadataTask = remoteTask;
						remoteTask.execute(new String[] { track.url });
					}
				}
			} else {
				// No pending item, as after a failure, dismisses the progress dialog with a toast
				// instead of leaving it spinning.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);

							Toast
									.makeText(
											Audio282803.this,
											R.string.error_could_not_get_selected_item,
											Toast.LENGTH_LONG).show();
						}
					});
				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem menuItem;
		SubMenu menuPopup;

		menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			menuPopup = menuItem.getSubMenu();
			if (menuPopup != null) {
				menuItem = menuPopup.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			menuPopup = menuItem.getSubMenu();
			if (menuPopup != null) {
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

				menuItem = menuPopup.findItem(repeatModeId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * A granted result sets the stored row as the matching sound type. The pending pair is cleared
	 * in every case, including a refusal and codes handed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode) {
			case REQUEST_WRITE_FOR_RINGTONE:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case REQUEST_WRITE_FOR_NOTIFICATION:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case REQUEST_WRITE_FOR_ALARM:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;

		}

		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * When the activity comes back, an expandable playlist is refreshed by manager status:
	 * EXPANDED starts another expansion, SAVED reloads with a one-day maximum age, and other
	 * states do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refreshAds();

			PlaylistStatus status = Audio282803_PlaylistManager
					.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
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
		// Marks that a configuration change is retaining state; onPause resets it.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Stores what onCreate reads back. The dialog's scroll offset is read from its view only while
	 * the dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrack != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView
					.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackArtist);
		savedInstanceState.putString("TrackInfoYear", trackYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds the playback service with a START intent unless bound or binding already, binds the
	 * cache service, and registers three receivers. Each receiver is registered only when its
	 * field is null, so a second onStart without onStop does not register it twice. Finally it
	 * refreshes the seek bar.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			Intent intent = new Intent(
					"com.weltavik.sdfasfawetqads.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra(
					"com.weltavik.sdfasfawetqads.extra.PLAYER_TYPE",
					0);
			this.bindService(intent, playbackConnection,
					Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound) {
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.weltavik.sdfasfawetqads.broadcast.STATE_CHANGED");
			intentFilter
					.addAction(
							"com.weltavik.sdfasfawetqads.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter
					.addAction(
							"com.weltavik.sdfasfawetqads.broadcast.POSITION_CHANGED");
			intentFilter
					.addAction(
							"com.weltavik.sdfasfawetqads.broadcast.TRACK_CHANGED");
			intentFilter
					.addAction(
							"com.weltavik.sdfasfawetqads.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.weltavik.sdfasfawetqads.SetRingtoneService.RINGTONE_SET");
			intentFilter
					.addAction(
							"com.weltavik.sdfasfawetqads.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.weltavik.sdfasfawetqads.Audio282803.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter
					.addAction(
							"com.weltavik.sdfasfawetqads.Audio282803.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter
					.addAction(
							"com.weltavik.sdfasfawetqads.Audio282803.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter
					.addAction(
							"com.weltavik.sdfasfawetqads.Audio282803.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter
					.addAction(
							"com.weltavik.sdfasfawetqads.Audio282803.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, intentFilter);
			}
		}

		updateSeekBar();
	}

	/**
	 * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
	 * expanding, cancels the cache check, unbinds both services and unregisters the receivers. It
	 * also drops cached views, stops the blink and leaves the time label visible, and hides the
	 * refresh progress.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio282803_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheCheckTask != null) {
			cacheCheckTask.cancel(true);
			cacheCheckTask = null;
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

		titleView = null;
		seekBar = null;

		if (blinker != null) {
			blinker.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}

		hideRefreshAction();
	}

	/**
	 * -1 keeps the controls bar background; the secondary accent goes to applyColors, which treats
	 * -1 as a request to derive from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int statusBarColor, int secondaryAccentColor) {
		if (statusBarColor != -1) {
			toolbarColor = statusBarColor;
			LinearLayout controlsBar = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsBar != null) {
				controlsBar.setBackgroundColor(toolbarColor);
			}
		}
		applyColors(secondaryAccentColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Turns playback service broadcasts into control updates, but only while the service plays
	 * this list; broadcasts about other lists are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingThisPlaylist()) {
				if ("com.weltavik.sdfasfawetqads.broadcast.STATE_CHANGED"
						.equals(action)) {
					String state = intent
							.getStringExtra("com.weltavik.sdfasfawetqads.extra.STATE");
					intent.getIntExtra(
							"com.weltavik.sdfasfawetqads.extra.PLAYER_TYPE",
							0);
					// valueOf throws when the state extra is missing or is not a PlaybackState
					// name.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState
							.valueOf(state);
					switch (playbackState) {
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					case Preparing:
						if (audioService != null) {
							setStatusText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					// Paused switches to the play button and starts blinking the time; Playing,
					// Preparing and Stopped stop the blink and leave the label visible.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;

					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// On stop the title is blanked unless it already shows the no-track text.
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setStatusText("");
						}
						break;

					default:
						break;
					}

					// Rows are redrawn after every state change so their per-track state icons
					// follow the service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

				} else
				if ("com.weltavik.sdfasfawetqads.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(action)) {
					String title = intent
							.getStringExtra("com.weltavik.sdfasfawetqads.extra.NOW_PLAYING_TEXT");
					// An empty title shows no_track. A non-empty title that arrives while stopped
					// is blanked, unless the status already reads no_track.
					if (title == null || title.length() == 0) {
						title = getString(R.string.no_track);
					} else if (audioService != null
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						title = "";
					}
					setStatusText(title);

				} else
				if ("com.weltavik.sdfasfawetqads.broadcast.POSITION_CHANGED"
						.equals(action)) {
					if (seekBar != null) {
						int seekPosition = intent
								.getIntExtra(
										"com.weltavik.sdfasfawetqads.extra.SEEK_POSITION",
										0);
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
				} else
				if ("com.weltavik.sdfasfawetqads.broadcast.TRACK_CHANGED"
						.equals(action)) {

				} else
				if ("com.weltavik.sdfasfawetqads.broadcast.ERROR"
						.equals(action)) {
					String errorMessage = intent
							.getStringExtra("com.weltavik.sdfasfawetqads.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setStatusText(errorMessage);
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
	 * Reacts to the playlist manager. An expanding error hides progress. Expanded or loaded
	 * playlists replace the local one with the stored modes and go to the service. A failed load
	 * falls back to expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.weltavik.sdfasfawetqads.Audio282803.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String playlistStatus = intent
						.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS");
				if (playlistStatus != null) {
					PlaylistStatus status = PlaylistStatus
							.valueOf(playlistStatus);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;

					default:
						break;
					}
				}
			} else
			if ("com.weltavik.sdfasfawetqads.Audio282803.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// True when the service exists and its playlist is null or the same as the local
				// one. It is computed before the local list is replaced, so it describes the old
				// list.
				boolean isActivePlaylist = !(audioService == null
						|| audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio282803_PlaylistManager
						.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylistToService(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (isActivePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				hideRefreshAction();

			} else
				if ("com.weltavik.sdfasfawetqads.Audio282803.PlaylistManager.broadcast.PLAYLIST_LOADED"
						.equals(action)) {
					boolean isActivePlaylist = !(audioService == null
							|| audioService.getPlaylist() != null
							&& !audioService.getPlaylist().isSameAs(playlist));
					Playlist.RepeatMode repeatMode = getRepeatMode();
					Playlist.ShuffleMode shuffleMode = getShuffleMode();
					Playlist newPlaylist = Audio282803_PlaylistManager
							.getLoadedPlaylist();
					if (newPlaylist != null) {
						playlist = newPlaylist;
						playlist.repeatMode = repeatMode;
						playlist.shuffleMode = shuffleMode;
						applyPlaylistToService(playlist);
						refreshList();
						updateShuffleIndicator(getShuffleMode());
						updateRepeatIndicator(getRepeatMode());
						// A loaded playlist is saved right away, unlike an expanded one, and the
						// controls and paused blink are refreshed.
						savePlaylist();
						if (isActivePlaylist) {
							audioService.setPlaylist(playlist);
							audioService.startIndex = 0;
						}
						updateSeekBar();
						if (audioService != null && isPlayingThisPlaylist()) {
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
								if (blinker != null) {
									blinker.start();
								}
							}
						}
					}

			} else
			if ("com.weltavik.sdfasfawetqads.Audio282803.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();

			} else
			if ("com.weltavik.sdfasfawetqads.Audio282803.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {

			}
		}
	}

	/**
	 * On first call installs an adapter with this activity as all three listeners; after that it
	 * swaps the playlist into the existing adapter. It then restores the saved scroll row and, if
	 * refreshOnResume is set, starts track 0 when the service is stopped or paused on another
	 * list.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
						playlist, R.layout.audio_list_row_audio282803));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				int topPosition = settings.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(topPosition);
				}
			}

			if (refreshOnResume && playlist != null && audioService != null) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped()
						|| (audioService.isPaused() && isSamePlaylist == false)) {
					playTrackAt(0);
				}
				refreshOnResume = false;
			}
		}
	}

	/**
	 * Negative positions are ignored; any other row is played.
	 */
	@Override
	public void onItemClick(int position) {
		if (position >= 0) {
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.weltavik.sdfasfawetqads.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {
			} else
			if ("com.weltavik.sdfasfawetqads.SetRingtoneService.ERROR"
					.equals(action)) {
			}
		}
	}

	/**
	 * Runs in the background and checks the cache records against the files on disk and the
	 * playback state, returning whether the rows need redrawing. It reads the activity's playlist,
	 * services and cache settings through the activity field. onPostExecute redraws only when the
	 * task was not cancelled and something changed.
	 */
	final class CacheCheckTask extends AsyncTask {
		Audio282803 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean needsRedraw = false;
			final Playlist taskPlaylist = activity.playlist;
			final AudioService taskAudioService = activity.audioService;

			if (taskPlaylist != null && activity.cacheService != null) {

				boolean cachingEnabled = CacheSettings.isCachingEnabled();
				boolean autoDownloadQueued = CacheSettings.isAutoDownloadEnabled();
				if (taskAudioService != null) {
					boolean isCurrentItem = false;
					boolean isSamePlaylist = taskPlaylist
							.isSameAs(taskAudioService.getPlaylist());
					AudioItem currentItem = AudioItem.empty();
					int n, j;

					if (isSamePlaylist) {
						currentItem = taskAudioService.getCurrentItem();
					}
					needsRedraw = false;

					n = taskPlaylist.size();
					for (j = 0; j < n && !this.isCancelled(); j++) {

						AudioItem audioItem = taskPlaylist.getItem(j);
						if (audioItem == null) {
							continue;
						}

						String uri = audioItem.url;
						isCurrentItem = audioItem.isSameItem(currentItem);

						if (activity.cacheService.contains(uri)) {
							CacheItem cI = activity.cacheService.getItem(uri);

							// A downloaded entry whose file is missing is marked not cached.
							// Because the check also needs caching enabled, every downloaded entry
							// is marked so while caching is off.
							if (cI.downloaded) {
								boolean exists = (cachingEnabled
												&& activity.cacheService != null
												&& uri != null
												&& uri.length() > 0 &&
												new File(
														activity.cacheService
																.getCacheFilePath(uri))
														.exists());
								if (!exists) {
									activity.cacheService.setCached(uri, false);
									needsRedraw = true;
								}
							}

							CacheItem.CacheState state = cI.state;
							// With auto-download on, queued cacheable non-live items are started.
							// Otherwise a PLAYING or STREAMING record that is not the service's
							// current item is reset to STOPPED.
							if (autoDownloadQueued
									&& state == CacheItem.CacheState.QUEUED) {
								if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
									activity.cacheService.download(
											audioItem.url, false, false);
								}
							} else {
								if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (isSamePlaylist == false || isCurrentItem == false))
								{
									activity.cacheService.setState(uri,
											CacheItem.CacheState.STOPPED);
									needsRedraw = true;
								}
							}
						}

						// The current item of this list gets STREAMING or PLAYING while playing
						// and PAUSED while paused; a stopped current item is left unchanged.
						if (isSamePlaylist && isCurrentItem) {
							if (taskAudioService.isPlaying()) {
								if (taskAudioService.isStreaming()) {
									activity.cacheService.setState(uri,
											CacheItem.CacheState.STREAMING);
									needsRedraw = true;
								} else {
									activity.cacheService.setState(uri,
											CacheItem.CacheState.PLAYING);
									needsRedraw = true;
								}
							} else if (taskAudioService.isPaused()) {
								activity.cacheService.setState(uri,
										CacheItem.CacheState.PAUSED);
								needsRedraw = true;
							}
						}
					}

				} else {
					// With no playback service only the file-presence check runs, since no item
					// can be current.
					int n, j;

					needsRedraw = false;

					n = taskPlaylist.size();
					for (j = 0; j < n && !this.isCancelled(); j++) {

						AudioItem audioItem = taskPlaylist.getItem(j);
						if (audioItem == null) {
							continue;
						}

						String uri = audioItem.url;
						if (activity.cacheService.contains(uri)) {
							CacheItem cI = activity.cacheService.getItem(uri);

							if (cI.downloaded) {
								boolean exists = cachingEnabled
												&& activity.cacheService != null
												&& uri != null
												&& uri.length() > 0 &&
												new File(
														activity.cacheService
																.getCacheFilePath(uri))
														.exists();
								if (!exists) {
									activity.cacheService.setCached(uri, false);
									needsRedraw = true;
								}
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService cs = activity.cacheService;
				}
				needsRedraw = false;
			}

			return new Boolean(needsRedraw);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean isRedrawNeeded = (Boolean) result;
			if (!isCancelled() && isRedrawNeeded) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Builds a valid row's context menu, with the row position as every item's id. Track info is
	 * offered only when the item exists, and the ringtone entry also needs telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				contextMenu.setHeaderTitle(audioItem.title);
				contextMenu.add(CONTEXT_MENU_TRACK_INFO, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasTelephony()) {
				contextMenu.add(CONTEXT_MENU_SET_RINGTONE,
						position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				contextMenu.add(CONTEXT_MENU_SET_NOTIFICATION,
						position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				contextMenu.add(CONTEXT_MENU_SET_ALARM,
						position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				contextMenu.add(CONTEXT_MENU_SHARE,
						position, 0, R.string.audio_context_menu_share);
			}
		}
	}
}
