/*
 * Runs playlist loading, expansion and saving as an IntentService, handling one LOAD, EXPAND or
 * SAVE intent at a time on its worker thread and keeping the last loaded or expanded playlist in a
 * static field that other code can read. Each step records its progress through setStatus, which
 * both holds the status in a field and writes it to private shared preferences, so the static
 * status checks can read it from any context. Outcomes go out as broadcasts: loaded, not loaded,
 * expanded, saved, or an error carrying the status name. CANCEL is acted on in onStartCommand on
 * the main thread, setting flags that the worker checks after it loads or expands. EXPAND and SAVE
 * work on the current playlist, so a successful LOAD must come first.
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

public class Audio282763_PlaylistManager extends IntentService {

	/**
	 * Static, so it is shared by every instance and readable without one; the service sets it only
	 * after a successful load or expansion.
	 */
	private static volatile Playlist currentPlaylist = null;
	
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
	 * nothing here resets it, so later LOAD or EXPAND intents on this instance also end as
	 * cancelled.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Kept in fields, not locals, so onStartCommand and onDestroy can reach the running loader or
	 * expander and cancel it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio282763_PlaylistManager() {
		super("Audio282763_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Reads the persisted status, not the instance field, so it works without a service instance;
	 * an absent key gives UNKNOWN, and a stored string that is no enum name makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.weltavik.sdfasfawetqads.Audio282763.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * commit writes synchronously, so readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.weltavik.sdfasfawetqads.Audio282763.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns null when the file is missing, stale, fails to open, is cancelled or hits an I/O
	 * error, and sets a matching status except in the cancelled or failed case, where the caller's
	 * LOADING stays.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try {
				// Taken before open, so time spent opening does not count toward the file's age.
				long now = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// A playlist older than maxAge (when maxAge is positive) is reported as stale and not read.
					long age = now - playlistLoader.timestamp;
					// With the default 86400000 ms, a file stamped 90000000 ms ago gives age >
					// maxAge and is STALE; a future timestamp gives a negative age and is also
					// STALE, while a maxAge of zero or less turns the check off.
					if (maxAge > 0 && (age < 0 || age > maxAge))
						setStatus(PlaylistStatus.STALE);
					else {
						result = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Only a non-null playlist and a non-empty filename reach the write; every other path,
	 * including an IOException, ends as ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null)
			{
				try {
					playlistLoader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// Set only after write returns, so the check below catches both skipped and
					// failed writes.
					saved = true;
					Intent intent = new Intent();
					intent.setAction("com.weltavik.sdfasfawetqads.Audio282763.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent);
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
		
	/**
	 * Sends the current status field, so callers must call setStatus before this; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.weltavik.sdfasfawetqads.Audio282763.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(intent);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Lets callers poll the persisted status from any context, without binding to the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so cancellation
		// takes effect while the worker is still busy instead of waiting behind it.
		if (intent != null && "com.weltavik.sdfasfawetqads.Audio282763.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			// Cancels the running load or expansion and stops the service.
			cancelled = true;
			if (playlistLoader != null)
				playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();
			stopSelf();
		}
		// The CANCEL intent still reaches the queue, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// The loader's cancel mode is left alone while the status is SAVING; only a running or
		// pending loader or expander is cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
			playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.weltavik.sdfasfawetqads.Audio282763.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME");
				// The default maximum age is 86400000 ms, which is 24 hours.
				long maxAge = intent.getLongExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// The load counts as cancelled if the flag is set or either worker reports
					// itself cancelled, even when a playlist was read.
					if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent bcast = new Intent();
								bcast.setAction("com.weltavik.sdfasfawetqads.Audio282763.PlaylistManager.broadcast.PLAYLIST_LOADED");
								bcast.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(playlist);
								bcast.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(bcast);
							}
						}
						else {
							Intent bcast = new Intent();
							bcast.setAction("com.weltavik.sdfasfawetqads.Audio282763.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							bcast.addCategory(Intent.CATEGORY_DEFAULT);
							bcast.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS", status.name());
							bcast.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(bcast);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.weltavik.sdfasfawetqads.Audio282763.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					String playlistId = playlist.id;
					// Each id must name a string array resource; getStringArray throws
					// Resources.NotFoundException for the default 0 or any id that doesn't.
					int filesResId = intent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty check, so with the flag set it reaches
					// savePlaylist, which reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expandedPlaylist = null;
					// A cancel that arrived before this point ends the expansion before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (playlistExpander != null) {
								String[] filenames = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								playlistExpander.url = playlist.url;
								playlistExpander.source = playlist.source;
								expandedPlaylist = playlistExpander.expand(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancelled expander wins over a built result, so a cancelled expansion
					// never becomes the current playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent bcast = new Intent();
							bcast.setAction("com.weltavik.sdfasfawetqads.Audio282763.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							bcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the broadcast goes out, so
							// receivers reading it get the expanded one.
							setCurrentPlaylist(expandedPlaylist);
							bcast.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(bcast);
						}
						// Saving runs after the EXPANDED broadcast, and its own status then
						// replaces EXPANDED.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// No current playlist means there is no id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.weltavik.sdfasfawetqads.Audio282763.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME");
				// A null current playlist or empty filename is handled inside savePlaylist as
				// ERROR_SAVING.
				savePlaylist(playlist, filename);
			}
			else if ("com.weltavik.sdfasfawetqads.Audio282763.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

}
