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
 * a service on a separate handler thread. Allows saving the current {@link Playlist} to a local file
 * and restoring from it later.
 */
public class Audio282854_PlaylistManager extends IntentService {

	// Actions
	/** Action for loading a {@link Playlist} from a file. */
	static final String ACTION_LOAD = "com.weltavik.sdfasfawetqads.Audio282854.PlaylistManager.action.LOAD";
	/** Action for saving a {@link Playlist} to file. */
	static final String ACTION_SAVE = "com.weltavik.sdfasfawetqads.Audio282854.PlaylistManager.action.SAVE";
	/** Action for expanding a {@link Playlist}. */
	static final String ACTION_EXPAND = "com.weltavik.sdfasfawetqads.Audio282854.PlaylistManager.action.EXPAND";
	/** Action for cancelling the current loading or expanding of a {@link Playlist}. */
	static final String ACTION_CANCEL = "com.weltavik.sdfasfawetqads.Audio282854.PlaylistManager.action.CANCEL";

	// Broadcasts
	/** Action broadcasted after the currently loaded {@link Playlist} has been saved to a file. */
	static final String BROADCAST_PLAYLIST_SAVED = "com.weltavik.sdfasfawetqads.Audio282854.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/** Action broadcasted after a {@link Playlist} was loaded from a file. */
	static final String BROADCAST_PLAYLIST_LOADED = "com.weltavik.sdfasfawetqads.Audio282854.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/** Action broadcasted after a {@link Playlist} was expanded. */
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.weltavik.sdfasfawetqads.Audio282854.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/** Action broadcasted after a {@link Playlist} could not be loaded from a file. */
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.weltavik.sdfasfawetqads.Audio282854.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Broadcast on any failure or cancellation. It carries EXTRA_STATUS, and also the filename or
	 * playlist ID when known.
	 */
	static final String BROADCAST_ERROR = "com.weltavik.sdfasfawetqads.Audio282854.PlaylistManager.broadcast.ERROR";

	// Extras
	/** Name of the file to use to {@link #ACTION_LOAD} or {@link #ACTION_SAVE}. */
	static final String EXTRA_FILENAME = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME";
	/** Maximum number of milliseconds old to consider the playlist FRESH, otherwise this playlist's contents will not be used. */
	static final String EXTRA_MAX_AGE_MILLISECS = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/** ID of the {@link Playlist} that was expanded. */
	static final String EXTRA_PLAYLIST_ID = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.PLAYLIST_ID";
	/** Resource ID of the file name array to use when {@link #ACTION_EXPAND}. */
	static final String EXTRA_FILES_RES_ID = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/** Whether the {@link Playlist} should be saved after being expanded. */
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/** Current state, e.g. {@link PlaylistStatus#ERROR_LOADING}, of the status of this component. */
	static final String EXTRA_STATUS = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS";


	/**
	 * The status is stored in this preference file so that readStatus can see it from outside the
	 * running service instance.
	 */
	private static final String WHATS_PLAYING_PREF = "com.weltavik.sdfasfawetqads.Audio282854.PlaylistManager";
	/**
	 * The stored value is a PlaylistStatus constant name, written by setStatus.
	 */
	private static final String PREF_STORED_STATUS = "STATUS";

	/** The last loaded {@link Playlist}. */
	private static volatile Playlist currentPlaylist = null;
	/**
	 * This is static and shared within the process, with no synchronization. The service thread
	 * replaces it after a successful load or expand.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist list) {
		currentPlaylist = list;
	}


	/** Last known status of this service. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** Whether recent operation has been cancelled. */
	private volatile boolean cancelled;

	/** Currently attached {@link Playlist.PlaylistLoader}. */
	private volatile Playlist.PlaylistLoader loader;

	/** Currently attached {@link Playlist.PlaylistExpander}. */
	private volatile Playlist.PlaylistExpander expander;


	public Audio282854_PlaylistManager() {
		super("Audio282854_PlaylistManager");
	}

	/**
	 * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the
	 * stored name is no longer a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus stat = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(WHATS_PLAYING_PREF, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STORED_STATUS)) {
			stat = PlaylistStatus.valueOf( prefs.getString(PREF_STORED_STATUS, PlaylistStatus.UNKNOWN.name()) );
		}
		return stat;
	}

	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus stat = readStatus(context);
		return (stat == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus stat = readStatus(context);
		return (stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus stat = readStatus(context);
		return (stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Only a working or pending load is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
			}
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Handles the start of the service, considering the {@link #ACTION_LOAD}, {@link #ACTION_SAVE},
	 * {@link #ACTION_EXPAND}, or {@link #ACTION_CANCEL} actions.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		// A null intent does nothing.
		if (intent != null) {



			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default limit is 86400000 ms, which is 24 hours.
				final long ageLimit = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					final Playlist list = loadPlaylist(filename, ageLimit);

					// Cancellation by the service flag, the loader or the expander reports
					// CANCELLED_LOADING, even if a list was read.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()) ) {
						// Finished loading, not cancelled
						if (list != null) {
							if (list != null) {

								final Intent i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_LOADED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced only on an uncancelled, successful
								// load. The status stays FRESH, as set by loadPlaylist.
								currentPlaylist = list;
								i.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(i);
							}
						} else {
							final Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status left by loadPlaylist, for example STALE or
							// NOT_FOUND, so receivers can tell why nothing was loaded.
							i.putExtra(EXTRA_STATUS, status.name());
							i.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(i);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Must have a currently set playlist created already
				final Playlist original = currentPlaylist;
				if (original != null) {
					// Captured before expanding so that the error broadcasts below still carry the
					// original ID.
					final String utfPlaylistId = original.id;
					final int filenamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check; savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist playlist = null;
					// Once a cancel has arrived, this flag stays set for the life of this
					// instance, so every later expand is skipped.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
						return;
					} else {
						final Resources resources = getResources();
						if (resources != null) {
							// Kept in a field so that onStartCommand and onDestroy can cancel it
							// from another thread.
							expander = new Playlist.PlaylistExpander(original.id, original.name);

							if (expander != null) {
								// getStringArray throws Resources.NotFoundException for an invalid
								// ID, including the default 0, and nothing here catches it.
								final String[] filenames = resources.getStringArray(filenamesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								// Copy some playlist properties from the original so the expanded playlist is consistent with it
								expander.createdAt = original.createdAt;
								expander.category = original.category;

								playlist = expander.expand(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation can happen while expanding, so check for it before using the result
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, utfPlaylistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);

							if (playlist != null) {

								final Intent i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_EXPANDED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// EXPANDED is broadcast before any save, so receivers see it
								// before PLAYLIST_SAVED or the save error.
								currentPlaylist = playlist;
								i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								sendBroadcast(i);
							}
							if (save) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, utfPlaylistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If no playlist is loaded, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * This runs on the main thread while onHandleIntent runs on the worker thread, so a cancel can
	 * reach work already in progress. The CANCEL intent is still queued, and onHandleIntent
	 * ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stops the service even if other start requests are pending, so queued intents are
			// dropped.
			stopSelf();

		}
		return super.onStartCommand(intent, flags, startId);
	}

	/** Loads a playlist from the given file, if it is not older than the given age limit. */
	private Playlist loadPlaylist(final String filename, long maxAgeMillisecs) {
		Playlist list = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the file's age is measured from the start
				// of the load.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Check if loaded playlist is too old to be used, if time limit is set
					final long ms = now - loader.timestamp;

					// A limit of 0 or less turns the check off. A modification time in the future
					// counts as stale. Example: with a limit of 86400000 and a file 25 h old, ms
					// is 90000000, which exceeds the limit, so the status is STALE and null is
					// returned.
					if (maxAgeMillisecs > 0 && (ms < 0 || ms > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						list = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fe) {
				// FileNotFoundException must be caught before IOException, its superclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return list;
	}

	/** Saves a playlist to the given file. */
	private void savePlaylist(final Playlist list, final String filename) {
		if (list != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field. onDestroy does not cancel it while the status is SAVING.
			loader = new Playlist.PlaylistLoader(list);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				final Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(i);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Something went wrong, show error fail message
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/** Sets the given status to be the current status. */
	private void setStatus(PlaylistStatus stat) {
		// commit writes synchronously, so readStatus sees the new value as soon as this returns.
		status = stat;
		final SharedPreferences prefs = getSharedPreferences(WHATS_PLAYING_PREF, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(PREF_STORED_STATUS, status.name());
				edit.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS comes from the current status, so callers must call setStatus before this.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		// Something went wrong, show error message
		final Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) i.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(i);
	}

}
