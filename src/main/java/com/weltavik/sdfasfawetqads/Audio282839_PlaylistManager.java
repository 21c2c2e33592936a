/*
 * Loads, expands and saves playlists on the IntentService worker thread, and keeps the result in a
 * static currentPlaylist that other components can reach through getCurrentPlaylist and
 * setCurrentPlaylist. onHandleIntent picks the LOAD, EXPAND or SAVE path by action, and each path
 * records its progress through setStatus, which also writes the status to private shared
 * preferences so that the static readStatus, isLoading, isExpanding and isSaving can report it
 * from outside the service. Results go out as broadcasts: loaded, not loaded, expanded, saved, or
 * an ERROR broadcast with the status name. CANCEL is handled in onStartCommand: it sets the
 * cancelled flag and cancels any active loader or expander. EXPAND works on whatever playlist is
 * current, so a LOAD or setCurrentPlaylist must come first.
 */
package com.weltavik.sdfasfawetqads;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio282839_PlaylistManager extends IntentService {
	private static volatile Playlist currentPlaylist;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	public Audio282839_PlaylistManager() {
		super("Audio282839_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns a playlist only when the read succeeded, was not cancelled and is fresh enough;
	 * otherwise it returns null, with status set to STALE, NOT_FOUND or ERROR_LOADING, or left as
	 * the caller set it when the loader was cancelled or reported an error.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// The loader is kept in the field so that onStartCommand and onDestroy can cancel it while
		// load is running.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long startTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasError()) {
					// Age runs from the loader's timestamp to the start of this load, for example
					// timestamp 1000 and start 5000 give 4000 ms, which is fresh under a one-day
					// limit of 86,400,000 ms.
					long elapsedTime = startTime - loader.timestamp;
					// A maxAgeMillis of zero or less turns the age check off, and a negative age,
					// meaning a timestamp later than the start, counts as stale.
					if ((maxAgeMillis > 0) && ((elapsedTime < 0) || (elapsedTime > maxAgeMillis))  ) { // playlist stale
						setStatus(PlaylistStatus.STALE);
					} else { // playlist fresh or no maximum age given
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}		
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN until some status has been stored, and works from any context wrapper, not
	 * only from this service.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(
				"com.weltavik.sdfasfawetqads.Audio282839.PlaylistManager", MODE_PRIVATE);			
		if (sharedPrefs != null) {
			if (sharedPrefs.contains("STATUS")) {
				// valueOf needs an exact enum constant name, which is what setStatus writes with
				// name().
				status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Needs a non-null playlist and a non-empty filename; a missing input or an IOException ends
	 * in ERROR_SAVING and an ERROR broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {		
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field makes onDestroy see this saver, and the SAVING status set
			// just above stops onDestroy from cancelling it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intentFilesSaved = new Intent();
				intentFilesSaved.setAction("com.weltavik.sdfasfawetqads.Audio282839.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intentFilesSaved.addCategory(Intent.CATEGORY_DEFAULT);
				intentFilesSaved.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intentFilesSaved);

				// The early return keeps the error path below for failures only.
				return;
			} catch (IOException e) {
				// FileNotFoundException extends IOException
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The in-memory field feeds broadcasts and onDestroy. commit writes synchronously, so
	 * readStatus callers see the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sharedPrefs = getSharedPreferences(
				"com.weltavik.sdfasfawetqads.Audio282839.PlaylistManager", MODE_PRIVATE);			
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The extras carry the current status name; filename and playlist id are added only when they
	 * are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intentError = new Intent();
		intentError.setAction("com.weltavik.sdfasfawetqads.Audio282839.PlaylistManager.broadcast.ERROR");
		intentError.addCategory(Intent.CATEGORY_DEFAULT);
		intentError.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intentError.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intentError.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intentError);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING also counts as loading.
		return status == PlaylistStatus.LOADING  || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING also counts as saving, since an expand request can go on to save.
		return status == PlaylistStatus.SAVING  || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is left to finish, while any other pending or running loader is
		// marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null) { // allow save to complete
			if (loader.isPending() || loader.isRunning()) {
				loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent workIntent) {
		// Gets data from the incoming Intent
		if (workIntent != null) {
			String action = workIntent.getAction();
			if ("com.weltavik.sdfasfawetqads.Audio282839.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				String filename = workIntent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME");
				// The default maximum age is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
				long maxAgeMillis = workIntent.getLongExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);					
					broadcastError(filename, null);
				} else {
					
					playlist = loadPlaylist(filename, maxAgeMillis);

					// Cancellation wins over the load result, even when a playlist was read.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								setCurrentPlaylist(playlist);
								Intent intentSuccess = new Intent();
								intentSuccess.setAction("com.weltavik.sdfasfawetqads.Audio282839.PlaylistManager.broadcast.PLAYLIST_LOADED");
								intentSuccess.addCategory(Intent.CATEGORY_DEFAULT);
								intentSuccess.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(intentSuccess);
							}
						} else {
							Intent intentFailure = new Intent();
							intentFailure.setAction("com.weltavik.sdfasfawetqads.Audio282839.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							intentFailure.addCategory(Intent.CATEGORY_DEFAULT);
							intentFailure.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS", status.name());
							intentFailure.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(intentFailure);
						}
					}
				}
				
			} else if ("com.weltavik.sdfasfawetqads.Audio282839.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				Playlist playlist = null;
				// Expansion starts from currentPlaylist; without one, the request ends in
				// ERROR_EXPANDING with neither filename nor id.
				Playlist contractedPlaylist = currentPlaylist;
				if (contractedPlaylist != null) {
					playlistId = contractedPlaylist.id;
					
					// Resource id extras that are missing default to 0.
					int filesResId = workIntent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = workIntent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = workIntent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = workIntent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = workIntent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME");
					// Saving afterwards needs the flag, and an empty filename turns it off; a null
					// filename passes this check but is then rejected by savePlaylist.
					boolean saveAfterExpanding = !"".equals(filename) && workIntent.getBooleanExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// A cancel that came in before this request started stops it before any
					// resource is read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, contractedPlaylist.id);
						return;
					} else if (contractedPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(contractedPlaylist.id, contractedPlaylist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.folder = contractedPlaylist.folder;
								expander.category = contractedPlaylist.category;
								expander.sortOrder = contractedPlaylist.sortOrder;
								// The expander is seeded with the contracted playlist's id, name,
								// folder, category and sort order, then given the four string
								// arrays read from resources.
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// A cancel is checked before a missing result, so a cancelled expansion
					// reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
					if (expander != null && expander.isCancelled()) { // canceled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							// The expanded playlist replaces the contracted one before the
							// broadcast goes out, so receivers that call getCurrentPlaylist get
							// the expanded version.
							currentPlaylist = playlist;
							Intent intentSuccess = new Intent();
							intentSuccess.setAction("com.weltavik.sdfasfawetqads.Audio282839.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intentSuccess.addCategory(Intent.CATEGORY_DEFAULT);
							intentSuccess.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(intentSuccess);						
						}
						if (saveAfterExpanding) {
							// The save runs after the EXPANDED broadcast and moves the status on
							// to SAVING, then to SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.weltavik.sdfasfawetqads.Audio282839.PlaylistManager.action.SAVE".equals(action)) {
				// handled in savePlaylist
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; a null playlist or a missing filename ends
				// in ERROR_SAVING.
				savePlaylist(currentPlaylist, workIntent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME"));
			} else if ("com.weltavik.sdfasfawetqads.Audio282839.PlaylistManager.action.CANCEL".equals(action)) {
				// handled by onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// reaches work that is already running in onHandleIntent.
			if ("com.weltavik.sdfasfawetqads.Audio282839.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels again anything still
				// pending or running.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

}
