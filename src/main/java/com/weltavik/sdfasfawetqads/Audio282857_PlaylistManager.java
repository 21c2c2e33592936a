/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picking the operation from the intent action and reading the file name, maximum age and
 * string-array resource ids from extras. Each step records a PlaylistStatus both in a field and in
 * a private SharedPreferences file, so other components can poll it through the static helpers
 * without binding. A successful load or expand replaces the static current playlist, which later
 * EXPAND and SAVE requests read, so those need an earlier LOAD or setCurrentPlaylist call. Results
 * go out as broadcasts, and a CANCEL action sets flags on the active loader or expander from
 * onStartCommand, outside the worker queue.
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
 * This class is responsible for managing playlist operations (load, expand and save) on a
 * single current playlist, and keeps track of the status of such operations, so that any
 * component that needs to know about them can use the other static methods of this class.
 * <p>
 * This class extends {@link android.app.IntentService}. Intent parameters must be used to set the
 * operation to perform and, in some cases, provide required parameters.
 * <p>
 * A small caveat: given that IntentService's ServiceHandler does not cancel received
 * messages (on calls to stopService or stopSelf), playlist operations are cancelled via
 * the CANCEL action, which is handled in onStartCommand.
 */
public class Audio282857_PlaylistManager extends IntentService {
	/**
	 * Name of the SharedPreferences file used by this class to preserve its status
	 * between calls from external components, and the key under which the status is stored.
	 */
	private static final String PLAYLIST_MANAGER_SHARED_PREFERENCES_FILE = "com.weltavik.sdfasfawetqads.Audio282857" +
					".PlaylistManager",
			PLAYLIST_MANAGER_SHARED_PREFERENCES_STATUS = "STATUS";
	/**
	 * An instance of {@link Playlist.PlaylistLoader} used for loading and saving playlists.
	 * Its {@link Playlist.PlaylistLoader.CancelMode} is set in case of cancellation.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * An instance of {@link Playlist.PlaylistExpander} used for expanding playlists.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set once a CANCEL action has been received.
	 */
	private volatile boolean cancelled;
	/**
	 * The {@link PlaylistStatus} enum constant indicating the status of the current
	 * playlist-related operation.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Shared by every instance and read by the static accessors; replaced only after a successful
	 * load or expand, and read by EXPAND and SAVE.
	 */
	private static volatile Playlist currentPlaylist;

	/**
	 * The name passed to the superclass names the IntentService worker thread.
	 */
	public Audio282857_PlaylistManager() {
		super("Audio282857_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Opens the file, then reads the body only when the loader's timestamp is recent enough;
	 * returns null in every other case and leaves the reason in the status. A maxAgeInMillisecs of
	 * zero or less turns the age check off. Example: with the one-day default of 86400000 and a
	 * file stamped 90000000 ms earlier, diff exceeds the limit, so the status becomes STALE and
	 * nothing is read. A timestamp in the future (diff below zero) also counts as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) try {
			// Taken before open, so the time spent opening does not count toward the file's age.
			long millisecs = System.currentTimeMillis();
			loader.open(this, filename);
			if (! loader.isCancelled() && ! loader.isFailed()) {
				long diff = millisecs - loader.timestamp;
				if (maxAgeInMillisecs > 0 && (diff < 0 || diff > maxAgeInMillisecs))
					setStatus(PlaylistStatus.STALE);
				else {
					playlist = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
				}
			} else if (! loader.isCancelled()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Reads the status last committed by setStatus from the private preferences file, so it works
	 * from any component's context. Returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = ctx.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFERENCES_FILE,
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PLAYLIST_MANAGER_SHARED_PREFERENCES_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_MANAGER_SHARED_PREFERENCES_STATUS,
					PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING is reported by both isLoading and isSaving, so callers treat an expand as busy for
	 * either purpose.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Writes the playlist through a new loader, then announces PLAYLIST_SAVED with the file name.
	 * A null playlist, a null or empty file name, or an IOException all fall through to
	 * ERROR_SAVING and an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// broadcasts playlist saved

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(
						"com.weltavik.sdfasfawetqads.Audio282857" +
								".PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.weltavik.sdfasfawetqads" +
						".PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);
				return; // success, return statement bypasses error reporting code
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the field and commits synchronously, so a getStatus call from another component made
	 * right afterwards sees the new value. Callers run on the worker thread, so the blocking write
	 * does not hold up the main thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFERENCES_FILE,
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MANAGER_SHARED_PREFERENCES_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Each branch sets a busy status first, so pollers see LOADING, EXPANDING or SAVING before any
	 * work starts. CANCEL also arrives here after onStartCommand has already acted on it, and
	 * nothing more is done.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String ACTION_LOAD = "com.weltavik.sdfasfawetqads.Audio282857" +
						".PlaylistManager.action.LOAD",
					ACTION_EXPAND = "com.weltavik.sdfasfawetqads.Audio282857" +
							".PlaylistManager.action.EXPAND",
					ACTION_SAVE = "com.weltavik.sdfasfawetqads.Audio282857" +
							".PlaylistManager.action.SAVE",
					ACTION_CANCEL = "com.weltavik.sdfasfawetqads.Audio282857" +
							".PlaylistManager.action.CANCEL";
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(
						"com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME");
				// default max age == 1 day
				long maxAge = intent.getLongExtra(
						"com.weltavik.sdfasfawetqads.PlaylistManager.extra" +
								".MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && ! "".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Checked before the result, so a cancelled request reports CANCELLED_LOADING
					// even when loadPlaylist returned a playlist.
					if (cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							// broadcasts playlist loaded

							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
									"com.weltavik.sdfasfawetqads.Audio282857" +
											".PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast is sent, so receivers calling
							// getCurrentPlaylist see the new playlist; a failed or stale load
							// keeps the previous one.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.weltavik.sdfasfawetqads" +
											".PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
							// broadcasts playlist not loaded

							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
									"com.weltavik.sdfasfawetqads.Audio282857" +
											".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status extra carries the reason loadPlaylist recorded, such as
							// STALE or NOT_FOUND.
							broadcastIntent.putExtra("com.weltavik.sdfasfawetqads" +
											".PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.weltavik.sdfasfawetqads" +
											".PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist;
				Playlist expanded = null;

				// Expansion starts from the current playlist; without one the request ends in
				// ERROR_EXPANDING with no file name or id in the error broadcast.
				playlist = currentPlaylist;

				String id = null;
				if (playlist != null) {
					id = playlist.id;

					// The four ids name string-array resources whose entries the expander
					// combines; each defaults to 0 when its extra is absent.
					int filesResId =
							intent.getIntExtra("com.weltavik.sdfasfawetqads" +
									".PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId =
							intent.getIntExtra("com.weltavik.sdfasfawetqads" +
									".PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId =
							intent.getIntExtra("com.weltavik.sdfasfawetqads" +
									".PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId =
							intent.getIntExtra("com.weltavik.sdfasfawetqads" +
									".PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename =
							intent.getStringExtra("com.weltavik.sdfasfawetqads" +
									".PlaylistManager.extra.FILENAME");
					// Saving afterwards needs both the flag and a file name other than the empty
					// string; savePlaylist rejects a null name itself.
					boolean saveAfterExpanding = (! "".equals(filename)) &&
							intent.getBooleanExtra("com.weltavik.sdfasfawetqads" +
									".PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// A CANCEL received before this point ends the request before any resources
					// are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist
									.name);
							if (expander != null) {

								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] types = res.getStringArray(trackTypesResId);
								// Copied from the source so the expanded playlist keeps its update
								// time, url, author and version.
								expander.updatedAt = playlist.updatedAt;
								expander.url = playlist.url;
								expander.author = playlist.author;
								expander.version = playlist.version;

								expanded = expander.expand(files, titles, descriptions, types)
										.build();
							}
						}
					}

					// A cancel through expander.cancel() takes precedence over a built result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null) {
							// broadcasts playlist expanded

							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
									"com.weltavik.sdfasfawetqads.Audio282857" +
											".PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Becomes current before the broadcast, as with a load.
							currentPlaylist = expanded;
							broadcastIntent.putExtra("com.weltavik.sdfasfawetqads" +
									".PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							sendBroadcast(broadcastIntent);
						}

						// Runs after the EXPANDED broadcast and moves the status on to SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding) savePlaylist(expanded, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					// there is no current playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// A null current playlist or a missing file name ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(
						"com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Sends one ERROR broadcast with the current status as its reason; the file name and playlist
	 * id extras are added only when not null, so receivers must handle either one being absent.
	 */
	private void broadcastError(String filename, String id) {
		Intent iError = new Intent();
		iError.setAction("com.weltavik.sdfasfawetqads.Audio282857" +
				".PlaylistManager.broadcast.ERROR");
		iError.addCategory(Intent.CATEGORY_DEFAULT);
		iError.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager" +
				".extra.STATUS", status.name());
		if (filename != null)
			iError.putExtra("com.weltavik.sdfasfawetqads" +
					".PlaylistManager.extra.FILENAME", filename);
		if (id != null)
			iError.putExtra("com.weltavik.sdfasfawetqads" +
					".PlaylistManager.extra.PLAYLIST_ID", id);
		sendBroadcast(iError);
	}

	/**
	 * Runs as each intent arrives, before it is queued, which lets CANCEL reach the work in
	 * progress: it raises the shared flag, marks the loader cancelled and cancels the expander.
	 * The intent is still passed to the superclass, so it is queued too and later does nothing in
	 * onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (("com.weltavik.sdfasfawetqads.Audio282857" +
					".PlaylistManager.action.CANCEL").equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
				}
				if (expander != null) expander.cancel();
				// Stopping the service leads to onDestroy, which cancels any loader or expander
				// still active.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A loader still reading or writing is cancelled unless the status is SAVING, so a save in
	 * progress is left to finish. An expander still expanding or building is cancelled whatever
	 * the status.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isReading() || loader.isWriting()))
				loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
		}
		if (expander != null && (expander.isExpanding() || expander.isBuilding())) expander.cancel();
		super.onDestroy();
	}
}
