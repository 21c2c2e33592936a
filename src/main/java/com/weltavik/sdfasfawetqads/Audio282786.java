/*
 * Runs the screen for one fixed audio playlist: it lists the tracks in a RecyclerView, drives
 * playback through a bound AudioService and keeps per-track cache records current through a bound
 * AudioCacheService. The playlist is either built at once from resource arrays or loaded, expanded
 * and saved by the Audio282786_PlaylistManager service, which hands results back through its
 * static current-playlist slot and through broadcasts caught by PlaylistManagerReceiver. onStart
 * binds both services and registers the receivers, and onStop saves the playlist, cancels the
 * cache pass, unbinds and unregisters, so broadcast-driven UI updates arrive only between those
 * two calls. The playlist, audioService and cacheService fields are shared by the receivers, the
 * service connections, the click handlers and CacheTask. Row context menus offer ringtone,
 * notification and alarm setting behind a write-settings and storage permission chain, plus
 * sharing, cache actions and a track info dialog.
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio282786 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
PlaylistAdapter.ContextMenuListener {
	private static boolean enabled = true;
	/**
	 * Shared by every instance of the activity; isParentReachable asks it whether the parent
	 * screen of the "material" kind can be reached.
	 */
	private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions and
	 * unregistered in onStop; onReceive compares the action and changes no activity state or view.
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
	 * Turns playback broadcasts from the audio service into UI changes: state, position,
	 * now-playing text and error text. It is registered in onStart and unregistered in onStop, so
	 * it only runs while the activity is visible.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Every broadcast is ignored unless the service holds this activity's playlist, so a
			// service playing some other playlist cannot move this screen's seek bar or title.
			if (isCurrentTrackPlaying()) {
				if ("com.weltavik.sdfasfawetqads.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.weltavik.sdfasfawetqads.extra.STATE");
					intent.getIntExtra("com.weltavik.sdfasfawetqads.extra.PLAYER_TYPE", 0);

					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaybackState constant and NullPointerException when the STATE extra is
					// missing.
					switch (AudioService.PlaybackState.valueOf(stateName)) {
					// A new track is starting: the title is refreshed from the service, the pause
					// button shown, any blinking stopped with the time forced visible because a
					// blink may have left it hidden, and the position reset to 0:00.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseVisibility(true);

						if ((blinkRunnable != null) && (currentTimeView != null)) {
							blinkRunnable.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						break;

					case Stopped:
						// onStop nulls seekBar, so it is looked up again before being reset.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						updatePlayPauseVisibility(false);

						if ((blinkRunnable != null) && (currentTimeView != null)) {
							blinkRunnable.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// The title is cleared only when it is not already the "No track" text, so
						// that placeholder survives a stop.
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						// updateSeekBar re-reads duration and position and starts the
						// once-a-second progress refresh.
						updateSeekBar();
						updatePlayPauseVisibility(true);

						if ((blinkRunnable != null) && (currentTimeView != null)) {
							blinkRunnable.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					case Paused:
						// Paused shows the play button and starts the time blink; the Preparing,
						// Stopped and Playing cases stop it again.
						updatePlayPauseVisibility(false);

						if (blinkRunnable != null) {
							blinkRunnable.start();
						}
						break;

					default:
						break;
					}

					// Redraws every row so per-row play state follows the service; recyclerView is
					// set in onCreate, before onStart registers this receiver.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.weltavik.sdfasfawetqads.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// A missing SEEK_POSITION extra counts as position 0.
						int seekPosition = intent.getIntExtra("com.weltavik.sdfasfawetqads.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				} else if ("com.weltavik.sdfasfawetqads.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// An empty text is shown as "No track"; while stopped, a new text clears the title instead.
					String nowPlayingText = intent.getStringExtra("com.weltavik.sdfasfawetqads.extra.NOW_PLAYING_TEXT");

					if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
						nowPlayingText = getString(R.string.no_track);
					} else if ((audioService != null)
							&& (audioService.getState() == AudioService.PlaybackState.Stopped)
							&& (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}

					setTrackTitle(nowPlayingText);
				} else if ("com.weltavik.sdfasfawetqads.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.weltavik.sdfasfawetqads.broadcast.ERROR".equals(action)) {
					// A null message leaves the current title in place.
					String errorMessage = intent.getStringExtra("com.weltavik.sdfasfawetqads.extra.ERROR_MESSAGE");

					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * onReceive ignores every broadcast it is given.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Handles the playlist manager's replies: LOADED and EXPANDED install the new playlist,
	 * NOT_LOADED falls back to expanding from resources, SAVED needs no action and ERROR only
	 * matters while expanding.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.weltavik.sdfasfawetqads.Audio282786.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				Playlist.RepeatMode repeatMode;
				Playlist.ShuffleMode shuffleMode;
				Playlist newPlaylist;
								
				boolean serviceSync;
				
				// Computed before playlist is replaced, so it compares against the old playlist:
				// true when the service holds no playlist or this same one, and only then is the
				// service switched to the new playlist below.
				serviceSync = (audioService != null) &&
						((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				
				// Shuffle and repeat come from the persisted preferences, so a loaded playlist
				// always takes the user's last choice rather than whatever it carried when saved.
				repeatMode = loadRepeatMode();
				shuffleMode = loadShuffleMode();
				
				// The manager leaves its result in a static slot; null means nothing was loaded
				// and the screen keeps its current list.
				if ((newPlaylist = Audio282786_PlaylistManager.getCurrentPlaylist()) != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					// Carries the service's current track index and player state over to the new
					// playlist before the list is redrawn.
					syncServicePlaylist(playlist);
				
					refreshTrackList();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());
					// Writes the playlist back with the restored modes under the same file name
					// the load used.
					savePlaylist();
	
					if (serviceSync) {
						audioService.setPlaylist(playlist);
						// startIndex is reset to 0 every time the service is handed a playlist in
						// this class.
						audioService.startIndex = 0;
					}
	                
					updateSeekBar();
	                
					// A track left paused before the reload gets its time blink back, since the
					// redraw does not restart it.
					if ((audioService != null) && isCurrentTrackPlaying()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkRunnable != null) {
								blinkRunnable.start();
							}
						}
					}
				}
			} else if ("com.weltavik.sdfasfawetqads.Audio282786.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No stored playlist could be used, so the list is rebuilt from the resource
				// arrays; expandPlaylist also starts the refresh animation.
				expandPlaylist();
			} else if ("com.weltavik.sdfasfawetqads.Audio282786.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as PLAYLIST_LOADED except saving and the seek bar refresh;
				// expandPlaylist already asks the manager to save after expanding.
				boolean serviceSync;
				
				serviceSync = (audioService != null) &&
						((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				
				Playlist newPlaylist;
				
				if ((newPlaylist = Audio282786_PlaylistManager.getCurrentPlaylist()) != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);
				
					refreshTrackList();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());
	                
					if (serviceSync) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
	                
				// Runs even when no playlist was published, so the refresh animation always ends
				// after an expansion reply.
				stopRefreshAnimation();
			} else if ("com.weltavik.sdfasfawetqads.Audio282786.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.weltavik.sdfasfawetqads.Audio282786.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString;
				// The STATUS extra names a PlaylistStatus constant; only ERROR_EXPANDING is acted
				// on, by ending the refresh animation, and an unknown name makes valueOf throw.
				if ((statusString = intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS")) != null) {
					PlaylistStatus status;
					status = PlaylistStatus.valueOf(statusString);
					
					switch (status) {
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
	 * Hands newPlaylist to the audio service while keeping its position. Callers assign playlist
	 * first, so playlist and newPlaylist are the same object here. Example: the service holds an
	 * older copy of this playlist whose index 3 is item X. If index 3 still matches the service's
	 * current item it is kept; otherwise X is searched in newPlaylist by item, then by URL, and a
	 * hit such as index 5 becomes the current index.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist svcPlaylist = audioService.getPlaylist();
			
			if (svcPlaylist != null) {
				Playlist.checkConsistency();
				
				if (!svcPlaylist.matches(playlist)) {
					// A playlist with a different identity is left alone: the method returns
					// before the service gets newPlaylist, so the service keeps playing its own
					// list.
					if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// Pick up track position from either the old playlist
					// or, as a fallback, the audio service.
					int trackIndex = svcPlaylist.getCurrentIndex();
					
					// -1 means the old playlist has no current track, so the service's current
					// item is used instead; with no current item the index stays -1.
					if ((trackIndex == -1) || !AudioItem.areSame(svcPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem serviceTrack = audioService.getCurrentItem();
						
						if (serviceTrack != null) {
							trackIndex = newPlaylist.indexOf(serviceTrack);
							
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUrl(serviceTrack.url);
							}
						} else {
							trackIndex = -1;
						}
					}

					// An index that is still -1 after both searches is not applied, so newPlaylist
					// keeps its own current index.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				
				// Copies the service's playback state so the rows and savePlaybackState see
				// whether the track is playing or paused.
				newPlaylist.playerState = audioService.getState();
			}
			
			// Also reached when the service had no playlist yet, which simply installs
			// newPlaylist.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Background pass that reconciles the cache service's per-track records with the files on disk
	 * and with what the audio service is playing. It is created and started when the cache service
	 * connects and cancelled in onStop; the activity field must be set before execute because
	 * doInBackground reads the activity's fields from a worker thread.
	 */
	final class CacheTask extends AsyncTask {
		Audio282786 activity;

		@Override
		protected final void onCancelled() { /* purposely blank */
		}

		@Override
		protected final Object doInBackground(Object[] arg0) {
			// Records whether any cache record changed, so onPostExecute redraws the list only
			// when needed.
			boolean changed = false;
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;

			// Without a playlist or a bound cache service nothing is checked and false is
			// returned.
			if ((playlist == null) || (activity.cacheService == null)) {
				if (playlist != null) {
					AudioCacheService cacheService = activity.cacheService;
				}
			} else {
				// When isCacheEnabled returns false, fileExists below is false for every track, so
				// each record marked downloaded is reset.
				boolean deleteMedia = CacheSettings.isCacheEnabled();
				// Queued records are restarted only while the auto-download setting is on.
				boolean retryItems = CacheSettings.isAutoDownloadEnabled();

				if (audioService != null) {
					boolean playlistIsCurrent;
					AudioItem currentTrackItem;

					// When the service plays another playlist the current item becomes
					// AudioItem.empty() and, with playlistIsCurrent false, every PLAYING or
					// STREAMING record on this list is reset to STOPPED.
					playlistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());

					if (playlistIsCurrent) {
						currentTrackItem = audioService.getCurrentItem();
					} else {
						currentTrackItem = AudioItem.empty();
					}

					int trackCount = playlist.size();

					// The loop checks cancellation before each track so onStop can end a long pass
					// early.
					for (int trackIndex = 0; (trackIndex < trackCount) && !this
							.isCancelled(); ++trackIndex) {
						AudioItem item = playlist.getItem(trackIndex);

						if (item != null) {
							// Cache records are keyed by the track URL.
							String trackID = item.url;
							boolean isCurrentItem = item.isSameItem(currentTrackItem);

							if (activity.cacheService.hasItem(trackID)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(trackID);
								boolean fileExists = deleteMedia && activity.cachedFileExists(trackID);

								// Example: a record marked downloaded whose file was removed from
								// the cache path is set back to not downloaded.
								if (cacheItem.downloaded && !fileExists) {
									activity.cacheService.setDownloaded(trackID, false);
									changed = true;
								}

								CacheItem.CacheState status;

								status = cacheItem.state;

								// Restart interrupted downloads.
								if (retryItems && (status == CacheItem.CacheState.QUEUED)) {
									// Live streams and items that are not downloadable are never
									// restarted.
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.startDownload(item.url, false, false);
									}
								} else {
									// A PLAYING or STREAMING mark left from earlier is reset to
									// STOPPED unless this row is the track the service is really
									// playing from this playlist.
									if ((status == CacheItem.CacheState.PLAYING)
											|| (status == CacheItem.CacheState.STREAMING)) {
										if (!playlistIsCurrent || !isCurrentItem) {
											activity.cacheService.setStatus(trackID,
													CacheItem.CacheState.STOPPED);
											changed = true;
										}
									}
								}
							}

							// After reconciling, the current track's record is set from the live
							// service: STREAMING or PLAYING while playing, PAUSED while paused; a
							// stopped service leaves the record as it is.
							if (playlistIsCurrent && isCurrentItem) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										activity.cacheService.setStatus(trackID, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.cacheService.setStatus(trackID, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (audioService.isPaused()) {
									activity.cacheService.setStatus(trackID, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else /* Audio service is not available... */{
					// Without the audio service only the downloaded-flag check runs; play states
					// are left untouched.
					int trackCount = playlist.size();

					for (int trackIndex = 0; (trackIndex < trackCount) && !this
							.isCancelled(); ++trackIndex) {
						AudioItem item = playlist.getItem(trackIndex);

						if (item != null) {
							String trackID = item.url;

							if (activity.cacheService.hasItem(trackID)
									&& activity.cacheService.getCacheItem(trackID).downloaded
									&& !(deleteMedia && activity.cachedFileExists(trackID))) {
								activity.cacheService.setDownloaded(trackID, false);
								changed = true;
							}
						}
					}
				}
			}

			// The raw AsyncTask returns an Object, so the flag is boxed here and unboxed in
			// onPostExecute.
			return (new Boolean(changed));
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Runs on the UI thread; a cancelled or unchanged pass skips the redraw.
			boolean changed = ((Boolean) result).booleanValue();

			if (!this.isCancelled() && changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * False for a null or empty track id or when the cache service is not bound; otherwise checks
	 * the file at the path the cache service gives for that id.
	 */
	private boolean cachedFileExists(String trackID) {
		return (cacheService != null) && (trackID != null) && (trackID.length() > 0)
				&& (new File(cacheService.getPath(trackID))).exists();
	}

	private static String getEventName() {
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Set by onToolbarSwatchReady when it gets a color other than -1 and painted behind the music
	 * controls.
	 */
	private int toolbarColor;

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() { 
		return getString(R.string.Audio282786_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Maps a RingtoneManager type to its user-visible label; any other type throws
	 * IllegalArgumentException, and the callers in this class pass only the three handled types.
	 */
	private String getSoundTypeName(int type) {
		String result = "";
		
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			result = getString(R.string.ringtone);
			break;
			
		case RingtoneManager.TYPE_NOTIFICATION:
			result = getString(R.string.notification_sound);
			break;
			
		case RingtoneManager.TYPE_ALARM:
			result = getString(R.string.alarm_sound);
			break;
	
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return (result);
	}

	/**
	 * Sets a playlist track as ringtone, notification or alarm sound. Checks run in order and the
	 * first failure shows a toast and stops: external storage mounted, a playlist present, a valid
	 * index, not a live stream, and telephony for ringtones. Only then is SetRingtoneService
	 * started with the item, the playlist folder and the type.
	 */
	private void setAsSound(int itemIndex, int type) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, 
						   getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), 
						   Toast.LENGTH_LONG)
						   .show();
		} else {
			if (playlist == null) {
				Toast.makeText(this,
							   R.string.error_no_playlist,
							   Toast.LENGTH_LONG)
							   .show();
			} else {
				AudioItem item = null;
				
				// An out-of-range index leaves item null and shows the "could not get selected
				// item" toast.
				if (playlist.isValidIndex(itemIndex)) {
					item = playlist.getItem(itemIndex);
				}

				if (item == null) {
					Toast.makeText(this,
								   R.string.error_could_not_get_selected_item,
								   Toast.LENGTH_LONG)
								   .show();
				} else if (item.type.isLiveStream()) {
					Toast.makeText(this,
								   getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								   Toast.LENGTH_LONG)
								   .show();
				} else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
					Toast.makeText(this,
								   R.string.unable_to_set_ringtone_on_wifi,
								   Toast.LENGTH_LONG)
								   .show();
				} else {
					Intent svcIntent = new Intent(this, SetRingtoneService.class);
					svcIntent.putExtra("com.weltavik.sdfasfawetqads.SetRingtoneService.AUDIO_ITEM", item);
					svcIntent.putExtra("com.weltavik.sdfasfawetqads.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					svcIntent.putExtra("com.weltavik.sdfasfawetqads.SetRingtoneService.RINGTONE_TYPE", type);
					startService(svcIntent);
				}
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int argbForOptions, int swatch) {
		// -1 means no option color was given, so the music controls keep their background; the
		// icons are still recolored below.
		if (argbForOptions != -1) {
			toolbarColor = argbForOptions;

			// Handle music controls
			LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);

			if (ll != null) {
				ll.setBackgroundColor(toolbarColor);
			}
		}
		
		applyToolbarColor(swatch);
	}

	/**
	 * Last text passed to setTrackTitle; compared against the "No track" string and kept across
	 * recreation through the instance state.
	 */
	private String statusText;
	/**
	 * Cached view, nulled in onStop and playTrackAt so the next use looks it up again and
	 * updateSeekBar reloads the title from the service.
	 */
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private Audio282786.CacheTask cacheTask;
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * serviceBound is true only after the connection callback; bindRequested is set as soon as
	 * bindService is called, so onStop also unbinds a bind that has not connected yet.
	 */
	private boolean serviceBound;
	private boolean bindRequested = false;
	/**
	 * Set from bindService's return value in onStart and again on connect, so onStop unbinds only
	 * a bind that succeeded.
	 */
	private boolean cacheBound;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver; 
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Set when the refresh animation was asked for before the refresh menu item existed;
	 * onCreateOptionsMenu starts it then.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; kept across recreation through
	 * the instance state.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	private boolean playlistExpandable;
	private int lastRotation = -1;
	private boolean retainingInstance;	
	/**
	 * When true, the first track is played once the service connects or the list is refreshed, and
	 * the flag is then cleared.
	 */
	private boolean autoPlayPending;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	/**
	 * Holds the bound cache service as a CacheSession; cleared when that service disconnects.
	 */
	private CacheSession pendingLoader;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so a new message replaces the text of the same toast.
	 */
	private Toast toast = null;
	/**
	 * Starting value used until applyToolbarColor runs at the end of onCreate.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * -1 means not resolved yet; onCreate resolves it once and share texts use it for the app
	 * name.
	 */
	int themeId = -1;

	/**
	 * Each flag gates one row context menu entry both when the menu is built and when an entry is
	 * selected.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Flipped by each blink step; it starts false, so the first step hides the time view.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so posted work runs on the UI thread; showTrackInfo and the track
	 * info fallbacks post their view changes through it.
	 */
	private final Handler handler = new Handler();

	// This implements the UI behavior of the slow blinking (1 Hz) of the
	// current time indicator while buffering is underway.
	private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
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

	/**
	 * Builds the share text for one item. Example: title "Song", album "A", artist "B" and no year
	 * give "Song (A, B)" inside the listening_to string. A link item also gets a space and its URL
	 * appended. An item without a title shows only its URL, with no metadata. A null item, or one
	 * without title and URL, yields "".
	 */
	private String buildNowPlayingText(AudioItem item) {
		String trackTitle = "";
		String album;
		String artist;
		String year;
		
		if (item == null) {
			trackTitle = "";
		} else {
			trackTitle = item.title;
			
			if ((trackTitle == null) || (trackTitle.length() == 0)) {
				String url = item.url;
				
				if ((url != null) && (url.length() > 0)) {
					trackTitle = item.url;
				} else {
					trackTitle = "";
				}
			} else {
				album = item.album;
				artist = item.artist;
				year = item.year;
				
				boolean metadataAvailable = ((album != null) && (album.length() > 0)) ||
										    ((artist != null) && (artist.length() > 0)) ||
										    ((year != null) && (year.length() > 0));
				
				if (metadataAvailable) {
					trackTitle = trackTitle + " (";
					
					boolean albumAvailable = (album != null) && (album.length() > 0);
					boolean artistAvailable = (artist != null) && (artist.length() > 0);
					boolean yearAvailable = (year != null) && (year.length() > 0);
					
					if (albumAvailable) {
						trackTitle = trackTitle + album;

						if (artistAvailable) {
							trackTitle = trackTitle + ", " + artist;
						}

						if (yearAvailable) {
							trackTitle = trackTitle + ", " + year;
						}							
					} else if (artistAvailable) {
						trackTitle = trackTitle + artist;
						
						if (yearAvailable) {
							trackTitle = trackTitle + ", " + year;
						}
					} else if (yearAvailable) {
						trackTitle = trackTitle + year;	
					}
					
					trackTitle = trackTitle + ")";
				}
					
				if (item.isLink()) {
					if (trackTitle.length() > 0) {
						trackTitle = trackTitle + " ";
					}
						
					trackTitle = trackTitle + item.url;						
				}
			}
		}					
			
		return (trackTitle.length() > 0) ? getString(R.string.listening_to, trackTitle) : "";
	}

	/**
	 * Stores the first fully visible row (0 when none is) under listIndex, plus the player state
	 * and current track index when a playlist exists; refreshTrackList scrolls back to listIndex.
	 * Nothing is saved before the layout manager exists.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
	
			if (firstVisible == RecyclerView.NO_POSITION) {
				firstVisible = 0;
			}		
	
			SharedPreferences prefs;
			
			prefs = getPreferences(Context.MODE_PRIVATE);
			
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				
				if (editor != null) {	
					editor.putInt("listIndex", firstVisible);
					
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
	 * Makes index current, then plays it only when the adapter yields an item and the service is
	 * available; otherwise only the playlist's index moves. The play intent also serves as the
	 * bind intent when the service is not bound yet.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		
		PlaylistAdapter adapter;		
		AudioItem item = null;
		// recyclerView is set in onCreate; the cast relies on refreshTrackList having installed a
		// PlaylistAdapter.
		adapter = (PlaylistAdapter) recyclerView.getAdapter();
		
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}						
		
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setResumePending(false);
			
			Intent playIntent = new Intent(audioService.getPlayAction(),
										   null, this,	
										   audioService.getClass());													  

			// The service plays the track at TRACK_INDEX of the playlist it was just given.
			playIntent.putExtra("com.weltavik.sdfasfawetqads.extra.TRACK_INDEX", index);
			startService(playIntent);

			// Forces updateSeekBar to fetch the new track's title from the service once it is
			// prepared.
			titleView = null;
			
			if (!serviceBound) {
				bindRequested = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				// When already bound, the seek bar is refreshed now; otherwise playerConnection
				// refreshes it on connect.
				updateSeekBar();
			}
		}
	}

	/**
	 * Publishes an empty playlist shell with this screen's id, modes and activity class in the
	 * manager's static slot, then asks the manager service to fill it from the four resource
	 * arrays and save it to the JSON file. The reply arrives as a PLAYLIST_EXPANDED or ERROR
	 * broadcast, which stops the refresh animation started here.
	 */
	private void expandPlaylist() {
		Intent playlistIntent;
		playlistIntent = new Intent("com.weltavik.sdfasfawetqads.Audio282786.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Audio282786_PlaylistManager.class);
		
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		// The same id that onCreate gives a playlist built directly from resources.
		expander.id = "Audio282786/" + "playlist_768761_703316_282786";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.activityClass = getClass().getName();
				
		Audio282786_PlaylistManager.setCurrentPlaylist(expander.build());
	
		playlistIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio282786_track_files);
		playlistIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio282786_track_titles);
		playlistIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio282786_track_descriptions);
		playlistIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio282786_track_types);
		playlistIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME",
				"Audio282786_playlist.json");
		playlistIntent.putExtra(
				"com.weltavik.sdfasfawetqads.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);	
		
		startService(playlistIntent);
	
		startRefreshAnimation();
	}

	/**
	 * The pause button shows only when playing is requested and the service holds this playlist;
	 * exactly one of play and pause is visible whenever both views exist.
	 */
	private void updatePlayPauseVisibility(boolean playing) {
		playing = playing && isCurrentTrackPlaying();
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setCurrentTimeText(String time) {
		// Views are found lazily because onStop drops some cached references and the controls come
		// from an inflated stub.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is recorded even when the title view cannot be found, so it is still saved
		// with the instance state.
		statusText = title;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Always looks the seek bar up again, because onStop nulls it. The bar is enabled only while
	 * the service holds this playlist; once prepared it takes the service's duration as maximum
	 * and its position as progress, and a playing track starts the once-a-second refresh.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if ((audioService != null) && isCurrentTrackPlaying()) {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int seekPosition = audioService.getPosition();

					// -1 means the service has no position yet, shown as 0:00.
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
						// progressUpdater keeps re-posting itself for as long as the service is
						// playing.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				// A new listener is installed on each call; only user drags are forwarded, and a
				// seek is sent only while the service holds this playlist.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar bar) { /* purposely blank */
					}

					@Override
					public void onStopTrackingTouch(SeekBar bar) { /* purposely blank */
					}

					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean byUser) {
						if (byUser) {
							if (audioService != null) {
								if (isCurrentTrackPlaying()) {
									audioService.seekTo(progress);
								}

								// The time label follows the thumb during a drag.
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}
				});

				// audioService is non-null here, checked by the enclosing condition.
				updatePlayPauseVisibility(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Polls the service's position once a second and stops re-posting when the service is no
	 * longer playing; a -1 position is passed to the bar and shown as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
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

	@Override
	public void onClick(View v) {
		if (v != null) {
			int resID = v.getId();

			if (resID == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent playIntent = new Intent(
							audioService.getPlayAction(), null,
							this, audioService.getClass());

					int trackIndex = 0;

					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					
					playIntent.putExtra("com.weltavik.sdfasfawetqads.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.weltavik.sdfasfawetqads.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (resID == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(),
							null, this,
							audioService.getClass()));
				}
			} else if (resID == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null, this,
							audioService.getClass()));
				}
			} else if (resID == R.id.prev) {
				// isCurrentTrackPlaying guarantees audioService is non-null in this branch.
				if (isCurrentTrackPlaying()) {
					startService(new Intent(audioService.getPreviousAction(),
							null, this,
							audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
										R.string.error_no_playlist,
										Toast.LENGTH_LONG)
								.show();
					}
				}
			} else if (resID == R.id.next) {
				if (isCurrentTrackPlaying()) {
					startService(new Intent(audioService.getNextAction(),
							null, this,
							audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
										R.string.error_no_playlist,
										Toast.LENGTH_LONG)
								.show();
					}
				}
			} else if (resID == R.id.indicator_shuffle) {
				// The toggle starts from the persisted mode, not from the playlist's field.
				if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(
							Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(
							Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (resID == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = loadRepeatMode();

				// Cycle: OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step persisted and
				// announced by a toast.
				switch (mode) {
				case OFF:
					setRepeatMode(
							Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(
							Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(
							Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;

				default:
					break;
				}
			}
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
		if (position >= 0) {
			playTrackAt(position);
			
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * From API 23 on, changing system sounds needs the WRITE_SETTINGS grant checked by
	 * Settings.System.canWrite; earlier versions always return true.
	 */
	private boolean canWriteSystemSettings() {
		boolean result;
		
		if (Build.VERSION.SDK_INT >= 23) {
			result = Settings.System.canWrite(this);
		} else {
			result = true;
		}
		
		return (result);
	}
	
	/**
	 * Remembers the request, then asks the user to open the system write-settings screen for this
	 * package. The answer returns to onActivityResult with REQUEST_MANAGE_WRITE_SETTINGS, which
	 * continues with ensureStoragePermission; declining or cancelling clears the pending request.
	 */
	private void requestWriteSettingsPermission(int type, int itemIndex) {
		pendingPermissionType = type;
		pendingPermissionIndex = itemIndex;
		
		showPermissionDialog(getString(R.string.write_settings_permission_request),
							 new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									 switch (which) {
										case DialogInterface.BUTTON_POSITIVE:
											Intent intent = new Intent(
													Settings.ACTION_MANAGE_WRITE_SETTINGS);
											intent.setData(Uri.parse("package:" + "com.weltavik.sdfasfawetqads"));
											startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
											break;
		
										default:
										// default falls through to the negative case, so every
										// button other than OK clears the pending request.
										case DialogInterface.BUTTON_NEGATIVE:
											pendingPermissionType = -1;
											pendingPermissionIndex = -1;
											break;
									}
								}
							},
							new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									 pendingPermissionType = -1;
									 pendingPermissionIndex = -1;
								}
							});
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean retValue = true;
		int position = item.getItemId();
		AudioItem trackItem;

		if (position != -1) {
			switch (item.getGroupId()) {
			case 1:
				if (ringtoneMenuEnabled) {
					if (canWriteSystemSettings()) {
						// With write access granted, only the storage permission remains before
						// setAsSound runs.
						ensureStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
					} else {
						requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
					}
				}
				break;
			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSystemSettings()) {
						ensureStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
					} else {
						requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
					}
				}
				break;		
			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSystemSettings()) {
						ensureStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, position);
					} else {
						requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, position);
					}
				}
				break;
			case 4:
				if (shareMenuEnabled) {
					// Stays null unless a share text is built, so error paths start no activity.
					Intent shareIntent = null;
	
					if (playlist == null) {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					} else {						
						trackItem = playlist.getItem(position);
	
						if (trackItem != null) {
							String title = "";
	
							title = buildNowPlayingText(trackItem);
	
							// A track with neither title nor URL falls back to "listening to" the
							// app name.
							if (title.length() == 0) {
								String appName = AppUtils.getAppName(this, themeId);
								title = getString(R.string.listening_to, appName);
							}
	
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, title);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}						
	
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}

				break;
			case 6:
				if (playlist != null) {
					AudioItem infoItem;
					
					infoItem = playlist.getItem(position);
				
					if (infoItem != null) {
						infoItem.type.isLiveStream();
						// onPrepareDialog reads this item for the progress dialog and starts the
						// matching fetch.
						pendingTrackInfoItem = infoItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				
				break;	
			// Download with autoplay, through the bound cache service or, when unbound, through a
			// DOWNLOAD intent whose AUTOPLAY extra is true.
			case 11:
				if (playlist != null) {
					trackItem = playlist.getItem(position);
					
					if ((trackItem != null) && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.startDownload(trackItem.url, false, true);
						} else {
							Intent downloadIntent = new Intent("com.weltavik.sdfasfawetqads.AudioCache.action.DOWNLOAD",
																 null,
																 getApplicationContext(),
																 AudioCacheService.class);	
		
							downloadIntent.putExtra("com.weltavik.sdfasfawetqads.extra.FROM_URI", trackItem.url);
							downloadIntent.putExtra("com.weltavik.sdfasfawetqads.extra.AUTOPLAY", true);
							startService(downloadIntent);	
						}
						
						getEventName();
						getActivityTitleForAnalytics();
					}
				}

				break;
			// Same as group 11, but with autoplay off.
			case 12:
				if (playlist != null) {
					trackItem = playlist.getItem(position);
					
					if ((trackItem != null) && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.startDownload(trackItem.url, false, false);
						} else {
							Intent downloadIntent = new Intent("com.weltavik.sdfasfawetqads.AudioCache.action.DOWNLOAD",
																 null,
																 getApplicationContext(),
																 AudioCacheService.class);	
		
							downloadIntent.putExtra("com.weltavik.sdfasfawetqads.extra.FROM_URI", trackItem.url);
							downloadIntent.putExtra("com.weltavik.sdfasfawetqads.extra.AUTOPLAY", false);
							startService(downloadIntent);	
						}	
					}
				}

				break;
			// Cancelling needs the bound cache service; without it nothing happens.
			case 13:
				if (playlist != null) {
					if (cacheService != null) {
						trackItem = playlist.getItem(position);	
						
						if (trackItem != null) {
							cacheService.cancelDownload(trackItem.url);
						}
					}
				}

				break;
			case 14:
				playTrackAt(position);
				getEventName();
				getActivityTitleForAnalytics();

				break; 
			case 15:
				playTrackAt(position);
				getEventName();
				getActivityTitleForAnalytics();

				break;
			// Pause is sent only when this row is the current track of the playlist the service
			// holds.
			case 16:
				if ((audioService != null) && (playlist != null)
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setResumePending(false);
					startService(new Intent(audioService.getPauseAction(), null, this, 
									   audioService.getClass()));
				}
				break;
			// Stop, under the same current-track rule as pause.
			case 17:
				if ((audioService != null) && (playlist != null)
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setResumePending(false);
					startService(new Intent(audioService.getStopAction(), null, this, 
									   audioService.getClass()));
				}
				break;
			// Restart from the beginning: the current track is sought to 0, and the stored
			// progress is reset through the cache service; the list is redrawn only if one of
			// these happened.
			case 18:
				if ((audioService != null) && (playlist != null)) {
					boolean handled;

					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setResumePending(false);
						audioService.seekTo(0);
						
						if (cacheService != null) {
							cacheService.setProgress(playlist.getTrackId(position), 0);
						}

						handled = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getTrackId(position), 0);
						handled = true;
					} else {
						handled = false;
					}
						
					if (handled) { 
						RecyclerView.Adapter adapter;
						
						adapter = recyclerView.getAdapter();
						
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}				
					}
				}						
				break;
			// Deletes the row's cached file through the bound service, or through a DELETE intent
			// when unbound.
			case 19:
				if (playlist != null) {
					AudioItem deleteItem;
					
					deleteItem = playlist.getItem(position);
					
					if (deleteItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(deleteItem.url);
						} else {
							Intent deleteIntent = new Intent(	
														"com.weltavik.sdfasfawetqads.AudioCache.action.DELETE",
														null,
														getApplicationContext(),
														AudioCacheService.class);	
							
							deleteIntent.putExtra("com.weltavik.sdfasfawetqads.extra.FROM_URI", deleteItem.url);
							startService(deleteIntent);
						}
					}
				}
				
				break;		
	
			default:
				retValue = super.onContextItemSelected(item);
				break;
			}
		} else {
			retValue = super.onContextItemSelected(item);
		}
		
		return retValue;
	}

	/**
	 * Colors the control bar from a swatch: -1 means use the toolbar theme's primary color, and
	 * with no toolbar theme activeColor keeps its previous value. inactiveColor is derived from
	 * activeColor when a toolbar theme exists and equals it otherwise. Transport icons and texts
	 * take the active color, while shuffle and repeat start inactive until updateShuffleIcon and
	 * updateRepeatIcon set them by mode.
	 */
	private void applyToolbarColor(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
	
			if (toolbarTheme != 0) {
				activeColor = ThemeUtils.getPrimaryColor(
											   ThemeUtils.createThemedContext(this, toolbarTheme));
			}
		} else {
			activeColor = color;
		}
		
		inactiveColor = activeColor;
		
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(
										   ThemeUtils.createThemedContext(this, toolbarTheme), activeColor);
		}
		
		ImageView viewIcon = (ImageView) findViewById(R.id.play);
		
		if (viewIcon != null) {
			viewIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		viewIcon = (ImageView) findViewById(R.id.pause);
		
		if (viewIcon != null) {
			viewIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}							
		
		TextView textView = (TextView) findViewById(R.id.track_title);
		
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		TextView timeView = (TextView) findViewById(R.id.time_current);
		
		if (timeView != null) {
			timeView.setTextColor(activeColor);
		}		
		
		viewIcon = (ImageView) findViewById(R.id.prev);
		
		if (viewIcon != null) {
			viewIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}	
		
		viewIcon = (ImageView) findViewById(R.id.next);
		
		if (viewIcon != null) {
			viewIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}	
		
		viewIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		
		if (viewIcon != null) {
			viewIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}	
		
		viewIcon = (ImageView) findViewById(R.id.indicator_repeat);
		
		if (viewIcon != null) {
			viewIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}	
		
		timeView = (TextView) findViewById(R.id.time_total);
		
		if (timeView != null) {
			timeView.setTextColor(activeColor);
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isParentReachable() {
		return (parentHelper.isReachable(this, "material"));
	}
	
	/**
	 * Request codes 1 to 3 double as the pending permission type and as the runtime-permission
	 * request code; 50 marks the return from the write-settings screen.
	 */
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
	private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;
	
	/**
	 * -1 means no permission request is pending.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionIndex = -1;
	
	/**
	 * A missing TelephonyManager counts as having telephony; PHONE_TYPE_NONE means the device has
	 * no phone radio.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	/**
	 * Expands the refresh item's action view as the busy indicator; before the options menu exists
	 * the request is deferred through startProgressWhenReady.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}
	
	/**
	 * Also drops a deferred start, so a menu created later shows no animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		
		startProgressWhenReady = false;
	}
	
	/**
	 * On connect it selects this screen's cache file, then starts a CacheTask pass over the
	 * playlist; onStop cancels that task and unbinds.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		  public void onServiceConnected(ComponentName className, IBinder binder) {
			  cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			  cacheBound = true;
			  cacheService.selectCache("Audio282786_cache.dat");	
			  pendingLoader = cacheService;
			  cacheTask = new CacheTask();
			  cacheTask.activity = Audio282786.this;
			  cacheTask.execute();
		  }
	
		  public void onServiceDisconnected(ComponentName arg0) {
		    cacheBound = false;
		    pendingLoader = null;
		  }
		};	
		
	/**
	 * On connect it refreshes the seek bar, resumes the blink for a paused track of this playlist
	 * and reconciles playlists. A service with no or an empty playlist gets this one; a service
	 * holding the same playlist has its instance adopted here; a different playlist is left alone.
	 * A pending autoplay then starts track 0, and the mode icons are refreshed.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			
			if ((audioService.getState() == AudioService.PlaybackState.Paused) && isCurrentTrackPlaying()) {
				if (blinkRunnable != null) {
					blinkRunnable.start();
				}
			}
			
			if (playlist != null) {
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					
					if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setResumePending(false);
					} else if (playlist.isSamePlaylist(servicePlaylist)) {
						// From here the activity and the service share one Playlist object, so
						// index changes made by the service show up in the adapter.
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setResumePending(false);
	
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
	
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}					
					}
	
					if (autoPlayPending) {
						playTrackAt(0);
						autoPlayPending = false;
					}	    			
				}
			}
			updateShuffleIcon(loadShuffleMode());
			updateRepeatIcon(loadRepeatMode());
		}

		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
			
	/**
	 * Applies a shuffle mode to the local and the service playlist and persists it under
	 * PLAYLIST_MODE. Example: when both hold the same object, playlist.shuffle() has already
	 * reordered it, hasSameOrder is true and it is not shuffled a second time.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist;

		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					if (!servicePlaylist.hasSameOrder(playlist)) {
						servicePlaylist.shuffle();
					}
				} else {
					servicePlaylist.shuffle();
				}
			}
		}						
		
		updateShuffleIcon(mode);
		
		SharedPreferences appPrefs;
		appPrefs = getSharedPreferences("com.weltavik.sdfasfawetqads.AudioActivity", MODE_PRIVATE);
		
		if (appPrefs != null) {
			SharedPreferences.Editor editor;
			editor = appPrefs.edit();
			
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}		
			
		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	/**
	 * Sets the repeat mode on the service and the playlist, updates the icon, persists it under
	 * REPEAT_MODE and shows the toast when one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	
		updateRepeatIcon(mode);
		
		SharedPreferences appPrefs;
		appPrefs = getSharedPreferences("com.weltavik.sdfasfawetqads.AudioActivity", MODE_PRIVATE);
		
		if (appPrefs != null) {
			SharedPreferences.Editor editor;
			editor = appPrefs.edit();
			
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}		
			
		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	/**
	 * Reads the persisted mode with OFF as the default; a stored name that is not a constant makes
	 * valueOf throw. The playlist, service and OFF fallbacks apply only when getSharedPreferences
	 * returns null.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences appPrefs = getSharedPreferences("com.weltavik.sdfasfawetqads.AudioActivity", MODE_PRIVATE);

		if (appPrefs != null) {
			mode = Playlist.RepeatMode.valueOf(appPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Same lookup for the shuffle mode, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences appPrefs = getSharedPreferences("com.weltavik.sdfasfawetqads.AudioActivity", MODE_PRIVATE);

		if (appPrefs != null) {
			mode = Playlist.ShuffleMode.valueOf(appPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * The manager service saves whatever sits in its static slot, so the playlist is published
	 * there before the SAVE request is sent.
	 */
	private void savePlaylist() {
		Intent playlistIntent;
		playlistIntent = new Intent("com.weltavik.sdfasfawetqads.Audio282786.PlaylistManager.action.SAVE",
				null, this,
				Audio282786_PlaylistManager.class);
	
		playlistIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME",
				"Audio282786_playlist.json");
	
		Audio282786_PlaylistManager.setCurrentPlaylist(playlist);	
	
		startService(playlistIntent);
	}
	
	/**
	 * OK and Cancel share one listener, which tells them apart by the which argument.
	 */
	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener listener,
									  DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder dialogBuilder;
	
		dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
	
		dialogBuilder
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch(requestCode) {
			case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
				if ((grantResults.length > 0) &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
				if ((grantResults.length > 0) &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
				if ((grantResults.length > 0) &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
				
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		
		pendingPermissionType = -1;
		pendingPermissionIndex = -1;
	}
	
	/**
	 * Runs setAsSound at once when storage write access is already granted. Otherwise it shows an
	 * explanation dialog first when the platform asks for one, or requests the permission
	 * directly; the answer returns to onRequestPermissionsResult with the type as request code.
	 */
	private void ensureStoragePermission(final int type, final int itemIndex) {
		pendingPermissionType = type;
		pendingPermissionIndex = itemIndex;
		
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
							android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != 
							PackageManager.PERMISSION_GRANTED) {	
			
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
							android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				
				showPermissionDialog(getString(R.string.file_save_permission_request),
									 new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											 switch (which) {
												case DialogInterface.BUTTON_POSITIVE:
													ActivityCompat.requestPermissions(Audio282786.this,
															new String[] {
																android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
															pendingPermissionType);
													break;
				
												default:
												case DialogInterface.BUTTON_NEGATIVE:
													pendingPermissionType = -1;
													pendingPermissionIndex = -1;
													break;
											}
										}
									},
									new DialogInterface.OnCancelListener() {
										public void onCancel(DialogInterface dialog) {
											 pendingPermissionType = -1;
											 pendingPermissionIndex = -1;
										}
									});
			} else {
				ActivityCompat.requestPermissions(this,
	                    new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);
			}
		} else {
			switch (type) {
				case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
					setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
					
				case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
					setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
					
				case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
					setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
					
				default:
					break;
			}
			
			pendingPermissionType = -1;
			pendingPermissionIndex = -1;
		}
	}

	/**
	 * maxAge is forwarded as MAX_AGE_MILLISECS; the callers here pass 86400000 (24 hours) or 0.
	 * The reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void startPlaylistLoad(long maxAge) {
		Intent playlistIntent;
		playlistIntent = new Intent("com.weltavik.sdfasfawetqads.Audio282786.PlaylistManager.action.LOAD",
				null, this,
				Audio282786_PlaylistManager.class);
	
		playlistIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME",
				"Audio282786_playlist.json");
		
		playlistIntent.putExtra(
				"com.weltavik.sdfasfawetqads.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		
        startService(playlistIntent);
	}

	/**
	 * SHUFFLE only switches to the active color and keeps the current drawable; every other mode
	 * resets the drawable and uses the inactive color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton button;
	
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
	
		if (button != null) {
			switch (mode) {
			case SEQUENTIAL:
				button.setImageDrawable(
						  getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
	
			case SHUFFLE:
				button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
	
				break;
	
			default:
				button.setImageDrawable(
						  getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
	
				break;
			}
		}
	}
	
	/**
	 * ONE_TRACK swaps in the repeat-one drawable; ALL_TRACKS keeps the plain repeat drawable, and
	 * the second setColorFilter call leaves it in the active color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView view;
	
		view = (ImageView) findViewById(R.id.indicator_repeat);
	
		if (view != null) {
			switch (mode) {
			case OFF:
				view.setImageDrawable(
						  getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
	
			case ONE_TRACK:
				view.setImageDrawable(
						  getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
	
			case ALL_TRACKS:
				view.setImageDrawable(
						  getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	
				view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
	
			default:
				view.setImageDrawable(
						  getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
	
				break;
			}
		}
	}

	/**
	 * Dialog ids for showDialog: the progress dialog while info loads and the info dialog itself.
	 */
	protected static final int DIALOG_GETTING_TRACK_INFO = 3;
	protected static final int DIALOG_TRACK_INFO = 2;

	/**
	 * Receives fetched track info from the loaders and clears the task and pending item at once.
	 * The view work is posted to the handler: it removes the progress dialog, builds title and
	 * stream status text into the trackInfo fields and shows the info dialog. With empty info only
	 * the item title is shown; otherwise the stream title follows after two line breaks.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
	
					if ((trackInfo == null) || (trackInfo == TrackInfo2.empty())) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String r = System.getProperty("line.separator");
						
						if (trackInfo.getTitle().length() > 0) {
							trackInfoTitle = item.title + r + r + trackInfo.getTitle();
						} else {
							trackInfoTitle = item.title;
						}
						
						StringBuilder buffer;
	
						buffer = new StringBuilder();
	
						if (trackInfo.online != 0) {
							buffer.append(getString(R.string.metadata_status_online));
						} else {
							buffer.append(getString(R.string.metadata_status_offline));
						}
						
						buffer.append(r);
	
						buffer.append(getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners));
						buffer.append(r);
	
						buffer.append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners));
						buffer.append(r);
	
						buffer.append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners));
						buffer.append(r);
	
						buffer.append(getString(R.string.metadata_bitrate, trackInfo.bitrate));
	
						trackInfoShoutcast = buffer.toString();
					}
	
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
	
					trackInfoScrollY = 0;
	
					// Must be set before showDialog, since onPrepareDialog fills the dialog only
					// while it is true.
					showingTrackInfo = true;
	
					showDialog(DIALOG_TRACK_INFO);		
					isNewBadHtml(item.url);
				}
			});
		}
	}
	
	/**
	 * True for a non-null URI that differs from lastBadHtml; a null URI gives false. Example: with
	 * lastBadHtml null, any non-null URI returns true.
	 */
	private boolean isNewBadHtml(String uri) {
		boolean result = false;
		
		if (uri != null) {
			result = !uri.equals(lastBadHtml);
		}
		
		return (result);
	}	
	
	TrackInfoTask trackInfoTask;
	/**
	 * volatile makes each read see the latest write from any thread; kept across recreation under
	 * the key "LastBad7Html".
	 */
	volatile String lastBadHtml;
	
	/**
	 * Saved with the instance state, so a fetch interrupted by recreation can be restarted.
	 */
	AudioItem pendingTrackInfoItem;
	
	private View trackInfoView;
	
	/**
	 * Vertical scroll of the info dialog, saved while it shows and restored after its layout.
	 */
	int trackInfoScrollY;
	
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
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
	 * Installs a PlaylistAdapter on first use, with this activity as item click and context menu
	 * listener, and afterwards only swaps its playlist. The list is then scrolled to the saved
	 * listIndex. A pending autoplay starts track 0 when the service is stopped, or paused on
	 * another playlist, and is cleared either way.
	 */
	private void refreshTrackList() {	
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
						playlist,
						R.layout.audio_list_row_audio282786));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
						.getAdapter();
	
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
	
			SharedPreferences prefs;
			prefs = getPreferences(Context.MODE_PRIVATE);
			
			if (prefs != null) {
				int firstVisible = prefs.getInt("listIndex", 0);
		
				if (layoutManager != null) {
					layoutManager.scrollToPosition(firstVisible);
				} 
			}
			
			if (autoPlayPending && (playlist != null) && (audioService != null)) {
				boolean playlistsAreEqual;
				
				playlistsAreEqual = playlist.isSamePlaylist(audioService.getPlaylist());
				
				if ((audioService.isStopped()) ||
				     (audioService.isPaused() && !playlistsAreEqual)) {
					playTrackAt(0);
				}
	
				autoPlayPending = false;
			}
		}
	}
	
	/**
	 * True whenever the service holds this activity's playlist, in any playback state, including
	 * paused or stopped.
	 */
	private boolean isCurrentTrackPlaying() {
		return ((audioService != null) &&
				(playlist != null) &&
				(playlist.isSamePlaylist(audioService.getPlaylist())));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio282786_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the ids from the inflated layout, so play, pause and the other controls
			// are found below.
			stub.setInflatedId(View.NO_ID);

			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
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

		ImageButton button = (ImageButton) findViewById(R.id.prev);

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

		if (themeId == -1) {
			themeId = AppUtils.getThemeId(this);
		}

		boolean restoringTrackInfo;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			restoringTrackInfo = (pendingTrackInfoItem != null) || showingTrackInfo;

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

		autoPlayPending = false;

		// When the manager is already loading, as after a rotation, no new request is sent; the
		// reply reaches this instance's receiver once onStart registers it.
		if (!Audio282786_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio282786_track_types,
					R.array.Audio282786_track_files);

			// A stored playlist up to 86400000 ms (24 hours) old is accepted; 0 is passed while
			// track info is being restored.
			if (playlistExpandable) {
				needRefreshAction = true;
				// Skip the cached playlist when track info is being restored.
				startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				// Non-expandable tracks are built synchronously from the resource arrays, with no
				// manager round trip.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio282786/" + "playlist_768761_703316_282786";

				Playlist.PlaylistExpander resourceExpander = expander.loadResources(this,
						R.array.Audio282786_track_files,
						R.array.Audio282786_track_titles,
						R.array.Audio282786_track_descriptions,
						R.array.Audio282786_track_types);

				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = loadShuffleMode();
				resourceExpander.repeatMode = loadRepeatMode();
				resourceExpander.activityClass = getClass().getName();

				playlist = resourceExpander.build();
				refreshTrackList();
			}
		} else {
			// With saved state both flags were restored above, so they are only recomputed on a
			// fresh start.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio282786_track_types,
						R.array.Audio282786_track_files);
			}

			if (Audio282786_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			lastRotation = display.getRotation();
		}

		applyToolbarColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setCancelable(true)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				})
				.create();
			break;

		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;

			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialogInterface) {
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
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

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			} else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			} else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			} else {
				handled = false;
			}
			break;

		case R.id.share:
			String shareText = "";

			if ((audioService != null) && audioService.isPrepared()) {
				String nowPlaying = audioService.getNowPlayingText();

				if ((nowPlaying != null) && (nowPlaying.length() > 0)
						&& !nowPlaying.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, nowPlaying);
				}

				AudioItem currentItem = audioService.getCurrentItem();

				if ((currentItem != null) && currentItem.isLink()) {
					if (shareText.length() > 0) {
						shareText = shareText + " ";
					}

					shareText = shareText + currentItem.url;
				}
			} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				shareText = buildNowPlayingText(playlist.getCurrentItem());
			}

			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);
			handled = true;
			break;

		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;

		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;

		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;

		default:
			handled = false;
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Heading, divider and text are shown or hidden together; the text is set only when visible.
	 */
	private void showTrackInfoSection(View heading, View line, TextView text, String value, boolean visible) {
		if (heading != null) {
			heading.setVisibility(visible ? View.VISIBLE : View.GONE);
		}

		if (line != null) {
			line.setVisibility(visible ? View.VISIBLE : View.GONE);
		}

		if (text != null) {
			if (visible) {
				text.setText(value);
			}

			text.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (titleText != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				showTrackInfoSection(trackInfoView.findViewById(R.id.artist_heading),
						trackInfoView.findViewById(R.id.artist_line),
						(TextView) trackInfoView.findViewById(R.id.artist_text),
						trackInfoArtist,
						(trackInfoArtist != null) && (trackInfoArtist.length() > 0));

				showTrackInfoSection(trackInfoView.findViewById(R.id.album_heading),
						trackInfoView.findViewById(R.id.album_line),
						(TextView) trackInfoView.findViewById(R.id.album_text),
						trackInfoAlbum,
						(trackInfoAlbum != null) && (trackInfoAlbum.length() > 0));

				showTrackInfoSection(trackInfoView.findViewById(R.id.year_heading),
						trackInfoView.findViewById(R.id.year_line),
						(TextView) trackInfoView.findViewById(R.id.year_text),
						trackInfoYear,
						(trackInfoYear != null) && (trackInfoYear.length() > 0));

				showTrackInfoSection(trackInfoView.findViewById(R.id.shoutcast_heading),
						trackInfoView.findViewById(R.id.shoutcast_line),
						(TextView) trackInfoView.findViewById(R.id.shoutcast_text),
						trackInfoShoutcast,
						(trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0));

				boolean descriptionAvailable = (trackInfoDescription != null) && (trackInfoDescription.length() > 0);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

				showTrackInfoSection(trackInfoView.findViewById(R.id.description_heading),
						trackInfoView.findViewById(R.id.description_line),
						descriptionText,
						trackInfoDescription,
						descriptionAvailable);

				if (descriptionAvailable && (descriptionText != null)) {
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

					if (scrollView != null) {
						// Restore the scroll position once the layout is done.
						scrollView.post(new Runnable() {
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Chooses how to fetch info. A live stream goes through MetadataTask unless its
			// URL equals lastBadHtml, in which case empty info is shown directly. An asset is
			// opened from the playlist folder, and anything else uses RemoteInfoTask. Each path
			// ends in showTrackInfo, TrackInfoLoadListener or TrackInfoFallback. With no pending
			// item, TrackInfoErrorNotifier removes the progress dialog.
			final AudioItem infoItem = pendingTrackInfoItem;

			if (infoItem != null) {
				if (infoItem.type.isLiveStream()) {
					// A stream whose URL equals lastBadHtml skips the fetch and shows empty info
					// at once.
					if (isNewBadHtml(infoItem.url)) {
						pendingTrackInfoItem = infoItem;

						Fetcher.FetchListener streamListener = new TrackFetchListener(this, infoItem);

						MetadataTask shoutcastTask = new MetadataTask(streamListener);
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[] { infoItem.url });
					} else {
						showTrackInfo(infoItem, TrackInfo2.empty());
					}
				} else {
					pendingTrackInfoItem = infoItem;

					TrackInfoListener fileListener = new TrackInfoLoadListener(this, infoItem);

					if (infoItem.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(fileListener);
						trackInfoTask = assetTask;

						try {
							String fileName = infoItem.url;
							String folder = (playlist != null) ? playlist.folder : null;
							// Example: folder "audio" and URL "a.mp3" give "audio/a.mp3"; a null
							// or empty folder uses "a.mp3" alone.
							String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + fileName : fileName;

							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						} catch (IOException e) {
							// An asset that cannot be opened ends the fetch, and a fallback is
							// posted so the progress dialog does not stay open.
							e.printStackTrace();

							trackInfoTask = null;
							pendingTrackInfoItem = null;

							if (handler != null) {
								handler.post(new TrackInfoFallback(this, infoItem));
							}
						}
					} else {
						RemoteInfoTask remoteTask = new RemoteInfoTask(fileListener);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[] { infoItem.url });
					}
				}
			} else if (handler != null) {
				handler.post(new TrackInfoErrorNotifier(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();

			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);

				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();

			if (subMenu != null) {
				int checkedId;

				switch (loadRepeatMode()) {
				case OFF:
					checkedId = R.id.repeat_mode_off;
					break;

				case ONE_TRACK:
					checkedId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					checkedId = R.id.repeat_mode_all;
					break;

				default:
					checkedId = R.id.repeat_mode_off;
					break;
				}

				MenuItem checkedItem = subMenu.findItem(checkedId);

				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.reload();

			PlaylistStatus status = Audio282786_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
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
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio282786_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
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
		if (blinkRunnable != null) {
			blinkRunnable.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}
		stopRefreshAnimation();
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			
			Intent intent = new Intent("com.weltavik.sdfasfawetqads.audio.action.START",
									   null, this,
									   AudioService.class);
			intent.putExtra("com.weltavik.sdfasfawetqads.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// Records whether the bind succeeded, so onStop unbinds only a live binding.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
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
			IntentFilter filter = new IntentFilter("com.weltavik.sdfasfawetqads.Audio282786.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.weltavik.sdfasfawetqads.Audio282786.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.weltavik.sdfasfawetqads.Audio282786.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.weltavik.sdfasfawetqads.Audio282786.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.weltavik.sdfasfawetqads.Audio282786.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	
			playlistReceiver = new PlaylistManagerReceiver();
	
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}						
		
		updateSeekBar();
	}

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
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_MANAGE_WRITE_SETTINGS:
				if (canWriteSystemSettings()) {
					if ((pendingPermissionType != -1) && (pendingPermissionIndex != -1)) {
						ensureStoragePermission(pendingPermissionType, pendingPermissionIndex);						
					}
				} else {
					pendingPermissionType = -1;
					pendingPermissionIndex = -1;
				}
				break;
				
			default:
				break;
		}
	
		super.onActivityResult(requestCode, resultCode, data);
	}
}
