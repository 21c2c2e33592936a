/*
 * Runs playlist work on a background worker thread: loading a saved playlist, expanding it from
 * string-array resources, and saving it. It reports progress through a status name stored in
 * shared preferences and reports outcomes through broadcasts. onHandleIntent dispatches on the
 * intent action. The static currentPlaylist is shared across requests and with callers: successful
 * load and expand broadcasts replace it, and expand and save read it, so a load or
 * setCurrentPlaylist call must come before them. Cancel intents are acted on in onStartCommand on
 * the main thread, which flags the loader or expander already running on the worker.
 */
package com.weltavik.sdfasfawetqads;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.weltavik.sdfasfawetqads.Playlist.PlaylistExpander;
import com.weltavik.sdfasfawetqads.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio282814_PlaylistManager extends IntentService {
	
	public final static String SHARED_PREFS_FILE = "com.weltavik.sdfasfawetqads.Audio282814.PlaylistManager";
	public final static String STATUS = "STATUS";

	public final static String ACTION_LOAD = "com.weltavik.sdfasfawetqads.Audio282814.PlaylistManager.action.LOAD";
	public final static String ACTION_EXPAND = "com.weltavik.sdfasfawetqads.Audio282814.PlaylistManager.action.EXPAND";
	public final static String ACTION_SAVE = "com.weltavik.sdfasfawetqads.Audio282814.PlaylistManager.action.SAVE";
	public final static String ACTION_CANCEL = "com.weltavik.sdfasfawetqads.Audio282814.PlaylistManager.action.CANCEL";
	
	public final static String BROADCAST_PLAYLIST_LOADED = "com.weltavik.sdfasfawetqads.Audio282814.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_EXPANDED = "com.weltavik.sdfasfawetqads.Audio282814.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.weltavik.sdfasfawetqads.Audio282814.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_SAVED = "com.weltavik.sdfasfawetqads.Audio282814.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public final static String BROADCAST_ERROR = "com.weltavik.sdfasfawetqads.Audio282814.PlaylistManager.broadcast.ERROR";
	
	public final static String EXTRA_FILES_RES_ID = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_FILENAME = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public final static String EXTRA_PLAYLIST_ID = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.PLAYLIST_ID";
	public final static String EXTRA_MAX_AGE_MILLISECS = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_STATUS = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS";
	
	/**
	 * Mirrors the last value given to setStatus; broadcasts copy its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only on the main thread in onStartCommand and read on the worker, hence volatile; it is
	 * never reset, so it stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader of the latest load or save, replaced on each one, so cancel and onDestroy
	 * flag only the most recent loader.
	 */
	private volatile PlaylistLoader store;
	private volatile PlaylistExpander expander;
	/**
	 * Static, so it outlives a single service instance and is reachable from callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static volatile Playlist currentPlaylist;
	
	public Audio282814_PlaylistManager() {
		super("Audio282814_PlaylistManager");
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so with status EXPANDING all
	 * three checks return true.
	 */
	static boolean isLoading(ContextWrapper activity) {
		PlaylistStatus status = readStatus(activity);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper activity) {
		return readStatus(activity) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper activity) {
		PlaylistStatus status = readStatus(activity);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored; stored values come from setStatus as enum
	 * names, so valueOf maps them back.
	 */
	static PlaylistStatus readStatus(ContextWrapper activity) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = null;
    	prefs = activity.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
    	if(prefs != null && prefs.contains(STATUS)) {
    		status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
	     super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// No loader is flagged while status is SAVING, so a save in progress is not marked
		// cancelled; an active or pending expander is cancelled regardless.
		if(status != PlaylistStatus.SAVING && store != null) {
			if(store.isActive() || store.isPending()) {
				store.cancelMode = PlaylistLoader.CancelMode.CANCELLED;
			}
		}
		if(expander != null) {
			if(expander.isActive() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so cancellation takes effect
		// while the worker is still busy with an earlier request; the cancel intent is still
		// queued, and onHandleIntent ignores it.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Case: Cancel
			cancelled = true;
			if(store != null) {
				store.cancelMode = PlaylistLoader.CancelMode.CANCELLED;
			}
			if(expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 * When all requests have been handled, the IntentService stops itself,
	 * so you should not call {@link #stopSelf}.
	 *
	 * @param intent The value passed to {@link
	 *               android.content.Context#startService(android.content.Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Case: Load
				setStatus(PlaylistStatus.LOADING);
	      		final String filename = intent.getStringExtra(EXTRA_FILENAME);
	      		// The default maximum age is 24 × 3,600,000 ms = 86,400,000 ms, one day.
	      		final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600000);
	      		if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
	      		} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after loading finishes, so a playlist already read
					// is discarded and reported as CANCELLED_LOADING.
					if(cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,null);
					} else {
						// Notify that the playlist has been loaded... but only if there is one.
						// Notify otherwise.
						// The status is not set here, because it has already been set during loading.
						if (playlist != null) {
							// loadPlaylist has already left FRESH, STALE, NOT_FOUND or
							// ERROR_LOADING as the status, and broadcastNotLoaded passes that
							// status on.
							broadcastLoaded(filename, playlist);
						} else {
							broadcastNotLoaded(filename);
						}
					}
	      		}
			} else if (ACTION_EXPAND.equals(action)) {
				// Case: Expand
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				String id = null;
				boolean save = false;
				// The shared playlist is copied to a local so that a concurrent setCurrentPlaylist
				// cannot change it partway through the expansion.
				final Playlist source = currentPlaylist;
				if(source == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				} else {
					id = source.id;
					// All four resource ids must be supplied, because a missing extra defaults to
					// 0, which is not a valid resource id for getStringArray.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this test when the flag is set; savePlaylist
					// then rejects it and reports ERROR_SAVING.
					save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					// Cancellation is checked before any resources are read, so a cancel that
					// arrives first skips the work entirely.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					} else if(source != null) {
						final Resources r = getResources();
						if(r != null) {
							// Read the properties from the loaded playlist
							// (at this point, source cannot be null)
							// to expand.
							expander = new PlaylistExpander(source.id, source.name);
							if(expander != null) {
								final String[] files = r.getStringArray(filesResId);
								final String[] titles = r.getStringArray(titlesResId);
								final String[] descriptions = r.getStringArray(descriptionsResId);
								final String[] trackTypes = r.getStringArray(trackTypesResId);
								expander.folder = source.folder;
								expander.sortOrder = source.sortOrder;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation takes precedence over a null result, and a null result takes
					// precedence over success.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if(playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					} else {
						// EXPANDED is broadcast before saving; savePlaylist then moves the status
						// on to SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						// There's a playlist to show.
						if (playlist != null) {
							broadcastExpanded(playlist);
						}
						if(save) {
							savePlaylist(playlist, filename);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Case: Save
				setStatus(PlaylistStatus.SAVING);
				// Saves the shared playlist; if none is set, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Case: Cancel
				// However, this is done in onStartCommand and not here!
			}
		}	}

	/**
	 * Returns a playlist only when the loader reports neither cancelled nor finished and the data
	 * is young enough. `now` is taken before the load, so load time does not count toward the age.
	 * Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now, age exceeds
	 * maxAge, so the status becomes STALE and null is returned. A maxAge of 0 or less turns off
	 * the age check. A negative age, meaning a timestamp later than now, also counts as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		store = new PlaylistLoader();
		if(store != null) {
			try {
				long now = System.currentTimeMillis();
				store.load(this,filename);
				if(!store.isCancelled() && !store.isFinished()) {
					long age = now - store.timestamp;
					if(maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = store.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * The only successful path broadcasts SAVED with the filename and returns early. Null or empty
	 * arguments and any IOException fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing store means a later cancel flags this saving loader, while onDestroy
			// leaves it alone during SAVING.
			store = new PlaylistLoader(playlist);
			if(store != null) {
				try {
					store.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME,filename);
					sendBroadcast(broadcastIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so readStatus in other components sees the new value once this
	 * returns; the field and the preference are always updated together.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The current status name lets receivers tell error kinds apart from cancellations; the
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS,status.name());
		if(filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME,filename);
		}
		if(playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * currentPlaylist is replaced before sending, so receivers calling getCurrentPlaylist get the
	 * new playlist; the broadcast itself carries only the filename.
	 */
	private void broadcastLoaded(String filename, Playlist playlist) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		broadcastIntent.putExtra(EXTRA_FILENAME,filename);
		sendBroadcast(broadcastIntent);		
	}

	private void broadcastNotLoaded(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells receivers why nothing was loaded, for example STALE or NOT_FOUND.
		broadcastIntent.putExtra(EXTRA_STATUS,status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME,filename);
		sendBroadcast(broadcastIntent);		
	}

	private void broadcastExpanded(Playlist playlist) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// As with loading, the shared playlist is set before the broadcast goes out, and only its
		// id travels in the intent.
		currentPlaylist = playlist;
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
		sendBroadcast(broadcastIntent);		
	}

}
