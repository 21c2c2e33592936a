/*
 * Runs as an IntentService that loads, expands and saves one shared playlist on its worker thread,
 * reporting each outcome by broadcast and by a status name kept in private SharedPreferences.
 * onHandleIntent dispatches on the action. LOAD reads a file into the static current playlist if
 * it is recent enough. EXPAND rebuilds the current playlist from four string-array resources and
 * may then save it. SAVE writes the current playlist to a file. The static playlist field passes
 * results between requests and to other classes, while onStartCommand sets the cancel flags that
 * the running work checks.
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

public class Audio282821_PlaylistManager extends IntentService {
	/**
	 * Clients must match these exact strings; the action and broadcast names share one prefix,
	 * while every extra key uses a different, shorter prefix.
	 */
	private static final String
		ACTION_CANCEL =
			"com.weltavik.sdfasfawetqads.Audio282821.PlaylistManager.action.CANCEL",
		ACTION_EXPAND =
			"com.weltavik.sdfasfawetqads.Audio282821.PlaylistManager.action.EXPAND",
		ACTION_LOAD =
			"com.weltavik.sdfasfawetqads.Audio282821.PlaylistManager.action.LOAD",
		ACTION_SAVE =
			"com.weltavik.sdfasfawetqads.Audio282821.PlaylistManager.action.SAVE",
		SHARED_PREFS_FILE_NAME =
			"com.weltavik.sdfasfawetqads.Audio282821.PlaylistManager",
		SHARED_PREFS_KEY_STATUS = "STATUS",
		BROADCAST_PLAYLIST_LOADED =
			"com.weltavik.sdfasfawetqads.Audio282821.PlaylistManager.broadcast.PLAYLIST_LOADED",
		BROADCAST_PLAYLIST_NOT_LOADED =
			"com.weltavik.sdfasfawetqads.Audio282821.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
		BROADCAST_PLAYLIST_EXPANDED =
			"com.weltavik.sdfasfawetqads.Audio282821.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
		BROADCAST_PLAYLIST_SAVED =
			"com.weltavik.sdfasfawetqads.Audio282821.PlaylistManager.broadcast.PLAYLIST_SAVED",
		BROADCAST_ERROR =
			"com.weltavik.sdfasfawetqads.Audio282821.PlaylistManager.broadcast.ERROR",
		EXTRA_DESCRIPTIONS_RES_ID =
			"com.weltavik.sdfasfawetqads.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		EXTRA_FILENAME =
			"com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME",
		EXTRA_FILES_RES_ID=
			"com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILES_RES_ID",
		EXTRA_MAX_AGE_MILLISECS =
			"com.weltavik.sdfasfawetqads.PlaylistManager.extra.MAX_AGE_MILLISECS",
		EXTRA_PLAYLIST_ID =
			"com.weltavik.sdfasfawetqads.PlaylistManager.extra.PLAYLIST_ID",
		EXTRA_SAVE_AFTER_EXPANDING =
			"com.weltavik.sdfasfawetqads.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
		EXTRA_STATUS =
			"com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS",
		EXTRA_TRACK_TYPES_RES_ID =
			"com.weltavik.sdfasfawetqads.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		EXTRA_TITLES_RES_ID =
			"com.weltavik.sdfasfawetqads.PlaylistManager.extra.TITLES_RES_ID"
	;
	/**
	 * Static so the playlist outlives each service instance, and volatile because the worker
	 * thread writes it while other threads read it through the static accessors.
	 */
	private static volatile Playlist _instance = null;
	// The playlist-file loading object
	private volatile Playlist.PlaylistLoader playlistFile;
	// The playlist-expansion object
	private volatile Playlist.PlaylistExpander playlistExpander;
	// Playlist status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// Cancel flag
	private volatile boolean cancelled;
	/**
	 * Returns null until a load or expansion succeeds or setCurrentPlaylist stores a value.
	 */
	static Playlist getCurrentPlaylist() {
		return _instance;
	}
	/**
	 * Loads a playlist
	 * @param filename The filename of the playlist
	 * @param maxAgeMilliseconds The maximum age in milliseconds to load. All
	 * playlists older than this will not be loaded.
	 * @return The loaded playlist, or null if there was an error or if the
	 * playlist did not exist
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		// Stays null on every path except a fresh, successfully read file, so callers treat null
		// as "not loaded".
		Playlist pl = null;
		this.playlistFile = new Playlist.PlaylistLoader();
		if(this.playlistFile != null) {
			try {
				// Check the age of the playlist file
				long currentTime = System.currentTimeMillis();
				long fileTimestamp;
				// Read the playlist file
				this.playlistFile.read(this, filename);
				// Skip the age check if reading was cancelled or failed
				if(!this.playlistFile.isCancelled() && !this.playlistFile.hasFailed()) {
					// Runs only after a read that was neither cancelled nor failed; a cancelled
					// read leaves the status at LOADING and returns null, and onHandleIntent then
					// spots the cancellation.
					fileTimestamp = this.playlistFile.timestamp;
					// Check the age of the file
					long fileAge = currentTime - fileTimestamp;
					// If the file is too old (and we're checking the age limit)
					if(maxAgeMilliseconds > 0 && (fileAge < 0 || fileAge > maxAgeMilliseconds)) {
						this.setStatus(PlaylistStatus.STALE);
					}
					else {
						pl = this.playlistFile.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
					}
				}
				else if(this.playlistFile.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException e) {
				// Playlist not found
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		// A null playlist or a null or empty filename skips the write, leaves saved false and
		// falls through to the error report below.
		if(playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			this.playlistFile = new Playlist.PlaylistLoader(playlist);
			if(this.playlistFile != null) {
				try {
					this.playlistFile.write(this, filename);
					// Reached only if write returns without throwing; either exception leaves
					// saved false.
					saved = true;
				}
				catch(FileNotFoundException e) {
					e.printStackTrace();
				}
				catch(IOException e) {
					e.printStackTrace();
				}
				if(saved) {
					this.setStatus(PlaylistStatus.SAVED);
					// Notify clients that the playlist has been saved
					Intent iSaved = new Intent();
					iSaved.setAction(Audio282821_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					iSaved.addCategory(Intent.CATEGORY_DEFAULT);
					iSaved.putExtra(Audio282821_PlaylistManager.EXTRA_FILENAME, filename);
					this.sendBroadcast(iSaved);
				}
			}
		}
		// The error broadcast reads the status field, so ERROR_SAVING has to be set before
		// broadcastError is called.
		if(!saved) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}
	/**
	 * Reads the status any component last persisted, so it works from any ContextWrapper in the
	 * app, not only from this service.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(SHARED_PREFS_FILE_NAME, Context.MODE_PRIVATE);
		if(sharedPrefs != null && sharedPrefs.contains(SHARED_PREFS_KEY_STATUS)) {
			// valueOf throws IllegalArgumentException for a string that is not a constant name;
			// setStatus always stores name(), so values it wrote parse back.
			status = PlaylistStatus.valueOf(sharedPrefs.getString(SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		Audio282821_PlaylistManager._instance = playlist;
	}
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		// Save the status in shared preferences for access from the client
		SharedPreferences sharedPrefs = getSharedPreferences(Audio282821_PlaylistManager.SHARED_PREFS_FILE_NAME, MODE_PRIVATE);
		if(sharedPrefs != null) {
			SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
			if(prefsEditor != null) {
				prefsEditor.putString(SHARED_PREFS_KEY_STATUS, newStatus.name());
				// commit writes synchronously, so a getStatus call made after this returns already
				// sees the new status.
				prefsEditor.commit();
			}
		}
	}
	/**
	 * The broadcast always carries the current status name; filename and id are added only when
	 * non-null, so receivers must allow either to be missing.
	 */
	private void broadcastError(String filename, String id) {
		// Notify clients that there was an error with the playlist
		Intent iErr = new Intent();
		iErr.setAction(Audio282821_PlaylistManager.BROADCAST_ERROR);
		iErr.addCategory(Intent.CATEGORY_DEFAULT);
		iErr.putExtra(Audio282821_PlaylistManager.EXTRA_STATUS, this.status.name());
		if(filename != null) {
			iErr.putExtra(Audio282821_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if(id != null) {
			iErr.putExtra(Audio282821_PlaylistManager.EXTRA_PLAYLIST_ID, id);
		}
		this.sendBroadcast(iErr);
	}
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = Audio282821_PlaylistManager.getStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = Audio282821_PlaylistManager.getStatus(contextWrapper);
		// EXPANDING counts as loading here and also as saving in isSaving, because an expansion
		// may finish with a save.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = Audio282821_PlaylistManager.getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	public Audio282821_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio282821_PlaylistManager");
	}
	@Override
	public void onCreate() {
		super.onCreate();
	}
	@Override
	public void onDestroy() {
		// If the file is currently loading try to cancel the load, unless the status is saving
		// If the status is currently "saving", do not interrupt
		if(this.status != PlaylistStatus.SAVING && this.playlistFile != null) {
			if(this.playlistFile.isReading() || this.playlistFile.isWriting()) {
				this.playlistFile.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
			}
		}
		if(this.playlistExpander != null) {
			if(this.playlistExpander.isPending() || this.playlistExpander.isRunning()) {
				this.playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if(Audio282821_PlaylistManager.ACTION_LOAD.equals(action)) {
				// Update status
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Audio282821_PlaylistManager.EXTRA_FILENAME);
				// With no extra, the age limit defaults to 86400000 ms, which is 24 hours.
				final long maxAge = intent.getLongExtra(Audio282821_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if(filename == null || "".equals(filename)) {
					// Update status
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
				else {
					Playlist pl = this.loadPlaylist(filename, maxAge);
					// The service flag catches a CANCEL that came in during the load; the loader
					// and expander flags catch cancellations made directly on those objects.
					if(this.cancelled ||
						// Check if the file loader was cancelled
						(this.playlistFile != null && this.playlistFile.isCancelled()) ||
						// Check if the playlist expander was cancelled
						(this.playlistExpander != null && this.playlistExpander.isCancelled())
					) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
					else if(pl != null) {
						if(pl != null) {
							// Notify clients that the playlist has been loaded
							Intent iLoaded = new Intent();
							iLoaded.setAction(Audio282821_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							iLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is set before the broadcast so receivers calling
							// getCurrentPlaylist get the new one.
							Audio282821_PlaylistManager._instance = pl;
							iLoaded.putExtra(Audio282821_PlaylistManager.EXTRA_FILENAME, filename);
							this.sendBroadcast(iLoaded);
						}
					}
					else {
						// The playlist was not loaded successfully
						// Notify clients that the playlist has not been loaded
						Intent iNotLoaded = new Intent();
						iNotLoaded.setAction(Audio282821_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						iNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why, for example STALE, NOT_FOUND or
						// ERROR_LOADING.
						iNotLoaded.putExtra(Audio282821_PlaylistManager.EXTRA_STATUS, this.status.name());
						iNotLoaded.putExtra(Audio282821_PlaylistManager.EXTRA_FILENAME, filename);
						this.sendBroadcast(iNotLoaded);
					}
				}
			}
			else if(Audio282821_PlaylistManager.ACTION_EXPAND.equals(action)) {
				// Update status
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist pl = Audio282821_PlaylistManager._instance, plExpanded = null;
				if(pl == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
				else {
					// The id is kept here so the later error broadcasts can name the playlist.
					String id = pl.id;
					final int
						resIdFiles = intent.getIntExtra(
							Audio282821_PlaylistManager.EXTRA_FILES_RES_ID, 0
						),
						resIdTitles = intent.getIntExtra(
							Audio282821_PlaylistManager.EXTRA_TITLES_RES_ID, 0
						),
						resIdDescriptions = intent.getIntExtra(
							Audio282821_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0
						),
						resIdTrackTypes = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0
						)
					;
					final String
						filename = intent.getStringExtra(
							Audio282821_PlaylistManager.EXTRA_FILENAME
						)
					;
					// "".equals(null) is false, so a null filename with the save flag set still
					// attempts a save, which savePlaylist then reports as ERROR_SAVING.
					boolean saveAfterExpanding =
								!"".equals(filename) &&
								intent.getBooleanExtra(
									Audio282821_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false
								)
					;
					if(this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, pl.id);
						return;
					}
					else if(pl != null) {
						Resources res = this.getResources();
						if(res != null) {
							this.playlistExpander = new Playlist.PlaylistExpander(pl.id, pl.name);
							if(this.playlistExpander != null) {
								// Carry the playlist's settings over to the expander
								this.playlistExpander.folder = pl.folder;
								this.playlistExpander.artwork = pl.artwork;
								// The arrays are passed in the order files, titles, descriptions,
								// track types, and the second expand call yields the new playlist.
								plExpanded =
									this.playlistExpander.expand(
										res.getStringArray(resIdFiles),
										res.getStringArray(resIdTitles),
										res.getStringArray(resIdDescriptions),
										res.getStringArray(resIdTrackTypes)
									).expand()
								;
							}
						}
					}
					// Cancellation is checked before the null result, so a cancelled expansion
					// reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
					if(this.playlistExpander != null && this.playlistExpander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, id);
					}
					else {
						if(plExpanded == null) {
							this.setStatus(PlaylistStatus.ERROR_EXPANDING);
							this.broadcastError(null, id);
						}
						else {
							this.setStatus(PlaylistStatus.EXPANDED);
							if(plExpanded != null) {
								// Notify clients that the playlist has been expanded
								Intent iExpanded = new Intent();
								iExpanded.setAction(
									Audio282821_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED
								);
								iExpanded.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the current one before the
								// broadcast, as in the load branch.
								Audio282821_PlaylistManager._instance = plExpanded;
								iExpanded.putExtra(
									Audio282821_PlaylistManager.EXTRA_PLAYLIST_ID,
									plExpanded.id
								);
								this.sendBroadcast(iExpanded);
							}
							// The save comes after the EXPANDED broadcast, so the status then
							// moves on to SAVING and then to SAVED or ERROR_SAVING.
							if(saveAfterExpanding) {
								this.savePlaylist(plExpanded, filename);
							}
						}
					}
				}
			}
			else if(Audio282821_PlaylistManager.ACTION_SAVE.equals(action)) {
				// Update status
				this.setStatus(PlaylistStatus.SAVING);
				final String filename =
					intent.getStringExtra(Audio282821_PlaylistManager.EXTRA_FILENAME)
				;
				// A null current playlist, such as one before any load, ends in ERROR_SAVING and
				// an error broadcast.
				this.savePlaylist(Audio282821_PlaylistManager._instance, filename);
			}
			else if(Audio282821_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
			
		}
	}
	/**
	 * Runs on the main thread for each start request, before the intent is queued, so a CANCEL can
	 * reach work that the worker thread is already doing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Perform cancel signal pre-processing
		if(intent != null && Audio282821_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			// Cancel any running load, save or expansion
			if(this.playlistFile != null) {
				this.playlistFile.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
			}
			if(this.playlistExpander != null) {
				this.playlistExpander.cancel();
			}
			// stopSelf leads to onDestroy, which cancels the loader and expander again if they are
			// still active.
			this.stopSelf();
		}
		// The superclass still queues the intent, so a CANCEL also reaches onHandleIntent, which
		// takes no action on it.
		return super.onStartCommand(intent, flags, startId);
	}
}
