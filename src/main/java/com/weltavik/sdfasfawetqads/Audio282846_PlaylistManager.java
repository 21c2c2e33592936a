/*
 * Runs playlist jobs one at a time on the IntentService worker thread: LOAD reads a playlist file,
 * EXPAND rebuilds the current playlist from string-array resources, and SAVE writes it back to a
 * file. The static currentPlaylist links the jobs, so EXPAND and SAVE need a prior LOAD or a
 * setCurrentPlaylist call in the same process. Every step records a PlaylistStatus both in memory
 * and in SharedPreferences, and the static readStatus helpers let other components poll it.
 * Results go out as broadcasts. CANCEL is caught in onStartCommand on the main thread, which sets
 * flags that the worker checks after its current step.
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

public class Audio282846_PlaylistManager extends IntentService {

	/**
	 * Holds the loader of the latest load or save and is replaced on each of them; it is volatile
	 * because onDestroy and CANCEL read it from the main thread while the worker writes it.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only set to true and never reset, so once CANCEL arrives, later LOAD or EXPAND intents
	 * handled by the same instance also report cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * broadcastError and the not-loaded broadcast copy this value into their STATUS extra, so
	 * setStatus must run before they are called.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it is shared by every instance of this service in the process and survives
	 * between intents.
	 */
	private static volatile Playlist currentPlaylist;
	
	/**
	 * Current playlist. This static reference is lost if the process is killed,
	 * so send a LOAD action to (re)load it in such a case.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Loads a playlist.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Stays null unless the file is opened and is fresh enough, so every other outcome makes
		// the caller broadcast PLAYLIST_NOT_LOADED.
		Playlist playlist = null;

    	store = new Playlist.PlaylistLoader();
    	if (store != null) {
			try {
				// The time is taken before opening the file, so the file read does not count
				// towards the age.
				final long now = System.currentTimeMillis();

				store.open(this, filename);

				if (!store.isCancelled() && !store.isFinished()) {
					// With the default limit of 86400000 and a timestamp one hour old, age is
					// 3600000, which is within the limit, so the result is FRESH; a timestamp in
					// the future gives a negative age, which is STALE.
					final long ageMillis = now - store.timestamp;

					// maxAgeMillis <= 0 (never expire) -> don't check age; otherwise check validity interval
					if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
						playlist = store.build(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// This catch has to come before the IOException catch because
				// FileNotFoundException is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}

        return playlist;
	}

	/*
	 * SharedPreferences and files are accessible across different invocations of
	 * IntentServices, IntentReceivers (Context).
	 */
	
	/**
	 * Convenience function to read the current status from SharedPreferences.
	 * The status is updated by this service (see {@link #setStatus(PlaylistStatus)}).
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// This name must match the one used in setStatus, or readers will always see UNKNOWN.
		SharedPreferences prefs = context.getSharedPreferences("com.weltavik.sdfasfawetqads.Audio282846.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored text is not the name of a
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}
	
	/**
	 * Sets the current playlist used by the expand and save actions.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Saves a playlist to a file.
	 * If the playlist is null or filename is null or empty the playlist cannot be saved.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename or a null playlist skips to the end, which gives ERROR_SAVING
		// and an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			store = new Playlist.PlaylistLoader(playlist);
			if (store == null) {
				return;
			}
			try {
				store.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				final Intent intent = new Intent();
				intent.setAction("com.weltavik.sdfasfawetqads.Audio282846.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", filename);

				sendBroadcast(intent);

				// The early return on success keeps the error status and error broadcast below for
				// failed saves only.
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Stores the current status in memory and in SharedPreferences, so that other components
	 * can check whether a load, expand or save job is in progress.
	 */
	private void setStatus(PlaylistStatus _status) {
		status = _status;

		SharedPreferences prefs = getSharedPreferences("com.weltavik.sdfasfawetqads.Audio282846.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("STATUS", _status.name());
				// commit writes synchronously, so the new status is stored before any broadcast
				// that follows it.
				editor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction("com.weltavik.sdfasfawetqads.Audio282846.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// See com.weltavik.sdfasfawetqads.PlaylistStatus for all possible values of this extra.
		intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		sendBroadcast(intent);
	}
	
	/**
	 * Checks if the playlist is currently being expanded.
	 * @param context Activity calling method.
	 * @return true if the stored status is EXPANDING.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Audio282846_PlaylistManager() {
		super("Audio282846_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// During a save the loader is left untouched, so destroying the service does not mark a
		// save in progress as cancelled.
		if (status != PlaylistStatus.SAVING && store != null && (store.isRunning() || store.isPending()))
			store.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
		
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService queues intents and runs them here one after another, so the LOAD, EXPAND
		// and SAVE jobs never overlap.
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.weltavik.sdfasfawetqads.Audio282846.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME");
				// When the extra is absent, the maximum age is 86400000 ms, which is 24 hours; 0
				// or less turns off the age check.
				final long validityInterval = intent.getLongExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if (filename != null && !"".equals(filename)) {
					Playlist p = loadPlaylist(filename, validityInterval);

					// Cancellation is checked before the result, so a playlist loaded just before
					// CANCEL is dropped and not published.
					if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (p != null) {
						if (p != null) {
							Intent loadIntent = new Intent();
							loadIntent.setAction("com.weltavik.sdfasfawetqads.Audio282846.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadIntent.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = p;

							loadIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", filename);

							sendBroadcast(loadIntent);
						}
					} else {
						// Broadcast the failure.
						Intent loadIntent = new Intent();
						loadIntent.setAction("com.weltavik.sdfasfawetqads.Audio282846.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// See com.weltavik.sdfasfawetqads.PlaylistStatus for all possible values of this extra.
						loadIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS", status.name());
						loadIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", filename);

						sendBroadcast(loadIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.weltavik.sdfasfawetqads.Audio282846.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// This local copy keeps the whole expand working on one playlist even if another
				// thread replaces the static reference.
				final Playlist currentPl = currentPlaylist;
				if (currentPl != null) {
					final String playlistId = currentPl.id;

					Playlist p = null;

					// Each of the four array ids defaults to 0, so callers have to supply all of
					// them for getStringArray to find the arrays.
					final int filesResource = intent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResource = intent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResource = intent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResource = intent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					final String filename = intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME");
					// A null filename passes this test; if saving is requested, savePlaylist then
					// ends with ERROR_SAVING.
					final boolean save = !"".equals(filename) && intent.getBooleanExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPl.id);
						return;
					} else if (currentPl != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(currentPl.id, currentPl.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResource);
								String[] titles = resources.getStringArray(titlesResource);
								String[] descriptions = resources.getStringArray(descriptionsResource);
								String[] trackTypes = resources.getStringArray(trackTypesResource);

								// The new playlist keeps the source's updatedAt and version, not
								// fresh values.
								expander.updatedAt = currentPl.updatedAt;
								expander.version = currentPl.version;

								p = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (p != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (p != null) {
							final Intent expandIntent = new Intent();
							expandIntent.setAction("com.weltavik.sdfasfawetqads.Audio282846.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Replacing the shared playlist makes a later SAVE intent write the
							// expanded version.
							currentPlaylist = p;

							expandIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.PLAYLIST_ID", p.id);
							sendBroadcast(expandIntent);
						}

						// Saving comes after the EXPANDED broadcast, so the stored status moves on
						// to SAVING, then SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(p, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Reached when nothing has been loaded or set yet; the error broadcast then
					// carries no id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.weltavik.sdfasfawetqads.Audio282846.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// When no playlist is loaded, this is null and savePlaylist reports ERROR_SAVING.
				final Playlist p = getCurrentPlaylist();

				final String filename = intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME");

				savePlaylist(p, filename);
			} else if ("com.weltavik.sdfasfawetqads.Audio282846.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {			
		if (intent != null) {
			final String action = intent.getAction();
			
			// CANCEL is handled here because onHandleIntent would only reach it after the running
			// job ended.
			if ("com.weltavik.sdfasfawetqads.Audio282846.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;

				if (store != null)
					store.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
				if (expander != null)
					expander.cancel();

				// Stopping leads to onDestroy, which also cancels a running expander.
				stopSelf();	// stop the IntentService
			}
		}
		
		// The CANCEL intent is still passed on and queued, and onHandleIntent ignores it when its
		// turn comes.
		return super.onStartCommand(intent, flags, startId);
	}
}
