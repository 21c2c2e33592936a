/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome through broadcasts. onHandleIntent dispatches on the action and records a
 * PlaylistStatus through saveStatus before and after each step. The file or resource work itself
 * goes to a Playlist.PlaylistLoader or Playlist.PlaylistExpander, which are kept in fields so that
 * a cancel request can reach them. The status is mirrored into shared preferences, which the
 * static readStatus helpers read from other components without holding the service. A loaded or
 * expanded playlist is published in the static currentPlaylist. Expand and save requests read that
 * field as their input, so it must be set by a load, an expand or setCurrentPlaylist before they
 * run.
 */
package com.weltavik.sdfasfawetqads;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio282850_PlaylistManager extends IntentService {
	
	private static final String EXTRA_PREFIX = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.";

	private static final String BROADCAST_PREFIX = "com.weltavik.sdfasfawetqads.Audio282850.PlaylistManager.broadcast.";	

	public static final String EXTRA_FILENAME = EXTRA_PREFIX+"FILENAME";

	public static final String ACTION_CANCEL = "com.weltavik.sdfasfawetqads.Audio282850.PlaylistManager.action.CANCEL";

	public static final String ACTION_LOAD = "com.weltavik.sdfasfawetqads.Audio282850.PlaylistManager.action.LOAD";
	
	public static final String EXTRA_MAX_AGE = EXTRA_PREFIX+"MAX_AGE_MILLISECS";

	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX+"PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";

	public static final String EXTRA_STATUS = EXTRA_PREFIX+"STATUS";

	public static final String ACTION_SAVE = "com.weltavik.sdfasfawetqads.Audio282850.PlaylistManager.action.SAVE";

	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX+"PLAYLIST_SAVED";
	
	public static final String ACTION_EXPAND = "com.weltavik.sdfasfawetqads.Audio282850.PlaylistManager.action.EXPAND";

	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX+"PLAYLIST_EXPANDED";

	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"TITLES_RES_ID";
	
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
	
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"PLAYLIST_ID";

	public static final String BROADCAST_ERROR = BROADCAST_PREFIX+"ERROR";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";

	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"TRACK_TYPES_RES_ID";
	
	/**
	 * Last status written by saveStatus; broadcastError and onDestroy read it, so it must be
	 * updated before an error broadcast is sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Shared across service instances and threads; written by the loaded and expanded broadcast
	 * helpers and setCurrentPlaylist, and read as the input of expand and save requests.
	 */
	private static volatile Playlist currentPlaylist;

	private static final String PREF_NAME = "com.weltavik.sdfasfawetqads.Audio282850.PlaylistManager";
	
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Default cutoff for a loaded playlist's age: 86400000 ms, one day. Passing zero or a negative
	 * EXTRA_MAX_AGE skips the age check in loadPlaylist.
	 */
	private static final long DEFAULT_MAX_AGE_MS = 86400000L;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns UNKNOWN until a status has been stored. saveStatus writes enum names, which valueOf
	 * maps back to constants; a stored string that is not a constant name would make valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name())); 
		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	public Audio282850_PlaylistManager() {
		super("Audio282850_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancellation is acted on here, on the main thread, because intents passed to super are
		// queued and handled one at a time; a cancel waiting behind a running load or expand would
		// only run after that work finished.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Cancel all operations
				cancelled = true;
				if (loader != null) {
					loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued and reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Set by a cancel request and checked between steps of load and expand; the loader and
	 * expander are also told directly so they can stop mid-work.
	 */
	private volatile boolean cancelled;

	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left running so teardown does not cut off a
		// write in progress; in any other status a busy loader is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isLoading() || loader.isSaving()) {
					// Cancels the loader if it's still busy
					loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isExpanding() || expander.isPending()) {
				// Cancels the expander if it's still busy
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Change the state immediately
				saveStatus(PlaylistStatus.LOADING);
				Playlist loadedPl = null;
				// Retrieve parameters
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE_MS);
				if (filename != null && !"".equals(filename)) {
					// Call the load method
					loadedPl = loadPlaylist(filename, maxAge);
					// A cancel can show up through the flag, the loader or an expander left from
					// an earlier expand request, and any one of them turns the outcome into
					// CANCELLED_LOADING with an error broadcast.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (loadedPl != null) {
							broadcastPlaylistLoaded(loadedPl, filename);
						}
						else {
							// The status field then holds what loadPlaylist recorded, such as
							// STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing
							// loaded.
							broadcastPlaylistNotLoaded(status, filename);
						}
					}
					else {
						saveStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					// A null or empty filename never reaches the loader.
					saveStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				// Change the state immediately
				saveStatus(PlaylistStatus.EXPANDING);
				// Retrieve parameters
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null) {
					final String playlistId = playlistToExpand.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int types_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename extra is null, which passes this test; savePlaylist then
					// rejects it and reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Call the expand method
					Playlist expandedPlaylist = null;
					// A cancel that arrived before this point ends the request before any
					// resources are read.
					if (cancelled) {
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					}
					else if (playlistToExpand != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
							if (expander != null) {
								// The four extras must name string-array resources; the arrays go
								// to expand in this order, and the metadata fields are copied from
								// the current playlist so the expanded one keeps them.
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descrs = res.getStringArray(descrResId);
								String[] types = res.getStringArray(types_id);
								expander.author = playlistToExpand.author;
								expander.category = playlistToExpand.category;
								expander.description = playlistToExpand.description;
								expander.artwork = playlistToExpand.artwork;
								expandedPlaylist = expander.expand(files, titles, descrs, types).build();
							}
						}
					}
					// Checked again after expand returns because onStartCommand may have cancelled
					// the expander while it ran.
					if (expander != null && expander.isCancelled()) {
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						// The expanded playlist is published and broadcast before the optional
						// save, so receivers can use it even if the save then fails.
						if (expandedPlaylist != null) {
							saveStatus(PlaylistStatus.EXPANDED);
							broadcastPlaylistExpanded(expandedPlaylist);
							// Save the expanded playlist
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else {
							saveStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else {
					saveStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Change the state immediately
				saveStatus(PlaylistStatus.SAVING);
				// Call the save method
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	/**
	 * Returns the playlist only if the loader was not cancelled, did not fail and the data is
	 * fresh enough; every other path returns null with the reason left in the status. Example:
	 * with maxAge 86400000 and a loader timestamp 90000000 ms before startTime, age exceeds maxAge
	 * and the status becomes STALE. A timestamp later than startTime gives a negative age, which
	 * is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist loadedPl = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long startTime = System.currentTimeMillis();
				loader.load(this, filename);
				// Continue if not stopped meanwhile
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Return the loaded playlist if its age < maxAge
					final long age = startTime - loader.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						saveStatus(PlaylistStatus.STALE);
					}
					else {
						loadedPl = loader.toPlaylist(this);
						saveStatus(PlaylistStatus.FRESH);
					}
				}
				else if (loader.hasFailed()) {
					saveStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe) {
				// FileNotFoundException extends IOException, so this catch must stay ahead of the
				// general one; in the other order it would be unreachable and fail to compile.
				saveStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				saveStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPl;
	}

	/**
	 * Saves through a new PlaylistLoader that wraps the playlist and replaces the loader field. A
	 * null playlist or a null or empty filename falls through to ERROR_SAVING, and an IOException
	 * also ends in ERROR_SAVING, each with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			saveStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					saveStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException ioe) {
					ioe.printStackTrace();
					saveStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
				// Returns after either outcome, so the fallback error below only covers rejected
				// arguments.
				return;
			}
		}
		saveStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the field first, then persists it. commit writes synchronously, so once this
	 * returns, readStatus called from another component sees the new value.
	 */
	private void saveStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status sent is whatever saveStatus stored last, so callers set the error status first;
	 * the filename and playlist id are attached only when they are known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(broadcast);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(broadcast);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is replaced before sending, so a receiver calling getCurrentPlaylist
			// gets this playlist; only its id travels in the broadcast.
			currentPlaylist = playlist;
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			sendBroadcast(broadcast);
		}
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// As with expansion, the playlist is shared through currentPlaylist and the broadcast
			// carries only the filename.
			currentPlaylist = playlist;
			broadcast.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(broadcast);
		}
	}

	/**
	 * The parameter shadows the status field; onHandleIntent passes the field, so the value sent
	 * is the same.
	 */
	private void broadcastPlaylistNotLoaded(PlaylistStatus status, String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		broadcast.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(broadcast);
	}
}
