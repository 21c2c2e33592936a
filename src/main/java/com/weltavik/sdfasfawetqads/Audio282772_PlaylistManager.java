package com.weltavik.sdfasfawetqads;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio282772_PlaylistManager extends IntentService {
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, so it is volatile. It
	 * mirrors the value that setStatus persists.
	 */
	private volatile PlaylistStatus status;
	
	/**
	 * Static, so the playlist outlives this service instance. It is replaced only after a
	 * successful load or expansion, and SAVE reads it.
	 */
	private static volatile Playlist currentPlaylist;
	/**
	 * Replaced on each load or save. onStartCommand and onDestroy reach it from the main thread to
	 * cancel it.
	 */
	private volatile Playlist.PlaylistLoader fileStore;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent and never cleared. Every later LOAD or EXPAND in this instance is
	 * then reported as cancelled.
	 */
	private volatile boolean cancelled;
	
    public Audio282772_PlaylistManager() {
		super("Audio282772_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
    
    
    /**
	 * Returns handle to currently loaded playlist.
	 * 
	 * @return Handle to currently loaded playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
    
	/**
	 * Loads the playlist from the specified file.
	 * 
	 * @param filename Name of file containing the playlist.
	 * @param maxAgeMillisecs Maximum permissible age of file in milliseconds.
	 * @return Playlist loaded from the specified file, if successful. Otherwise, null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Returns null when the file is stale, missing or unreadable, or when the read was
		// cancelled or failed. A cancelled or failed read sets no status, so the caller's LOADING
		// remains.
		Playlist playlist = null;
		fileStore = new Playlist.PlaylistLoader();
		if (fileStore != null) {
			try {
				// Taken before the read, so age is measured from when loading began.
				long loadTime = System.currentTimeMillis();
				fileStore.read(this, filename);
				if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
					long creationTime = fileStore.timestamp;
					// Example: with maxAge 86400000 (24 hours) and a file created 25 hours before
					// loadTime, age is 90000000, which is over the limit, so the file is STALE.
					long age = loadTime - creationTime;
					
					// A maximum age of 0 or less indicates no expiry. Otherwise, if age is less than zero, then it is expired,
					// as this indicates that the creation time is in the future. Finally, if age is greater than
					// max allowed, then it is considered to have expired. If OK, then load playlist.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = fileStore.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
    
    
    /**
	 * Reads the status of the manager from shared preferences.
	 * 
	 * @param contextWrapper Application context.
	 * @return One of the defined statuses if previously set, else unknown.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This preferences name and the "STATUS" key must match those used in setStatus.
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.weltavik.sdfasfawetqads.Audio282772.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// The stored string must be a PlaylistStatus name. valueOf throws for any other text.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		} 
		
		return status;
	}
	
	
    /**
	 * Sets the specified playlist to be the one that is currently loaded.
	 * 
	 * @param playlist Playlist to be set as current.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
    
	
	/**
	 * Saves the specified playlist.
	 * 
	 * @param playlist Playlist to save if not null.
	 * @param filename Name of file where playlist is to be saved.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			fileStore = new Playlist.PlaylistLoader(playlist);
			if (fileStore != null) {
				try {
					fileStore.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					// Broadcast that the playlist has been saved.
					Intent intentBroadcast = new Intent();
					intentBroadcast.setAction("com.weltavik.sdfasfawetqads.Audio282772.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					intentBroadcast.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intentBroadcast);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	
    /**
	 * Writes the status of the manager to shared preferences.
	 * 
	 * @param status Status to be set
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.weltavik.sdfasfawetqads.Audio282772.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit() writes synchronously, so a readStatus call from another component right
				// after this sees the new value.
				editor.commit();
			}
		}
	}
	
	
    /**
	 * Broadcasts the detection of an error, along with the current status, and either the
	 * current filename or IDs the playlist being expanded.
	 * 
	 * @param filename Name of file for which error occurred.
	 * @param idSrcPlaylist ID of source playlist involved in error.
	 */
	private void broadcastError(String filename, String idSrcPlaylist) {
		Intent intentBroadcast = new Intent();
		intentBroadcast.setAction("com.weltavik.sdfasfawetqads.Audio282772.PlaylistManager.broadcast.ERROR");
		intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the current status field, so callers set the error status before calling this.
		intentBroadcast.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intentBroadcast.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", filename);
		}
		if (idSrcPlaylist != null) {
			intentBroadcast.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.PLAYLIST_ID", idSrcPlaylist);
		}
		sendBroadcast(intentBroadcast);
	}
	
	
    /**
	 * Determines if a playlist is currently being expanded.
	 * @param contextWrapper Context used to read the saved status.
	 * 
	 * @return true if currently expanding.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// Reads the persisted status rather than the field, so it works without a service
		// instance. It reports the last status written.
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Determines if a playlist is currently being expanded or loaded.
	 * @param contextWrapper Context used to read the saved status.
	 * 
	 * @return true if currently expanding or loading.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus savedStatus = readStatus(contextWrapper);
		return (savedStatus == PlaylistStatus.LOADING || savedStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Determines if a playlist is currently being expanded or saved.
	 * @param contextWrapper Context used to read the saved status.
	 * 
	 * @return true if currently expanding or saving.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus savedStatus = readStatus(contextWrapper);
		return (savedStatus == PlaylistStatus.SAVING || savedStatus == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	
	@Override
	public void onDestroy() {
		// Cancel any operation still in progress, unless saving.
		if (status != PlaylistStatus.SAVING && fileStore != null && (fileStore.isReading() || fileStore.isWriting())) { 
			fileStore.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isExpanding())) { 
			expander.cancel(); 
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.weltavik.sdfasfawetqads.Audio282772.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME");
				// With no extra given, files older than 24 hours (86400000 ms) count as stale.
				final long maxAge = intent.getLongExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				Playlist playlist = null;
				if (filename == null || "".equals(filename)) {
					// Invalid filename. Report error.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAge);
					// Checks every cancellation source, because CANCEL may arrive on the main
					// thread while loadPlaylist runs.
					if (!cancelled && (fileStore == null || !fileStore.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								// Broadcast that the playlist has been loaded.
								Intent intentBroadcast = new Intent();
								intentBroadcast.setAction("com.weltavik.sdfasfawetqads.Audio282772.PlaylistManager.broadcast.PLAYLIST_LOADED");
								intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
								
								// Set as current playlist.
								setCurrentPlaylist(playlist);
								intentBroadcast.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(intentBroadcast);
							}
						} else {
							// Broadcast that the playlist was not loaded.
							Intent intentBroadcast = new Intent();
							intentBroadcast.setAction("com.weltavik.sdfasfawetqads.Audio282772.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries STALE, NOT_FOUND or ERROR_LOADING. It carries LOADING if the
							// read failed without an exception.
							intentBroadcast.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS", status.name());
							intentBroadcast.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(intentBroadcast);
						}
					} else {
						// Cancelled.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if ("com.weltavik.sdfasfawetqads.Audio282772.PlaylistManager.action.EXPAND".equals(action)) {
				// First update the status.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist srcPlaylist = currentPlaylist;
				if (srcPlaylist != null) {
					// Retrieve the source playlist details.
					final String idSrcPlaylist = srcPlaylist.id;
					
					// Initialise dependent variables
					final int filesResID = intent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResID = intent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descrptnsResID = intent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypeResID = intent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = intent.getBooleanExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// Only an empty name is cleared here. A null filename reaches savePlaylist,
					// which reports ERROR_SAVING.
					if ("".equals(filename)) {
						// Filename not specified. Do not save.
						saveAfterExpanding = false;
					}
					
					// Carry out the expansion.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, srcPlaylist.id);
						return;
					} else if (srcPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.name);
							if (expander != null) {
								String sourceLists[] = resources.getStringArray(filesResID);
								String titles[] = resources.getStringArray(titlesResID);
								String descriptions[] = resources.getStringArray(descrptnsResID);
								String trackTypes[] = resources.getStringArray(trackTypeResID);
								// Metadata of the source playlist is carried over to the expanded
								// one.
								expander.description = srcPlaylist.description;
								expander.author = srcPlaylist.author;
								expander.url = srcPlaylist.url;
								expander.artwork = srcPlaylist.artwork;
								playlist = expander.expand(sourceLists, titles, descriptions, trackTypes).getPlaylist();
							}
						}
					}
					
					if (expander != null && expander.isCancelled()) {
						// Cancelled. Report error.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, idSrcPlaylist);
					} else if (playlist == null) {
						// Expansion failed. Report error.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, idSrcPlaylist);
					} else {
						// Expanded successfully.
						setStatus(PlaylistStatus.EXPANDED);
						

						if (playlist != null) {
							// Broadcast that the playlist has been expanded.
							Intent intentBroadcast = new Intent();
							intentBroadcast.setAction("com.weltavik.sdfasfawetqads.Audio282772.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Set as current playlist and include its ID in intent.
							setCurrentPlaylist(playlist);
							// Receivers get the expanded playlist's ID, not the source ID.
							intentBroadcast.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(intentBroadcast);
						} 
						
						// Save AFTER reporting status if asked to.
						if (saveAfterExpanding) {
							// Runs after EXPANDED has been broadcast, so receivers see the
							// expansion before SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.weltavik.sdfasfawetqads.Audio282772.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME");
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ("com.weltavik.sdfasfawetqads.Audio282772.PlaylistManager.action.CANCEL".equals(action)) {
				// Handled in onStartCommand.
			}
		}
	}

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread as soon as the intent is delivered. This lets
			// CANCEL reach work running in onHandleIntent, which a queued intent would only reach
			// after that work finished.
			if ("com.weltavik.sdfasfawetqads.Audio282772.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancel any operation in progress.
				cancelled = true;
				if (fileStore != null) {
					fileStore.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued. onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
