/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one queued
 * request at a time, and reports each outcome with a broadcast. The latest playlist sits in a
 * static field that other components read and replace, while the status is kept both in a field
 * and in private shared preferences so the static helpers can query it without an instance. Load
 * reads a file through a PlaylistLoader and rejects it when too old; expand builds a new playlist
 * from the current one plus four string-array resources and may then save it. A cancel request is
 * handled in onStartCommand on the main thread, which sets flags and cancel modes that the worker
 * checks after each step.
 */
package com.weltavik.sdfasfawetqads;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio282827_PlaylistManager extends IntentService {

	/**
	 * Prefix of every action and broadcast name, and also the name of the shared-preferences file
	 * that holds the status.
	 */
	private static final String CLASS_NAME = "com.weltavik.sdfasfawetqads.Audio282827.PlaylistManager";

	private static final String ACTION_LOAD_PLAYLIST = CLASS_NAME + ".action.LOAD",
			ACTION_EXPAND_PLAYLIST = CLASS_NAME + ".action.EXPAND",
			ACTION_SAVE_PLAYLIST = CLASS_NAME + ".action.SAVE",
			ACTION_CANCEL = CLASS_NAME + ".action.CANCEL";

	private static final String PLAYLIST_LOADED = CLASS_NAME + ".broadcast.PLAYLIST_LOADED",
			PLAYLIST_EXPANDED = CLASS_NAME + ".broadcast.PLAYLIST_EXPANDED",
			PLAYLIST_SAVED = CLASS_NAME + ".broadcast.PLAYLIST_SAVED",
			ERROR = CLASS_NAME + ".broadcast.ERROR",
			PLAYLIST_NOT_LOADED = CLASS_NAME + ".broadcast.PLAYLIST_NOT_LOADED";

	private static final String EXTRA_FILE_NAME = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME",
			EXTRA_FILES_RES_ID = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILES_RES_ID",
			EXTRA_TITLES_RES_ID = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.TITLES_RES_ID",
			EXTRA_DESCRIPTIONS_RES_ID = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			EXTRA_TRACK_TYPES_RES_ID = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			EXTRA_MAX_AGE_MILLISECS = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.MAX_AGE_MILLISECS",
			EXTRA_PLAYLIST_ID = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.PLAYLIST_ID",
			EXTRA_SAVE_AFTER_EXPANDING = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			EXTRA_STATUS = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS";

	private static final String PREF_STATUS = "STATUS";

	/**
	 * Static so it outlives each service instance; the worker writes it and other components read
	 * it, hence volatile.
	 */
	private static volatile Playlist currentPlaylist;
	/**
	 * The loader of the current load or save; onDestroy and onStartCommand reach it from the main
	 * thread to cancel it.
	 */
	private volatile Playlist.PlaylistLoader fileLoader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory status that broadcastError and the not-loaded broadcast read, so setStatus must
	 * run before either is sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only when the loader reports the file neither missing nor failed and
	 * young enough; otherwise null, with status STALE, NOT_FOUND, ERROR_LOADING or left unchanged.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist loadedPlaylist = null;
		fileLoader = new Playlist.PlaylistLoader();
		if (fileLoader == null) {
			return null;
		}
		try {
			// Read before prepare, so the age is measured from the moment the load began.
			final long now = System.currentTimeMillis();
			fileLoader.prepare(this, fileName);
			// A cancelled or failed loader returns null without touching the status, so the caller's
			// LOADING stays in place.
			if (!fileLoader.isMissing() && !fileLoader.isFailed()) {
				final long fileAge = now - fileLoader.timestamp;
				// With the default one-day limit of 86,400,000 ms, a file written 90,000,000 ms
				// earlier is STALE; a timestamp in the future gives a negative age and is STALE
				// too. A limit of zero or less skips the check.
				if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					loadedPlaylist = fileLoader.read(this);
					setStatus(PlaylistStatus.FRESH);
				}
			}
		} catch (FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return loadedPlaylist;
	}

	/**
	 * Returns UNKNOWN when nothing is stored yet; the stored text must be a constant name, as
	 * setStatus writes, or valueOf throws.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(CLASS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or null or empty name fails at once with ERROR_SAVING and an error
	 * broadcast, without any write.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		Playlist.PlaylistLoader saver;
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		saver = new Playlist.PlaylistLoader(playlist);
		// Stored so onDestroy can see the saver; while status is SAVING it is not cancelled there.
		fileLoader = saver;
		try {
			saver.write(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcast = new Intent();
			broadcast.setAction(PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILE_NAME, fileName);
			sendBroadcast(broadcast);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	// The status is also persisted so that other components can query it.
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs;
		if ((prefs = getSharedPreferences(CLASS_NAME, Context.MODE_PRIVATE)) != null) {
			SharedPreferences.Editor editor;
			if ((editor = prefs.edit()) != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				// commit writes synchronously on the worker thread, so a later getStatus sees the
				// new value.
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name; file name and playlist id are added only when not null, so
	 * load errors carry the file and expand errors the id.
	 */
	private void broadcastError(String fileName, String playlistID) {
		Intent error = new Intent();
		error.setAction(ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			error.putExtra(EXTRA_FILE_NAME, fileName);
		}
		if (playlistID != null) {
			error.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		sendBroadcast(error);
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, as an expand may end with a
	 * save.
	 */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Audio282827_PlaylistManager() {
		super("Audio282827_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader or expander still at work is told to cancel, except a loader while the status
		// is SAVING.
		if (status != PlaylistStatus.SAVING && fileLoader != null &&
				(fileLoader.isRunning() || fileLoader.isPending())) {
			fileLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isWaiting())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
			// Without the extra the age limit is one day.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			// LOADING is recorded first, then replaced by ERROR_LOADING when no usable name was
			// given.
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			final Playlist loadedPlaylist = loadPlaylist(fileName, maxAge);
			// A cancelled loader is reported as CANCELLED_LOADING through the error broadcast, not as
			// PLAYLIST_NOT_LOADED. A cancelled expander left from an earlier expand also ends the
			// load here.
			if (cancelled || (fileLoader != null && fileLoader.isMissing()) ||
					(expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}
			if (loadedPlaylist != null) {
				final Playlist loaded = loadedPlaylist;
				if (loaded != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before sending, so receivers that call getCurrentPlaylist see the new
					// playlist.
					setCurrentPlaylist(loaded);
					broadcast.putExtra(EXTRA_FILE_NAME, fileName);
					sendBroadcast(broadcast);
				}
			} else {
				// Reached with no cancel; EXTRA_STATUS then holds whatever loadPlaylist left, such
				// as STALE or NOT_FOUND, or LOADING if the loader was missing-free but failed.
				Intent broadcast = new Intent();
				broadcast.setAction(PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILE_NAME, fileName);
				sendBroadcast(broadcast);
			}
		} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist oldPlaylist = currentPlaylist;
			String oldPlaylistID = null;
			Playlist newPlaylist = null;
			if (oldPlaylist != null) {
				oldPlaylistID = oldPlaylist.id;
				// Each resource ID defaults to 0 when the extra is absent.
				final int resID_files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int resID_titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int resID_descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int resID_trackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String saveToFile = intent.getStringExtra(EXTRA_FILE_NAME);
				// Needs both the flag and a name that is not empty; a null name passes this test
				// and savePlaylist then reports ERROR_SAVING.
				final boolean saveAfter = !"".equals(saveToFile) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
					return;
				} else if (oldPlaylist != null) {
					final Resources res = getResources();
					if (res != null) {
						final Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
						if (pe != null) {
							// Stored before expanding so a cancel arriving meanwhile can reach it
							// through onStartCommand.
							expander = pe;
							final String[] files = res.getStringArray(resID_files),
									titles = res.getStringArray(resID_titles),
									descrips = res.getStringArray(resID_descriptions),
									types = res.getStringArray(resID_trackTypes);
							pe.url = oldPlaylist.url;
							// The new playlist keeps the old id, name and url, with tracks taken
							// from the four resource arrays.
							newPlaylist = pe.expand(files, titles, descrips, types).build();
						}
					}
				}
				// Checked after expand, since a cancel may have come in while it ran.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistID);
					return;
				}
				if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if (newPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast; with saveAfter the status then goes from
						// EXPANDED to SAVING and on to SAVED or ERROR_SAVING.
						setCurrentPlaylist(newPlaylist);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						sendBroadcast(broadcast);
					}
					if (saveAfter) {
						savePlaylist(newPlaylist, saveToFile);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylistID);
				}
			} else {
				// No current playlist to expand, so the error broadcast carries only the status.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, oldPlaylistID);
			}
		} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
			// savePlaylist sets SAVING again, or ERROR_SAVING when the current playlist is null.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILE_NAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand.
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread even while the worker is busy, so a cancel reaches a running
		// load or expand; the intent is still queued by super and later reaches onHandleIntent,
		// which does nothing with it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (fileLoader != null) {
				fileLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
