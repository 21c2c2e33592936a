/*
 * Runs playlist work for the app in the background: it loads a playlist from a file, expands the
 * current playlist with tracks read from string-array resources, and saves it back to a file. As
 * an IntentService it handles queued intents one at a time on its worker thread. A CANCEL intent
 * is caught first in onStartCommand, which flags the loader and expander in use. The static
 * currentPlaylist is the shared result of a successful load or expansion and the input to
 * expansion and saving. Each step writes its status to shared preferences so the static status
 * queries can read it from any context, and each outcome is sent as a broadcast with the default
 * category.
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

/**
 * IntentService which loads, expands and saves playlists and reports
 * the results through broadcasts.
 */
public class Audio282736_PlaylistManager extends IntentService {

	/** Flag indicating the current work has been cancelled. */
	private volatile boolean cancelled;

	/**
	 * Shared by every instance of the service. A successful LOAD or EXPAND and setCurrentPlaylist
	 * write it, and EXPAND and SAVE read it. It is volatile so the worker thread and outside
	 * callers see the same reference.
	 */
	private static volatile Playlist currentPlaylist;
	
	/** The playlist expander. */
	private volatile Playlist.PlaylistExpander expander;
    
	/** The current status. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** The playlist storage handler. */
	private volatile Playlist.PlaylistLoader storage;
	
	/**
	 * The name passed to super names the IntentService worker thread. Android needs this public
	 * no-argument constructor to create the service.
	 */
	public Audio282736_PlaylistManager() {
		super("Audio282736_PlaylistManager");
	}

	/**
	 * Returns the current playlist.
	 * @return the current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Loads a playlist from a file.
	 * @param filename the file name.
	 * @param maxAge the maximum age of the file in milliseconds.
	 * @return the loaded playlist or null if it could not be loaded for any reason.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// The result is null unless the load neither fails nor is cancelled and the file is young
		// enough. Any failure leaves its cause in status instead.
		Playlist playlist = null;
	    // The loader is kept in a field so onStartCommand and onDestroy can cancel it while load
	    // runs.
	    storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			try {
				// The time is taken before loading, so time spent reading the file does not count
				// toward the file's age.
				long now = System.currentTimeMillis();
				storage.load(this, filename);
				// A loader that reports cancelled or failed without throwing sets no new status,
				// so the caller's LOADING stays and null is returned.
				if (!storage.isCancelled() && !storage.isFailed()) {
					long age = now - storage.timestamp;
					// A maxAge of zero or less turns the age check off. With the default 86400000
					// ms and a file saved two hours ago, age is 7200000, so it counts as FRESH. A
					// timestamp in the future gives a negative age and counts as STALE.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = storage.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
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
	 * Reads the last playlist status from the preferences.
	 * @param context the context.
	 * @return the playlist status.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This preferences name and the "STATUS" key must match those used in setStatus.
		SharedPreferences prefs = context.getSharedPreferences("com.weltavik.sdfasfawetqads.Audio282736.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			// valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
			// constant name.
			if (prefs.contains("STATUS")) status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Sets the internal current playlist.
	 * @param playlist the playlist that will be become the current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves a playlist to a file.
	 * @param playlist the playlist.
	 * @param file the name of the file where the playlist should be saved.
	 */
	private void savePlaylist(Playlist playlist, String file) {
		// Starts as true, so every path that does not finish a save reports ERROR_SAVING and an
		// error broadcast. That covers a null playlist, a null or empty file name, and an
		// IOException.
		boolean error = true;
		if (playlist != null && file != null && !"".equals(file)) {
			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistLoader(playlist);
		    if (storage != null) {
		    	try {
					storage.save(this, file);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction("com.weltavik.sdfasfawetqads.Audio282736.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", file);
					sendBroadcast(broadcast);
					error = false;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
		    }
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// The file name may be null here, and broadcastError then leaves out the FILENAME
			// extra.
			broadcastError(file, null);
		}
	}

	/**
	 * Sets the internal playlist status and saves it to the preferences.
	 * @param status the new status
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is updated first so that broadcastError, which reads it, reports the new
		// status.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.weltavik.sdfasfawetqads.Audio282736.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so readStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error.
	 * @param filename the filename.
	 * @param playlistId the playlist ID.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.weltavik.sdfasfawetqads.Audio282736.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so callers set the failing status before calling this.
		broadcast.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) broadcast.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) broadcast.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(broadcast);
	}

	/**
	 * Reads the persisted status rather than a field, so it works without a service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
    public void onCreate() {
		super.onCreate();
    }

	@Override
    public void onDestroy() {
		// A loader used for saving is left running. Only a pending or running load is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (storage != null) {
				if (storage.isPending() || storage.isRunning()) {
					storage.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) expander.cancel();
		}
    	super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			boolean savePlaylist = false;
			Playlist playlist = null;
			// LOAD reads the file name and an optional maximum age from extras.
			if ("com.weltavik.sdfasfawetqads.Audio282736.PlaylistManager.action.LOAD".equals(action)) {
				/** Should load from a file. */
				setStatus(PlaylistStatus.LOADING);
				final String file = intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME");
				// When the extra is missing, the maximum age defaults to 86400000 ms, which is 24
				// hours.
				long maxAge = intent.getLongExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (file == null || "".equals(file)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(file, null);
				} else {
					playlist = loadPlaylist(file, maxAge);
					// The flags are checked after loadPlaylist returns, so a CANCEL that arrived
					// while the file was read is reported as CANCELLED_LOADING.
					if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(file, null);
					} else {
						// The STATUS extra carries whatever loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING if the loader failed without throwing.
						if (playlist == null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.weltavik.sdfasfawetqads.Audio282736.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", file);
							sendBroadcast(broadcast);
						}
						if (playlist != null) {
							/* Playlist has been successfully loaded from a file. */
							Intent broadcast = new Intent();
							broadcast.setAction("com.weltavik.sdfasfawetqads.Audio282736.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before the broadcast, so receivers can fetch
							// it at once. Status stays FRESH.
							currentPlaylist = playlist;
							broadcast.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", file);
							sendBroadcast(broadcast);
						}
					}
				}
			} else if ("com.weltavik.sdfasfawetqads.Audio282736.PlaylistManager.action.EXPAND".equals(action)) {
				/** Should expand the current playlist with the tracks from the given resources. */
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy keeps the base stable even if setCurrentPlaylist is called during
				// the expansion.
				final Playlist basePlaylist = currentPlaylist;
				if (basePlaylist != null) {
					final String basePlaylistId = basePlaylist.id; 
					// The order is files, titles, descriptions, then track types, matching the
					// getStringArray calls below. A missing extra gives 0.
					final int[] fileReferences = { intent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILES_RES_ID", 0), intent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TITLES_RES_ID", 0), intent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0), intent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0) };
					final String file = intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME");
					// Only an empty name blocks the save flag. A null name lets it through, and
					// savePlaylist then reports ERROR_SAVING.
					if (!("".equals(file))) {
						savePlaylist = intent.getBooleanExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					// This checks for a cancel before any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else if (basePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander gets the base id and name, then the base author, url,
							// description and artwork.
							expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
							if (expander != null) {
								String[] fileNames = resources.getStringArray(fileReferences[0]);
								final String[] titles = resources.getStringArray(fileReferences[1]);
								final String[] descriptions = resources.getStringArray(fileReferences[2]);
								final String[] trackTypes = resources.getStringArray(fileReferences[3]);
								expander.author = basePlaylist.author;
								expander.url = basePlaylist.url;
								expander.description = basePlaylist.description;
								expander.artwork = basePlaylist.artwork;
								// withTracks returns the expander itself, so expand() runs on it.
								// The result may be null.
								playlist = expander.withTracks(fileNames, titles, descriptions, trackTypes).expand();
							}
						}
					}
					// A cancel during expand() takes priority over any playlist it returned.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (playlist != null) {
								/* Playlist has been successfully expanded. */
								Intent broadcast = new Intent();
								broadcast.setAction("com.weltavik.sdfasfawetqads.Audio282736.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the current one before the
								// broadcast.
								currentPlaylist = playlist;
								broadcast.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								sendBroadcast(broadcast);
							}
							if (savePlaylist) {
								// The save runs after the EXPANDED broadcast, and its own status
								// (SAVED or ERROR_SAVING) overwrites EXPANDED.
								savePlaylist(playlist, file);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, basePlaylistId);
						}
					}
				} else {
					// There is no current playlist to expand, so the error carries no id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.weltavik.sdfasfawetqads.Audio282736.PlaylistManager.action.SAVE".equals(action)) {
				/** Should save the current playlist to a file. */
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME"));
			} else if ("com.weltavik.sdfasfawetqads.Audio282736.PlaylistManager.action.CANCEL".equals(action)) {
				/** Cancellation is handled in onStartCommand. */
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so this can
			// reach a load or expansion already running on the worker.
			if ("com.weltavik.sdfasfawetqads.Audio282736.PlaylistManager.action.CANCEL".equals(action)) {
				/** Cancels any running load or expansion. */
				cancelled = true;
				if (storage != null) {
					storage.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// The service stops, and onDestroy cancels anything still pending.
				stopSelf();
			}
		}
    	// super queues the intent for onHandleIntent. A CANCEL intent does nothing once it gets
    	// there.
    	return super.onStartCommand(intent, flags, startId);
	}

}
