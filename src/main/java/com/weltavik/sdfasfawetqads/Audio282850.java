/*
 * Runs a screen that lists audio tracks in a RecyclerView and controls playback through a bound
 * AudioService, with play, pause, previous, next, seek, shuffle and repeat controls. The playlist
 * is either built at once from resource arrays or loaded and expanded by the
 * Audio282850_PlaylistManager service, whose broadcasts reach PlaylistManagerReceiver; the result
 * goes to the service through applyPlaylist and to the list through refreshList. Broadcasts from
 * the audio service drive the seek bar, time labels, title and the blinking pause display, and a
 * background task keeps the cache service's per-track states in line with the playlist. Shuffle
 * and repeat modes are stored in shared preferences and read back on demand. Services are bound
 * and receivers registered in onStart, then released in onStop. A per-track context menu sets a
 * track as ringtone, notification or alarm sound after the needed permissions, shares it, shows
 * track info dialogs or drives cache downloads.
 */
package com.weltavik.sdfasfawetqads;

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
import android.graphics.drawable.Drawable;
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
 * Activity that is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the PlaylistAdapter rows. Much of its state is shared between
 * lifecycle callbacks, service connections and broadcast receivers, and all of these run on the
 * main thread except the cache sync task.
 */
public class Audio282850 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean logEnabled = true;
	/**
	 * Static helper that isParentReachable asks whether the parent screen can be reached.
	 */
	private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioService audioService;
	/**
	 * Sound type for a pending ringtone request, 1 ringtone, 2 notification, 3 alarm; -1 means no
	 * request is in progress. It is kept across the permission dialogs and the settings screen.
	 */
	private int pendingType = -1;
	/**
	 * Playlist row for the pending ringtone request, or -1; it is read back after permission
	 * results arrive.
	 */
	private int pendingIndex = -1;
	/**
	 * Set when the refresh spinner was asked for before the options menu existed;
	 * onCreateOptionsMenu expands it once refreshItem is known.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; it is true only for playlists handled by
	 * the playlist manager service.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshItem;
	private Playlist playlist;
	/**
	 * True while the track info dialog is open. It is saved in the instance state so that
	 * onPrepareDialog refills the dialog after a restart.
	 */
	boolean showingTrackInfo;
	private int toolbarColor;
	private String statusText;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Both tint colors start at CACHE_STATE_UNKNOWN until applyThemeColors sets them from the
	 * theme or from the toolbar swatch.
	 */
	private int normalColor = CACHE_STATE_UNKNOWN;
	private int activeColor = CACHE_STATE_UNKNOWN;
	/**
	 * serviceBound turns true only in onServiceConnected, while serviceBinding marks a bindService
	 * call in flight, so onStart and playTrack don't bind twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	private boolean blinkOn = false;

	/**
	 * Created during construction, so posted work runs on the main thread that owns the views and
	 * dialogs.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * -1 means not yet read; onCreate fills it once from AppUtils, and the share fallbacks use it
	 * when asking for the app label.
	 */
	int themeColor = -1;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched, or about to be fetched when the progress dialog is
	 * prepared. It is saved as a Parcelable so a restart can resume the request.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	private View trackInfoView;

	/**
	 * When true, the first track is played once both the service and the playlist are ready;
	 * refreshList and onServiceConnected clear it after acting.
	 */
	private boolean pendingAutoPlay;

	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Url compared by isNewBadHtml; it is restored from and saved to the instance state under
	 * "LastBad7Html". Declared volatile because it can be read from other threads.
	 */
	volatile String lastBadHtml;
	/**
	 * Result of Playlist.isStaticPlaylist for this screen's resource arrays. When true, the list
	 * is loaded, expanded and saved through Audio282850_PlaylistManager instead of being built in
	 * place.
	 */
	private boolean playlistExpandable;

	/**
	 * Set to the cache service when it connects and cleared when it disconnects.
	 */
	private CacheSession cacheSession;

	private boolean cacheBound;
	private AudioCacheService audioCacheService;

	/**
	 * Running cache reconciliation task, started on each cache connection and cancelled in onStop.
	 */
	private PlaylistCacheSyncTask cacheSyncTask;

	private SeekBar seekBar;

	// Construct "Listening to..." text
	private String describeItem(AudioItem item) {
		// Builds "title (album, artist, year)" and skips the empty parts. For example, title
		// "Song", no album, artist "Band" and year "1999" give "Song (Band, 1999)". For remote
		// items the url is added after a space. With no title only the url is used. A non-empty
		// result is wrapped in the listening_to string, and otherwise the method returns "".
		String txt = "";
		String title = "";
		String album = "";
		String artist = "";
		String year = "";
		boolean hasAlbum = false;
		boolean hasArtist = false;
		boolean hasYear = false;
		if (item != null) {
			title = item.title;
			if (title != null && title.length() > 0) {
				album = item.album;
				artist = item.artist;
				year = item.year;
				hasAlbum = (album != null && album.length() > 0);
				hasArtist = (artist != null && artist.length() > 0);
				hasYear = (year != null && year.length() > 0);
				txt = title;
				if (hasAlbum || hasArtist || hasYear) {
					txt += " (";
					if (hasAlbum) {
						txt += album;
						if (hasArtist) {
							txt += ", " + artist;
						}
						if (hasYear) {
							txt += ", " + year;
						}
					} else if (hasArtist) {
						txt += artist;
						if (hasYear) {
							txt += ", " + year;
						}
					} else if (hasYear) {
						txt += year;
					}
					txt += ")";
				}
				if (item.isRemote()) {
					if (txt.length() > 0) {
						txt += " ";
					}
					txt += item.url;
				}
			} else {
				String uri = item.url;
				if (uri != null && uri.length() > 0) {
					txt = item.url;
				}
			}
		}
		return txt.length() > 0 ? this.getString(R.string.listening_to, txt) : "";
	}

	/**
	 * Records the request first so it survives the permission round trip. The type is also used as
	 * the permission request code, so onRequestPermissionsResult can map codes 1 to 3 back to the
	 * sound type.
	 */
	private void saveWithPermission(int type, int position) {
		pendingType = type;
		pendingIndex = position;

		if (ContextCompat.checkSelfPermission(Audio282850.this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			final String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
			// When the user has declined before, a rationale dialog comes first. Only its OK
			// button goes on to request the permission, while cancel or dismiss clears the pending
			// request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio282850.this, permission)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio282850.this, new String[] { permission }, pendingType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingType = -1;
							pendingIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingIndex = -1;
					}
				});
			} else {
				// No explanation needed, so request it.
				ActivityCompat.requestPermissions(Audio282850.this, new String[] { permission }, type);
			}
		} else {
			// Permission is granted.
			switch (type) {
			// Storage permission is already held, so the sound is set right away and the pending
			// request is cleared.
			case 1:
				setAsSound(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(position, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingType = -1;
			pendingIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist file. The age is passed as
	 * a maximum age in milliseconds, and the outcome comes back as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast.
	 */
	private void refreshPlaylist(long age) {
		Intent intent = new Intent("com.weltavik.sdfasfawetqads.Audio282850.PlaylistManager.action.LOAD", null,
				this, Audio282850_PlaylistManager.class);
		intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", "Audio282850" + "_playlist.json");
		intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
		startService(intent);
	}

	/**
	 * Clears the pending fetch state, then posts the UI work to the handler so the dialogs are
	 * changed on the main thread. The title gains the remote title, after two line breaks, when
	 * there is one. The station block lists online status, listeners, peak, maximum and bitrate.
	 * Artist, album and year are reset to empty, so onPrepareDialog hides those sections.
	 */
	void showTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
		pendingTrackInfoItem = null;
		trackInfoTask = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(MSG_RUN_GET_TRACK_INFO_DIALOG);
					String newline = System.getProperty("line.separator");
					// TrackInfo2.empty() is compared by reference, so only that shared empty
					// instance counts as no data.
					if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
						if (trackInfo.getRemoteTitle().length() > 0) {
							trackInfoTitle = item.title + newline + newline + trackInfo.getRemoteTitle();
						} else {
							trackInfoTitle = item.title;
						}
						String onlineStatus;
						if (trackInfo.online != 0) {
							onlineStatus = getString(R.string.metadata_status_online);
						} else {
							onlineStatus = getString(R.string.metadata_status_offline);
						}
						trackInfoShoutcast = new StringBuilder()
								.append(onlineStatus)
								.append(newline)
								.append(getString(R.string.metadata_current_listeners, trackInfo.currentListeners,
										trackInfo.uniqueListeners))
								.append(newline)
								.append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners))
								.append(newline)
								.append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners))
								.append(newline)
								.append(getString(R.string.metadata_bitrate, trackInfo.bitrate))
								.toString();
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(MSG_RUN_TRACK_INFO_DIALOG);
					isNewBadHtml(item.url);
				}
			});
		}
	}

	/**
	 * Asks the cache service for the local path of the uri and reports whether that file exists.
	 * It returns false while the cache service is not connected or the uri is null or empty.
	 */
	private boolean isCachedFile(String uri) {
		if (audioCacheService != null && uri != null && uri.length() > 0) {
			String fileName = audioCacheService.getPath(uri);
			File file = new File(fileName);
			if (file.exists()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sets the mode on the activity's playlist and on the one the service plays, which may be a
	 * different object. The service copy is reshuffled only when hasSameOrder says it differs from
	 * the activity's list. The mode is then stored under PLAYLIST_MODE for getShuffleMode, and a
	 * toast is shown only when a description is given (menu callers pass null).
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String description) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getCurrentPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean sameContent = false;
				if (playlist != null) {
					if (servicePlaylist.hasSameOrder(playlist)) {
						sameContent = true;
					}
				}
				if (!sameContent) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getSharedPreferences("com.weltavik.sdfasfawetqads.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (description != null && description.length() > 0) {
			showToast(description);
		}
	}

	/**
	 * In the SHUFFLE state the icon gets normalColor; SEQUENTIAL and any other mode use the
	 * blended activeColor, so "off" looks different from "on".
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		Drawable d;
		ImageButton iv = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				d = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
				iv.setImageDrawable(d);
				iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				iv.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				d = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
				iv.setImageDrawable(d);
				iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Picks the icon and tint per mode: OFF uses the repeat icon in activeColor, ONE_TRACK the
	 * repeat-one icon in normalColor, and ALL_TRACKS the repeat icon in normalColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		Drawable d;
		ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			switch (mode) {
			case OFF:
				d = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
				iv.setImageDrawable(d);
				iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				d = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
				iv.setImageDrawable(d);
				iv.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				d = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
				iv.setImageDrawable(d);
				int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
				iv.setColorFilter(color);
				// This second setColorFilter replaces the one just set, so ALL_TRACKS ends up
				// tinted with normalColor.
				iv.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				d = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
				iv.setImageDrawable(d);
				iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * The service is told first so playback follows the new mode at once, then the activity list,
	 * the indicator and the REPEAT_MODE preference read by getRepeatMode are updated.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String description) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getSharedPreferences("com.weltavik.sdfasfawetqads.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (description != null && description.length() > 0) {
			showToast(description);
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument. Dismissing by
	 * back or outside touch goes to cancelListener instead.
	 */
	private void showPermissionDialog(String msg, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog alert = builder.setMessage(msg)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create();
		alert.show();
	}

	/**
	 * The pause button is shown only when the service is running and plays this activity's
	 * playlist; otherwise play is shown. Buttons are looked up once and then cached.
	 */
	private void updatePlayPauseButtons(boolean running) {
		boolean show = running && isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (show) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (show) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True when the url is not null and differs from lastBadHtml; null gives false.
	 * onPrepareDialog uses this to decide whether to fetch metadata for a live item or show empty
	 * info.
	 */
	private boolean isNewBadHtml(String html) {
		if (html != null) {
			return (!html.equals(lastBadHtml)) ? true : false;
		} else {
			return false;
		}
	}

	/**
	 * Stores the request, then offers the system screen for modifying settings for this package.
	 * The answer returns to onActivityResult under REQUEST_CODE_WRITE_SETTINGS, which re-enters
	 * saveWithPermission. Declining or cancelling clears the request.
	 */
	private void requestWriteSettingsPermission(int type, int position) {
		pendingType = type;
		pendingIndex = position;

		String msg = getString(R.string.write_settings_permission_request);
		showPermissionDialog(msg, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.weltavik.sdfasfawetqads"));
					startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingType = -1;
					pendingIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingIndex = -1;
			}
		});
	}

	/**
	 * Hands a freshly loaded or expanded playlist to the service. It does nothing without a bound
	 * service or a list.
	 */
	private void applyPlaylist(Playlist newPlaylist) {
		if (audioService == null || newPlaylist == null) {
			return;
		}
		Playlist currentPlaylist = audioService.getCurrentPlaylist();
		if (currentPlaylist != null) {
			// With no current service list, the steps below are skipped and the new list is
			// installed directly.
			Playlist.prepare();
			// The track index is carried over only when the service is on a different but matching
			// playlist object. The index is tried first by position, then by finding the playing
			// item, then by passing its uri to indexOfUrl. Only a valid index is applied.
			if (!currentPlaylist.matches(playlist)) {
				// the service's playlist must match what the list is being updated to
				if (!currentPlaylist.isSameAs(newPlaylist)) {
					// The service plays a list that is neither the activity's nor the incoming
					// one, so it is left alone.
					return;
				}
				int currentIndex = currentPlaylist.getCurrentIndex();
				if (currentIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
					// Look for the currently playing item at some other position.
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						currentIndex = newPlaylist.indexOf(currentItem);
						if (currentIndex == -1) {
							currentIndex = newPlaylist.indexOfUrl(currentItem.url);
						}
					} else {
						currentIndex = -1;
					}
				}
				if (newPlaylist.isValidIndex(currentIndex)) {
					newPlaylist.setCurrentIndex(currentIndex);
				}
			}
			// The new list copies the service's playback state so rows can show the state that is
			// really playing.
			newPlaylist.playerState = audioService.getPlaybackState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.startIndex = 0;
	}

	/**
	 * One Toast is reused so repeated taps replace the text instead of queueing several toasts.
	 * Null or empty messages are ignored.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * An argument of -1 takes the control color of the toolbar theme; any other value is used as
	 * given. activeColor starts equal to normalColor and, when a toolbar theme exists, becomes a
	 * blend of the theme with it. Playback buttons and time labels get normalColor, and the
	 * shuffle and repeat indicators get activeColor until their update methods tint them per mode.
	 */
	private void applyThemeColors(int normalColor) {
		if (normalColor == -1) {
			// use theme default
			int themeResId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				this.normalColor = ThemeUtils.getControlColor(ThemeUtils.obtainTheme(this, themeResId));
			}
		} else {
			// use custom color
			this.normalColor = normalColor;
		}
		this.activeColor = this.normalColor;
		int themeResId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			this.activeColor = ThemeUtils.blendColor(ThemeUtils.obtainTheme(this, themeResId), this.normalColor);
		}
		ImageView iv = (ImageView) findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(this.normalColor);
		}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(this.normalColor);
		}
		iv = (ImageView) findViewById(R.id.prev);
		if (iv != null) {
			iv.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.next);
		if (iv != null) {
			iv.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			iv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			iv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(this.normalColor);
		}
	}

	/**
	 * Checks in order that external storage is mounted, that a playlist exists, that the row index
	 * is valid, that the item is not a live stream, and that a ringtone is only set on a device
	 * with telephony. Each failure shows its own long toast. Only then is SetRingtoneService
	 * started with the item, the playlist folder and the RingtoneManager type; its result is
	 * broadcast to SetRingtoneReceiver.
	 */
	private void setAsSound(int position, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}
				if (audioItem != null) {
					if (audioItem.type.isLive()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG
						).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG
						).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.weltavik.sdfasfawetqads.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.weltavik.sdfasfawetqads.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.weltavik.sdfasfawetqads.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
							.show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG
			).show();
		}
	}

	/**
	 * The view is looked up lazily and cached; onStop doesn't reset this cache.
	 */
	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Moves the activity list's cursor, then plays only when the adapter has an item at that row
	 * and the service is known. The service receives this playlist and a play intent carrying
	 * TRACK_INDEX.
	 */
	private void playTrack(int index) {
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
			audioService.setStartPlaying(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.weltavik.sdfasfawetqads.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing titleView makes the next updateSeekBar call set the title from the service
			// again.
			titleView = null;
			// After onStop the service object can remain while the binding is gone, so the service
			// is bound again. Otherwise the seek bar is refreshed right away.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * The blink runnable may have left the time label INVISIBLE, so stopping also makes it visible
	 * again.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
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

	// Connection to the audio player service
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Takes the service object from the binder, marks the binding as done and shows its
			// progress. If the service is paused on this list, the time label starts blinking.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused && isCurrentPlaylistPlaying()) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist currentServicePlaylist = audioService.getCurrentPlaylist();
				// An empty service receives this activity's list without starting playback. If the
				// service already holds an equal list, the activity and adapter adopt the
				// service's object, so its index and state changes show up directly in the rows.
				if (currentServicePlaylist == null || currentServicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setStartPlaying(false);
				} else if (playlist.isSameAs(currentServicePlaylist)) {
					playlist = currentServicePlaylist;
					audioService.startIndex = 0;
					audioService.setStartPlaying(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(currentServicePlaylist);
					}
				}
				if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService stays set until onDestroy.
			serviceBound = false;
		}
	};

	// Connection to the audio cache service
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Opens this screen's cache file in the service, exposes the service as cacheSession
			// and starts a sync task. The task reads activity fields from a background thread.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.selectCache("Audio282850" + "_cache.dat");
			cacheSession = audioCacheService;
			cacheSyncTask = new PlaylistCacheSyncTask();
			cacheSyncTask.activity = Audio282850.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag and session are cleared; audioCacheService stays set.
			cacheBound = false;
			cacheSession = null;
		}
	};

	// Blinks the current time while paused.
	private BlinkTimer blinkTimer = new BlinkTimer(
		new Runnable() {
			// Each tick flips blinkOn and shows or hides the current time label, so the time
			// flashes while playback is paused; ticking is started and stopped by startBlinking
			// and stopBlinking.
			@Override
			public void run() {
				if (currentTimeView != null) {
					if (blinkOn) {
						currentTimeView.setVisibility(View.VISIBLE);
					} else {
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					blinkOn = (!blinkOn) ? true : false;
				}
			}
		}
	);

	private static String getEventName() {
		// Gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps the three RingtoneManager types to their display names. Any other type throws
	 * IllegalArgumentException; callers in this class pass only those three.
	 */
	private String getSoundTypeName(int type) {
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
	 * The text is also kept in statusText, which is saved in the instance state and checked by
	 * AudioServiceReceiver when the player stops.
	 */
	private void setTitleText(String status) {
		statusText = status;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(status);
		}
	}

	// Progress updater (while playing only)
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Copies the service position into the seek bar and label every 1000 ms and reposts
			// itself only while the service is playing. Because onStop sets seekBar to null, the
			// loop ends after the screen stops. A position of -1 shows "0:00".
			int position;
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position >= 0) {
			playTrack(position);
			String activityEventName = getEventName();
			String stationName = getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int rowIndex) {
		// The group id of each entry encodes the action and the item id carries the row, which
		// onContextItemSelected reads back. The ringtone entry also needs a device with telephony.
		if (playlist == null || !playlist.isValidIndex(rowIndex)) {
			return;
		}
		AudioItem item = playlist.getItem(rowIndex);
		if (item != null) {
			contextMenu.setHeaderTitle(item.title);
			contextMenu.add(6, rowIndex, 0, R.string.audio_context_menu_track_info);
		} else {
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneMenuEnabled && hasTelephony()) {
			contextMenu.add(1, rowIndex, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled) {
			contextMenu.add(2, rowIndex, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
			contextMenu.add(3, rowIndex, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled) {
			contextMenu.add(4, rowIndex, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Inflates the player controls into their ViewStub, wires the buttons to onClick and sets
		// up the list with a linear layout manager.
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio282850_activity_title);
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(-1);
			View inflated = viewStub.inflate();
			if (inflated == null) {
				viewStub.setVisibility(View.GONE);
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
		ImageButton b;
		b = (ImageButton) findViewById(R.id.prev);
		if (b != null) {
			b.setOnClickListener(this);
		}
		b = (ImageButton) findViewById(R.id.next);
		if (b != null) {
			b.setOnClickListener(this);
		}
		b = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (b != null) {
			b.setOnClickListener(this);
		}
		b = (ImageButton) findViewById(R.id.indicator_repeat);
		if (b != null) {
			b.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		boolean skipRefresh = false;
		if (themeColor == -1) {
			themeColor = AppUtils.getThemeColor(this);
		}
		// Restores track info and refresh state after a restart. An open track info dialog or a
		// pending fetch sets skipRefresh, so the playlist load below uses a maximum age of 0
		// instead of 24 hours.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			skipRefresh = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				skipRefresh = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		pendingAutoPlay = false;
		// When the manager is idle: a list for which isStaticPlaylist is true is loaded through
		// the manager with a maximum age of 86400000 ms (24 hours). Otherwise the list is built in
		// place from the resource arrays with the saved shuffle and repeat modes and shown at
		// once.
		if (!Audio282850_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isStaticPlaylist(this,
					R.array.Audio282850_track_types,
					R.array.Audio282850_track_files
			);
			if (playlistExpandable) {
				needRefreshAction = true;
				refreshPlaylist(!showingTrackInfo && !skipRefresh ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio282850/playlist_768761_703316_282850";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(
						this,
						R.array.Audio282850_track_files,
						R.array.Audio282850_track_titles,
						R.array.Audio282850_track_descriptions,
						R.array.Audio282850_track_types
				);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.activityClass = getClass().getName();
				playlist = resourceExpander.build();
				refreshList();
			}
		} else {
			// The list is being loaded or expanded.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isStaticPlaylist(this,
						R.array.Audio282850_track_types,
						R.array.Audio282850_track_files
				);
				needRefreshAction = playlistExpandable;
			}
			if (Audio282850_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		// Hardware volume keys act on the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.showBanner(this, adLayout);
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Builds the two dialogs the first time each is shown. Cancelling the progress dialog
		// cancels a running fetch and removes the dialog, so the next request creates a new one.
		Dialog dialog;
		switch (id) {
		case MSG_RUN_GET_TRACK_INFO_DIALOG:
			dialog = new ProgressDialog(this);
			((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
			((ProgressDialog) dialog).setIndeterminate(true);
			((ProgressDialog) dialog).setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								removeDialog(MSG_RUN_GET_TRACK_INFO_DIALOG);
							}
						}
					}
			);
			return dialog;
		case MSG_RUN_TRACK_INFO_DIALOG:
			// The inflated view is kept in trackInfoView so that onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll position.
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(
					R.layout.audio_track_info,
					null
			);
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Closing by OK or by cancel clears the flag, so a restart won't
							// reopen the dialog.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					});
			return builder.create();
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When sharing is enabled, the share entry is pinned to the toolbar with its icon;
		// otherwise it is removed.
		if (shareActionEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// refreshItem is kept for showRefreshAction and hideRefreshAction. If a spinner was
		// requested before the menu existed, it is expanded now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling lets a running fetch end early, and the references are dropped so no fetch
		// state outlives the activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		String description = "";
		boolean wasHandled = false;
		int itemId = item.getItemId();
		if (itemId != -1) {
			wasHandled = true;
			switch (itemId) {
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case R.id.share:
				// Share text comes first from the service's title, unless it is empty or the
				// no_track placeholder, with the url added for remote items. Without a service
				// track it comes from the activity list's current item through describeItem. If
				// both are empty it falls back to the app label.
				String title = "";
				if (audioService != null && audioService.hasTrack()) {
					title = audioService.getTitle();
					if (title == null || title.length() == 0 || title.equals(getString(R.string.no_track))) {
						title = "";
					} else {
						description = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (description.length() > 0) {
							description += " ";
						}
						description += currentItem.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrent();
					description = describeItem(audioItem);
				}
				if (description.length() == 0) {
					description = getString(R.string.listening_to, AppUtils.getAppLabel(this, themeColor));
				}
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, description);
				startActivity(sharingIntent);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				// Shuffle and repeat changes report themselves as unhandled, so
				// super.onOptionsItemSelected still sees them.
				wasHandled = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				wasHandled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					wasHandled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					wasHandled = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					wasHandled = false;
				}
				break;
			case R.id.refresh:
				// The scroll position is saved before the list is rebuilt from resources, so
				// refreshList can restore it.
				savePosition();
				expandPlaylist();
				String activityEventName = getEventName();
				String listName = getActivityTitleForAnalytics();
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			default:
				wasHandled = false;
				break;
			}
		} else {
			wasHandled = false;
		}
		// Returns true when this method or the parent class handled the item.
		if (wasHandled || super.onOptionsItemSelected(item)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The first visible row and the playback cursor are stored each time the screen leaves the
		// foreground.
		savePosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// For the track info dialog, each section (artist, album, year, station, description) is
		// shown with its heading and separator only when its text is not empty, and hidden
		// otherwise.
		super.onPrepareDialog(id, dialog);
		if (id == MSG_RUN_TRACK_INFO_DIALOG) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTv != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleTv.setText(trackInfoTitle);
					} else {
						titleTv.setText(
								getString(R.string.track_has_no_title)
						);
					}
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View separator = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (separator != null) {
						separator.setVisibility(View.VISIBLE);
					}
					if (artistTv != null) {
						artistTv.setText(trackInfoArtist);
						artistTv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (separator != null) {
						separator.setVisibility(View.GONE);
					}
					if (artistTv != null) {
						artistTv.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				separator = trackInfoView.findViewById(R.id.album_line);
				TextView albumTv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (separator != null) {
						separator.setVisibility(View.VISIBLE);
					}
					if (albumTv != null) {
						albumTv.setText(trackInfoAlbum);
						albumTv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (separator != null) {
						separator.setVisibility(View.GONE);
					}
					if (albumTv != null) {
						albumTv.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				separator = trackInfoView.findViewById(R.id.year_line);
				TextView yearTv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (separator != null) {
						separator.setVisibility(View.VISIBLE);
					}
					if (yearTv != null) {
						yearTv.setText(trackInfoYear);
						yearTv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (separator != null) {
						separator.setVisibility(View.GONE);
					}
					if (yearTv != null) {
						yearTv.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				separator = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (separator != null) {
						separator.setVisibility(View.VISIBLE);
					}
					if (shoutcastTv != null) {
						shoutcastTv.setText(trackInfoShoutcast);
						shoutcastTv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (separator != null) {
						separator.setVisibility(View.GONE);
					}
					if (shoutcastTv != null) {
						shoutcastTv.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				separator = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (separator != null) {
						separator.setVisibility(View.VISIBLE);
					}
					if (descriptionTv != null) {
						descriptionTv.setText(trackInfoDescription);
						descriptionTv.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after layout; restores the offset saved by
							// onSaveInstanceState.
							scrollView.post(new Runnable() {
								@Override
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
					if (separator != null) {
						separator.setVisibility(View.GONE);
					}
					if (descriptionTv != null) {
						descriptionTv.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == MSG_RUN_GET_TRACK_INFO_DIALOG) {
			// For the progress dialog this starts the fetch: live items query stream metadata,
			// asset items read tags from the bundled file, and other items read remote info. Each
			// path stores its task in trackInfoTask so cancel and onDestroy can stop it.
			AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.type.isLive()) {
					// A live url equal to lastBadHtml skips the network and shows the dialog with
					// empty station data.
					if (isNewBadHtml(item.url)) {
						pendingTrackInfoItem = item;
						Fetcher.FetchListener result = new Audio282850FetchListener(this, item);
						MetadataTask metadataTask = new MetadataTask(result);
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[] { item.url });
					} else {
						showTrackInfo(item, TrackInfo2.empty());
					}
				} else {
					pendingTrackInfoItem = item;
					TrackInfoListener result = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackInfo remoteInfo) {
							removeDialog(MSG_RUN_GET_TRACK_INFO_DIALOG);
							new Audio282850TrackInfoListener(Audio282850.this, item).onTrackInfo(remoteInfo);
						}
					};
					AudioItem audioItem = item;
					if (audioItem.isAsset()) {
						String assetPath;
						String uri = audioItem.url;
						// Asset path is the playlist folder joined with the item url; for example,
						// folder "music" and url "a.mp3" give "music/a.mp3", and a null or empty
						// folder leaves the url unchanged.
						String folder = playlist != null ? playlist.folder : null;
						if (folder == null || "".equals(folder)) {
							assetPath = uri;
						} else {
							assetPath = folder + "/" + uri;
						}
						AssetInfoTask assetTask = new AssetInfoTask(result);
						trackInfoTask = assetTask;
						try {
							AssetFileDescriptor afd = getAssets().openFd(assetPath);
							assetTask.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							e.printStackTrace();
							pendingTrackInfoItem = null;
							trackInfoTask = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(MSG_RUN_GET_TRACK_INFO_DIALOG);
										Toast.makeText(
												Audio282850.this,
												getString(R.string.getting_track_info_failed),
												Toast.LENGTH_LONG
										).show();
									}
								});
							}
						}
					} else {
						RemoteInfoTask remoteTask = new RemoteInfoTask(result);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[] { audioItem.url });
					}
				}
			} else {
				// There is no item to fetch, which can happen after a restart without saved state,
				// so the dialog is closed with a failure toast.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(MSG_RUN_GET_TRACK_INFO_DIALOG);
							Toast.makeText(
									Audio282850.this,
									getString(R.string.getting_track_info_failed),
									Toast.LENGTH_LONG
							).show();
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entry that matches the saved shuffle mode; any mode other than
		// SEQUENTIAL checks "on".
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		SubMenu subMenu;
		MenuItem subItem;
		if (item != null) {
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					subItem = subMenu.findItem(R.id.shuffle_mode_off);
				} else {
					subItem = subMenu.findItem(R.id.shuffle_mode_on);
				}
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				subItem = null;
				Playlist.RepeatMode curMode = getRepeatMode();
				// Starts at "off" so a mode outside the three cases still checks an entry.
				int subItemId = R.id.repeat_mode_off;
				switch (curMode) {
				case OFF:
					subItemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					subItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					subItemId = R.id.repeat_mode_all;
					break;
				}
				subItem = subMenu.findItem(subItemId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// Codes 1 to 3 are the sound types used as request codes by saveWithPermission. An empty
		// result array means the request was interrupted, and then nothing is set.
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// The pending request is cleared after every result, granted or not.
		pendingType = -1;
		pendingIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only manager-driven lists are refreshed on return. EXPANDED status rebuilds the list
		// from resources, while SAVED reloads the saved file with a 24 hour maximum age.
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus playlistStatus = Audio282850_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				refreshPlaylist(86400000L);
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
		// Marks a configuration change in progress; onPause clears the flag again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	// Save UI state changes to the savedInstanceState
	// This bundle will be passed to onCreate if the process is killed and restarted
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is taken from the live dialog view, so a long description reopens at
		// the same place.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		// Reads the player type preference, then binds the audio service with its START action
		// unless a binding exists or is in flight. The cache service is bound once, and cacheBound
		// records whether bindService accepted.
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			// Start up the service now
			serviceBinding = true;
			Intent intent = new Intent("com.weltavik.sdfasfawetqads.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.weltavik.sdfasfawetqads.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null. onStop unregisters
		// it and nulls the field, so start and stop stay paired.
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
			IntentFilter filter = new IntentFilter("com.weltavik.sdfasfawetqads.Audio282850.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.weltavik.sdfasfawetqads.Audio282850.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.weltavik.sdfasfawetqads.Audio282850.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.weltavik.sdfasfawetqads.Audio282850.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.weltavik.sdfasfawetqads.Audio282850.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		// Shows current progress right away if the service is already connected.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// A manager-driven list is saved on stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable) {
			if (!Audio282850_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		// The sync task is cancelled before the cache service is unbound, so its loop stops early
		// instead of calling a service that is gone.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		// Unbinds the player even when the binding is still in flight, so a connection requested
		// in onStart or playTrack doesn't leak.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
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
		// Cached views are dropped so they are looked up again after restart, and the blinking and
		// refresh spinner are stopped.
		titleView = null;
		seekBar = null; // force a re-read
		stopBlinking();
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor,
			int overflowTextColor) {
		// -1 means no swatch color, so the control background keeps its color. The overflow text
		// color goes to applyThemeColors, where -1 also picks the theme default.
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicLayout != null) {
				musicLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(overflowTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Request code for the system settings screen opened by requestWriteSettingsPermission.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The permission is checked again directly rather than through the result code. When it
		// was granted and a request is pending, saveWithPermission continues with the storage
		// permission step.
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingIndex != -1) {
					// Permission granted, save the file
					saveWithPermission(pendingType, pendingIndex);
				}
			} else {
				pendingType = -1;
				pendingIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	// This method handles clicks for the player control buttons
	@Override
	public void onClick(View target) {
		if (target != null) {
			int targetId = target.getId();
			// Play hands the activity's list to the service and asks it to play the list's current
			// index, or 0 when there is no list.
			if (targetId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass()
					);
					intent.putExtra("com.weltavik.sdfasfawetqads.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.weltavik.sdfasfawetqads.extra.PLAYER_TYPE", 0);
					startService(intent);
					String activityEventName = getEventName();
					String stationName = getActivityTitleForAnalytics();
				}
			} else if (targetId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (targetId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (targetId == R.id.prev) {
				// When this list is playing, the service moves to the previous track. Otherwise
				// only the activity list's cursor moves, and the rows are redrawn to show the new
				// current item.
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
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
			} else if (targetId == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
			} else if (targetId == R.id.indicator_shuffle) {
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE with a toast.
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (targetId == R.id.indicator_repeat) {
				// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, each with a
				// toast.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	// Handles the track context menu; the group id selects the action
	// and the item id is the track index.
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean wasHandled = false;
		int targetItemId = item.getItemId();
		if (targetItemId != -1) {
			wasHandled = true;
			switch (item.getGroupId()) {
			// Groups 1 to 3 set a sound type. On API 23 and later, the right to modify system
			// settings is needed first, then storage permission through saveWithPermission.
			case 1:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						saveWithPermission(1, targetItemId);
					} else {
						requestWriteSettingsPermission(1, targetItemId);
					}
				}
				break;
			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						saveWithPermission(2, targetItemId);
					} else {
						requestWriteSettingsPermission(2, targetItemId);
					}
				}
				break;
			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						saveWithPermission(3, targetItemId);
					} else {
						requestWriteSettingsPermission(3, targetItemId);
					}
				}
				break;
			case 4:
				// Shares the row's text built by describeItem, or the app label when that text is
				// empty.
				if (shareMenuEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(targetItemId);
						if (audioItem != null) {
							String message = describeItem(audioItem);
							if (message.length() == 0) {
								message = getString(R.string.listening_to, AppUtils.getAppLabel(this, themeColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG
							).show();
						}
					} else {
						Toast.makeText(
								this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG
						).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Group 6 stores the row as the pending item; showing the progress dialog then starts
			// the fetch in onPrepareDialog.
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(targetItemId);
					if (audioItem != null) {
						boolean isLive = audioItem.type.isLive();
						pendingTrackInfoItem = audioItem;
						showDialog(MSG_RUN_GET_TRACK_INFO_DIALOG);
					}
				}
				break;
			// Groups 11 and 12 queue a download, with or without autoplay, only for streamable
			// non-live items. Without a bound cache service the request goes to the service as a
			// DOWNLOAD intent.
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(targetItemId);
					if (audioItem != null && audioItem.isStreamable() && !audioItem.type.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.url, false, true);
						} else {
							Intent intent = new Intent("com.weltavik.sdfasfawetqads.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.weltavik.sdfasfawetqads.extra.FROM_URI", audioItem.url);
							intent.putExtra("com.weltavik.sdfasfawetqads.extra.AUTOPLAY", true);
							startService(intent);
						}
						String activityEventName = getEventName();
						String stationName = getActivityTitleForAnalytics();
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(targetItemId);
					if (audioItem != null && audioItem.isStreamable() && !audioItem.type.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.url, false, false);
						} else {
							Intent intent = new Intent("com.weltavik.sdfasfawetqads.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.weltavik.sdfasfawetqads.extra.FROM_URI", audioItem.url);
							intent.putExtra("com.weltavik.sdfasfawetqads.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(targetItemId);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.url);
					}
				}
				break;
			// Groups 14 and 15 both play the row.
			case 14:
			case 15:
				playTrack(targetItemId);
				String activityEventName = getEventName();
				String stationName = getActivityTitleForAnalytics();
				break;
			// Pause and stop are sent only when the service plays this list and the row is
			// playable.
			case 16:
				if (audioService != null && playlist != null) {
					boolean ok = false;
					if (playlist.isSameAs(audioService.getCurrentPlaylist())) {
						if (playlist.isPlayable(targetItemId)) {
							ok = true;
						}
					}
					if (ok) {
						audioService.startIndex = 0;
						audioService.setStartPlaying(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					boolean ok = false;
					if (playlist.isSameAs(audioService.getCurrentPlaylist())) {
						if (playlist.isPlayable(targetItemId)) {
							ok = true;
						}
					}
					if (ok) {
						audioService.startIndex = 0;
						audioService.setStartPlaying(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(targetItemId);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.url);
						} else {
							Intent intent = new Intent("com.weltavik.sdfasfawetqads.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.weltavik.sdfasfawetqads.extra.FROM_URI", audioItem.url);
							startService(intent);
						}
					}
				}
				break;
			// Rewinds: if this list is playing and the row is playable, the player seeks to 0, and
			// the cache's saved progress for that uri is reset in either case when the cache
			// service is bound. Rows are redrawn only if something changed.
			case 18:
				if (audioService != null && playlist != null) {
					boolean ok = false;
					if (playlist.isSameAs(audioService.getCurrentPlaylist())) {
						if (playlist.isPlayable(targetItemId)) {
							ok = true;
						}
					}
					if (ok) {
						audioService.startIndex = 0;
						audioService.setStartPlaying(false);
						audioService.seekTo(0);
						ok = true;
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(targetItemId), 0);
						}
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(targetItemId), 0);
						ok = true;
					}
					if (ok) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			default:
				wasHandled = false;
				break;
			}
		} else {
			wasHandled = false;
		}
		// Returns true when this method or the parent class handled the item.
		if (wasHandled || super.onContextItemSelected(item)) {
			return true;
		} else {
			return false;
		}
	}

	private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar
			.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean
				fromUser) {
			// Only user drags act. The player seeks only when it is playing this list, but the
			// time label follows the thumb in every case.
			if (fromUser && audioService != null) {
				if (isCurrentPlaylistPlaying()) {
					audioService.seekTo(progress);
				}
				setCurrentTimeText(TimeFormatter.format(progress));
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	};

	// Read the seekbar and the current position.
	private void updateSeekBar() {
		// The seek bar is looked up again on each call because onStop clears it. It is enabled
		// only while the service plays this list.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylistPlaying()) {
				int position;
				seekBar.setEnabled(true);
				// With a track loaded, the maximum is the track duration, and position and total
				// time are shown, with "0:00" for -1. The one-second updater starts if playback is
				// running.
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (titleView == null) {
						setTitleText(audioService.getTitle());
					}
					position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					position = audioService.getDuration();
					if (position != -1) {
						setTotalTimeText(TimeFormatter.format(position));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(seekListener);
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio282850_activity_title);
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
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the navigation helper with the "material" key.
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * The playlist is handed to the manager through its static setter before the SAVE intent is
	 * sent, and the manager writes it to this screen's JSON file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.weltavik.sdfasfawetqads.Audio282850.PlaylistManager.action.SAVE", null, this,
				Audio282850_PlaylistManager.class
		);
		intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", "Audio282850" + "_playlist.json");
		Audio282850_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Used throughout to decide whether service events and controls belong to this screen. It is
	 * false while no service is known.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return (audioService != null &&
				playlist != null &&
				playlist.isSameAs(audioService.getCurrentPlaylist()));
	}

	/**
	 * Before API 23 modifying system settings needs no runtime grant, so the result is true.
	 */
	private boolean canWriteSettings() {
		boolean write = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			write = Settings.System.canWrite(this);
		} else {
			write = true;
		}
		return write;
	}

	/**
	 * Only a device reporting PHONE_TYPE_NONE counts as lacking telephony; a missing
	 * TelephonyManager counts as having it.
	 */
	private boolean hasTelephony() {
		boolean has = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				has = false;
			}
		}
		return has;
	}

	/**
	 * Expands the refresh item's action view as a progress spinner. Before the menu exists, the
	 * request is only recorded in startProgressWhenReady.
	 */
	private void showRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	// Constants
	private static final int CACHE_STATE_UNKNOWN = 0xdfffffff;

	/**
	 * Dialog ids passed to showDialog and removeDialog and handled in onCreateDialog and
	 * onPrepareDialog.
	 */
	private static final int MSG_RUN_TRACK_INFO_DIALOG = 2;
	private static final int MSG_RUN_GET_TRACK_INFO_DIALOG = 3;

	/**
	 * Reconciles the cache service's per-track records with the playlist on a background thread,
	 * then redraws the list on the main thread if any record changed. Its activity field must be
	 * set before execute.
	 */
	final class PlaylistCacheSyncTask extends AsyncTask {
		Audio282850 activity;

		@Override
		protected final void onPostExecute(Object result) {
			Boolean updateAdapter = (Boolean) result;
			// A cancelled task leaves the list alone.
			if (!isCancelled()) {
				if (updateAdapter && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object... params) {
			// The playlist and service are read once into locals so the loop works on the same
			// objects even if the activity replaces its fields meanwhile.
			boolean updateAdapter = false;
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;
			if (playlist != null && activity.audioCacheService != null) {
				// pruneCache comes from isCacheEnabled and downloadEnabled from isQueueEnabled.
				// They decide below whether downloaded flags are kept and whether queued items
				// start.
				boolean pruneCache = CacheSettings.isCacheEnabled();
				boolean downloadEnabled = CacheSettings.isQueueEnabled();
				if (audioService != null) {
					boolean currentListPlaying = playlist.isSameAs(audioService.getCurrentPlaylist());
					AudioItem currentTrack;
					// When another list is playing, an empty item stands in as the current track
					// for the comparisons below.
					if (currentListPlaying) {
						currentTrack = audioService.getCurrentItem();
					} else {
						currentTrack = AudioItem.empty();
					}
					int size = playlist.size();
					// isCancelled is checked on every pass so that onStop ends the loop quickly.
					for (int trackIndex = 0; trackIndex < size && !isCancelled(); ++trackIndex) {
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null) {
							String uri = item.url;
							boolean playTrack = item.isSameTrack(currentTrack);
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A downloaded flag is kept only when caching is enabled and the
								// file is still on disk; otherwise it is cleared.
								if (cacheItem.downloaded && !(pruneCache && activity.isCachedFile(uri))) {
									activity.audioCacheService.setDownloaded(uri, false);
									updateAdapter = true;
								}
								CacheItem.CacheState itemState = cacheItem.state;
								// Queued items start downloading when queueing is on. A PLAYING or
								// STREAMING record left from an earlier session is set to STOPPED
								// unless it is the track now playing from this list.
								if (downloadEnabled && itemState == CacheItem.CacheState.QUEUED) {
									if (item.isStreamable() && !item.type.isLive()) {
										activity.audioCacheService.startDownload(item.url, false, false);
									}
								} else if ((itemState == CacheItem.CacheState.PLAYING ||
										itemState == CacheItem.CacheState.STREAMING) &&
										!(currentListPlaying && playTrack)) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									updateAdapter = true;
								}
							}
							// The playing track's record is set to STREAMING, PLAYING or PAUSED to
							// match the player.
							if (currentListPlaying && playTrack) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										updateAdapter = true;
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										updateAdapter = true;
									}
								} else if (audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									updateAdapter = true;
								}
							}
						}
					}
				} else {
					// Without a service only the downloaded flags are checked, with the same rule
					// as above.
					int size = playlist.size();
					for (int trackIndex = 0; trackIndex < size && !isCancelled(); ++trackIndex) {
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null) {
							String uri = item.url;
							if (activity.audioCacheService.hasItem(uri)
									&& activity.audioCacheService.getCacheItem(uri).downloaded
									&& !(pruneCache && activity.isCachedFile(uri))) {
								activity.audioCacheService.setDownloaded(uri, false);
								updateAdapter = true;
							}
						}
					}
				}
			}
			Boolean ret = new Boolean(updateAdapter);
			return ret;
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Events are ignored unless the service is playing this activity's list.
			String action = intent.getAction();
			// Don't bother processing any audio service events if we're not playing
			// from this playlist
			if (isCurrentPlaylistPlaying()) {
				if ("com.weltavik.sdfasfawetqads.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.weltavik.sdfasfawetqads.extra.STATE");
					int playerType = intent.getIntExtra("com.weltavik.sdfasfawetqads.extra.PLAYER_TYPE", 0);
					// The state extra must name a PlaybackState constant. Stopped resets progress,
					// shows play, stops blinking and clears the title unless it shows the no_track
					// text. Paused starts blinking. Playing refreshes the seek bar. Preparing
					// shows the new title and zero progress.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					switch (state) {
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTitleText("");
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Preparing:
						if (audioService != null) {
							setTitleText(audioService.getTitle());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					// Rows are redrawn after every state change so the playing row shows its
					// state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.weltavik.sdfasfawetqads.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int seekPos = intent.getIntExtra("com.weltavik.sdfasfawetqads.extra.SEEK_POSITION",
								0
						);
						seekBar.setProgress(seekPos);
						setCurrentTimeText(TimeFormatter.format(seekPos));
					}
				} else if ("com.weltavik.sdfasfawetqads.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// An empty text becomes the no_track string. While the player is stopped and
					// the title shows something else, the new text is replaced by "" so the title
					// doesn't come back after a stop.
					String statusText = intent.getStringExtra("com.weltavik.sdfasfawetqads.extra.NOW_PLAYING_TEXT");
					if (statusText == null || statusText.length() == 0) {
						statusText = getString(R.string.no_track);
					} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
							Audio282850.this.statusText != null &&
							!Audio282850.this.statusText.equals(getString(R.string.no_track))) {
						statusText = "";
					}
					setTitleText(statusText);
				} else if ("com.weltavik.sdfasfawetqads.broadcast.TRACK_CHANGED".equals(action)) {
					// Nothing to do for a track change
				} else if ("com.weltavik.sdfasfawetqads.broadcast.ERROR".equals(action)) {
					// Errors are shown in the title line; a null message leaves it unchanged.
					String msg = intent.getStringExtra("com.weltavik.sdfasfawetqads.extra.ERROR_MESSAGE");
					if (msg != null) {
						setTitleText(msg);
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.weltavik.sdfasfawetqads.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do
			}
			else if ("com.weltavik.sdfasfawetqads.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to do
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Handles the manager's replies to load, expand and save requests.
			String action = intent.getAction();
			boolean updateServicePlaylist = false;
			// Whether the service should receive the new list is decided before the field is
			// replaced: it does when the service has no list or holds one equal to the old list.
			// The saved modes are copied onto the fresh list, which is then applied, shown and
			// saved again.
			if ("com.weltavik.sdfasfawetqads.Audio282850.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				if (audioService != null &&
						(audioService.getCurrentPlaylist() == null ||
						 audioService.getCurrentPlaylist().isSameAs(playlist))) {
					updateServicePlaylist = true;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist freshPlaylist = Audio282850_PlaylistManager.getCurrentPlaylist();
				if (freshPlaylist != null) {
					playlist = freshPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if (updateServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					// Restarts blinking when the service is paused on the reloaded list.
					if (audioService != null && isCurrentPlaylistPlaying()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							startBlinking();
						}
					}
				}
			} else if ("com.weltavik.sdfasfawetqads.Audio282850.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no saved file, the list is rebuilt from resources; the manager later
				// replies with PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if ("com.weltavik.sdfasfawetqads.Audio282850.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same install steps as for a loaded list, but without saving, since the expand
				// request already asks the manager to save afterwards. The spinner is hidden in
				// every case.
				if (audioService != null &&
						(audioService.getCurrentPlaylist() == null ||
						 audioService.getCurrentPlaylist().isSameAs(playlist))) {
					updateServicePlaylist = true;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist freshPlaylist = Audio282850_PlaylistManager.getCurrentPlaylist();
				if (freshPlaylist != null) {
					playlist = freshPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (updateServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshAction();
			} else if ("com.weltavik.sdfasfawetqads.Audio282850.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			} else if ("com.weltavik.sdfasfawetqads.Audio282850.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING hides the spinner; other statuses are ignored.
				String playlistStatus = intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS");
				if (playlistStatus != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Creates the adapter on first use and later only swaps its playlist, then scrolls to the row
	 * saved by savePosition.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
						R.layout.audio_list_row_audio282850
				));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int scrollIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(scrollIndex);
				}
			}
			// A pending autoplay starts the first track when the player is stopped, or paused on
			// another list, and is cleared either way once service and list are present.
			if (pendingAutoPlay && playlist != null && audioService != null) {
				boolean matches = playlist.isSameAs(audioService.getCurrentPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !matches)) {
					playTrack(0);
				}
				pendingAutoPlay = false;
			}
		}
	}

	/**
	 * Hands the manager a list that carries only this screen's id, modes and activity class, plus
	 * the resource array ids to fill it from, and asks it to save the result. The spinner is shown
	 * until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.weltavik.sdfasfawetqads.Audio282850.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio282850_PlaylistManager.class
		);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio282850/playlist_768761_703316_282850";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClass = getClass().getName();
		Audio282850_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILES_RES_ID", R.array.Audio282850_track_files);
		intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio282850_track_titles);
		intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio282850_track_descriptions);
		intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio282850_track_types);
		intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", "Audio282850" + "_playlist.json");
		intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	private void savePosition() {
		if (layoutManager != null) {
			// Stores the first fully visible row, or 0 when none is fully visible, together with
			// the list's player state and current index, in this activity's own preferences.
			int offset = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (offset == RecyclerView.NO_POSITION) {
				offset = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", offset);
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
	 * Reads PLAYLIST_MODE as written by setShuffleMode, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences("com.weltavik.sdfasfawetqads.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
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
	 * Reads REPEAT_MODE as written by setRepeatMode, with OFF as the default.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.weltavik.sdfasfawetqads.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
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
}
