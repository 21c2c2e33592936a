/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome by broadcast. Each step records a PlaylistStatus in a field and in private shared
 * preferences under "STATUS", so the static helpers can read progress from any Context. The
 * resulting playlist travels through the static currentPlaylist field, not the intent. LOAD reads
 * a stored file, EXPAND builds a playlist from string-array resources and may save it, and SAVE
 * writes currentPlaylist. CANCEL is handled in onStartCommand on the main thread.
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

@SuppressWarnings("WeakerAccess")
public class Audio282711_PlaylistManager extends IntentService
{
	/**
	 * Set only by a CANCEL intent and never reset here; once true, LOAD results of this instance
	 * are reported as cancelled and EXPAND returns early.
	 */
	private volatile boolean cancelled;
	/**
	 * These fields are volatile because the worker thread assigns them while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistLoader playlistStorage;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Holds the last loaded or expanded playlist; as a static it outlives this service instance
	 * while the process lives.
	 */
	private static volatile Playlist currentPlaylist = null;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when no status is stored; valueOf throws IllegalArgumentException if the
	 * stored string is not a constant name. Because the status is persisted, a status left from an
	 * earlier run is still reported.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPreferences = contextWrapper.
				getSharedPreferences("com.weltavik.sdfasfawetqads.Audio282711.PlaylistManager",
						Context.MODE_PRIVATE);

		if ((sharedPreferences != null) &&
				(sharedPreferences.contains("STATUS"))) {
			String mode = sharedPreferences.
					getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(mode);
		}

		return result;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);

		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);

		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	public Audio282711_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio282711_PlaylistManager");
	}

	/**
	 * Receivers tell failure kinds apart by the STATUS extra; the filename and playlist id extras
	 * are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent intent = new Intent();

		intent.setAction("com.weltavik.sdfasfawetqads.Audio282711.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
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
	 * Returns a playlist only when the file opens without error or cancellation and its age is
	 * within maxAge. Otherwise it returns null with STALE, CANCELLED_LOADING, ERROR_LOADING or
	 * NOT_FOUND set. The loader goes into the field so a cancel can reach it mid-read.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {

		Playlist result = null;
		long timestamp;

		playlistStorage = new Playlist.PlaylistLoader();

		if (playlistStorage != null) {

			try {

				timestamp = System.currentTimeMillis();
				playlistStorage.open(this, filename);

				if (!playlistStorage.isCancelled() && !playlistStorage.hasError()) {

					long age = timestamp - playlistStorage.timestamp;

					// With maxAge 86400000 (one day), a file stamped 25 hours ago has age 90000000
					// and is STALE; a future stamp gives a negative age and is stale too. A maxAge
					// of 0 or less turns the check off.
					if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = playlistStorage.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else {
					setStatus(playlistStorage.isCancelled() ? PlaylistStatus.CANCELLED_LOADING :
							PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {

		// A running load is cancelled, but not while the status is SAVING, so a write in progress
		// is left alone.
		if ((status != PlaylistStatus.SAVING) && (playlistStorage != null) &&
				(playlistStorage.isActive() || playlistStorage.isPending())) {
			playlistStorage.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
		}

		if ((playlistExpander != null) &&
				(playlistExpander.isActive() || playlistExpander.isWaiting())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			String action = intent.getAction();

			if ("com.weltavik.sdfasfawetqads.Audio282711.PlaylistManager.action.LOAD".equals(action)) {

				// LOADING is persisted before any work, so isLoadingOrExpanding reports true
				// during the read.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME");
				// Without the extra, the maximum age is 86400000 ms, i.e. 24 hours.
				final long maxAge = intent.getLongExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);

				if ((filename == null) || ("".equals(filename))) {

					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);
				} else {

					final Playlist playlist = loadPlaylist(filename, maxAge);

					// A playlist that was read is still discarded as cancelled if the CANCEL flag
					// is set or either helper reports cancellation.
					if ((!cancelled) && ((playlistStorage == null) ||
							!playlistStorage.isCancelled()) && ((playlistExpander == null) ||
							!playlistExpander.isCancelled())) {

						if (playlist != null) {

							if (playlist != null) {

								Intent broadcastIntent = new Intent();

								broadcastIntent.setAction("com.weltavik.sdfasfawetqads.Audio282711.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// The static field is set before the broadcast, so receivers that
								// call getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;

								broadcastIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", filename);

								sendBroadcast(broadcastIntent);
							}
						} else {

							Intent broadcastIntent = new Intent();

							broadcastIntent.setAction("com.weltavik.sdfasfawetqads.Audio282711.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// The status tells receivers the reason: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcastIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS", status.name());

							broadcastIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", filename);

							sendBroadcast(broadcastIntent);
						}
					} else {

						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(filename, null);
					}
				}
			} else if ("com.weltavik.sdfasfawetqads.Audio282711.PlaylistManager.action.EXPAND".equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works on currentPlaylist, so an earlier LOAD or EXPAND must have set
				// it; otherwise the result is ERROR_EXPANDING with no ids.
				final Playlist playlist = currentPlaylist;

				if (playlist != null) {

					final String playlistId = playlist.id;

					// All four array ids must be supplied: the 0 default is not a valid resource
					// id, and getStringArray throws Resources.NotFoundException for it.
					final int filesResId = intent.getIntExtra(
							"com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra(
							"com.weltavik.sdfasfawetqads.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(
							"com.weltavik.sdfasfawetqads.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra(
							"com.weltavik.sdfasfawetqads.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					final String filename = intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME");

					// A null filename passes this test, because "".equals(null) is false, and
					// savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename)) &&
							(intent.getBooleanExtra(
									"com.weltavik.sdfasfawetqads.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					Playlist playlist2 = null;

					// A cancel that arrived before expansion ends the request with
					// CANCELLED_EXPANDING without building anything.
					if (cancelled) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlistId);
						return;
					} else {

						if (playlist != null) {

							Resources resources = getResources();

							if (resources != null) {

								playlistExpander = new Playlist.PlaylistExpander(playlist.id,
										playlist.name);

								if (playlistExpander != null) {

									String[] files = resources.
											getStringArray(filesResId);
									String[] titles = resources.
											getStringArray(titlesResId);
									String[] descriptions = resources.
											getStringArray(descriptionsResId);
									String[] trackTypes = resources.
											getStringArray(trackTypesResId);

									// Name, source, description and artwork are copied from the
									// current playlist onto the expander before expanding.
									playlistExpander.name = playlist.name;
									playlistExpander.source = playlist.source;
									playlistExpander.description = playlist.description;
									playlistExpander.artwork = playlist.artwork;

									playlist2 = playlistExpander.
											expand(files, titles, descriptions, trackTypes).getPlaylist();
								}
							}
						}
					}

					// Cancellation during expansion wins over any result; otherwise a non-null
					// playlist becomes EXPANDED, and null becomes ERROR_EXPANDING.
					if ((playlistExpander != null) && (playlistExpander.isCancelled())) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlistId);
					} else if (playlist2 != null) {

						setStatus(PlaylistStatus.EXPANDED);

						if (playlist2 != null) {

							Intent broadcastIntent = new Intent();

							broadcastIntent.setAction("com.weltavik.sdfasfawetqads.Audio282711.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// As with loading, the static field is updated before the broadcast is
							// sent.
							currentPlaylist = playlist2;

							broadcastIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.PLAYLIST_ID",
									playlist2.id);

							sendBroadcast(broadcastIntent);
						}

						// Saving follows the EXPANDED broadcast, so receivers see that first and
						// then PLAYLIST_SAVED or an error.
						if (saveAfterExpanding) {
							savePlaylist(playlist2, filename);
						}
					} else {

						setStatus(PlaylistStatus.ERROR_EXPANDING);

						broadcastError(null, playlistId);
					}
				} else {

					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);
				}
			} else if ("com.weltavik.sdfasfawetqads.Audio282711.PlaylistManager.action.SAVE".equals(action)) {

				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME");

				// Writes whatever currentPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else "com.weltavik.sdfasfawetqads.Audio282711.PlaylistManager.action.CANCEL".equals(action);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Cancellation is handled here, before the intent is queued for the worker thread
		if ((intent != null) && ("com.weltavik.sdfasfawetqads.Audio282711.PlaylistManager.action.CANCEL".
				equals(intent.getAction()))) {

			// This runs on the main thread while the worker may be mid-request, so it sets the
			// flag and tells each active helper to cancel; the worker checks these after its
			// current step.
			cancelled = true;

			if (playlistStorage != null) {
				playlistStorage.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
			}

			if (playlistExpander != null) {
				playlistExpander.cancel();
			}

			// Stopping an IntentService quits its worker looper in onDestroy, so intents still
			// queued are not handled.
			stopSelf();
		}

		// CANCEL is still passed on to IntentService like any other intent; onHandleIntent does
		// nothing for that action.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it writes
	 * through a loader that wraps the playlist and broadcasts PLAYLIST_SAVED, or an error on
	 * IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if ((playlist == null) || (filename == null) || ("".equals(filename))) {

			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);
		} else {

			setStatus(PlaylistStatus.SAVING);

			// Kept in the field so onDestroy can see it; onDestroy skips cancelling it while the
			// status is SAVING.
			playlistStorage = new Playlist.PlaylistLoader(playlist);

			if (playlistStorage != null) {

				try {

					playlistStorage.write(this, filename);

					setStatus(PlaylistStatus.SAVED);

					Intent broadcastIntent = new Intent();

					broadcastIntent.setAction("com.weltavik.sdfasfawetqads.Audio282711.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					broadcastIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", filename);

					sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();

					setStatus(PlaylistStatus.ERROR_SAVING);

					broadcastError(filename, null);
				}
			}
		}
	}

	private void setStatus(PlaylistStatus status) {

		this.status = status;

		SharedPreferences sharedPreferences = getSharedPreferences(
				"com.weltavik.sdfasfawetqads.Audio282711.PlaylistManager", Context.MODE_PRIVATE);

		if (sharedPreferences != null) {

			SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();

			if (preferencesEditor != null) {

				preferencesEditor.putString("STATUS", status.name());
				// commit() writes synchronously, so a getStatus call made after this returns reads
				// the new value.
				preferencesEditor.commit();
			}
		}
	}
}
