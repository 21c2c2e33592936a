/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and keeps the
 * result in a static field that other classes in the package read. Each step records a
 * PlaylistStatus in a field and also commits it to SharedPreferences under "STATUS", so other
 * components can poll it through readStatus and the isXxx helpers without binding to the service.
 * LOAD reads a file and rejects it if it is too old. EXPAND rebuilds the current playlist from
 * four string-array resources and can then save it. SAVE writes the current playlist. Every
 * outcome is sent as a broadcast, and CANCEL is caught in onStartCommand on the main thread so it
 * can flag the running loader or expander.
 */
package com.weltavik.sdfasfawetqads;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio282777_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives any one service instance; it is replaced only after a successful load
	 * or expand, or through setCurrentPlaylist.
	 */
	private static volatile Playlist currentPlaylist = null;
	
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
	 * nothing in this class resets it once it is true.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Replaced by each load or save and by each expand, so onStartCommand and onDestroy cancel
	 * whichever operation is current.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander; 
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns a built playlist only when the loader was neither cancelled nor failed and the data
	 * is fresh enough; otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or
	 * leaves status unchanged on cancel. For example, with maxAgeMillis 86400000 and a timestamp
	 * 25 hours old, diff is 90000000, which is greater than the limit, so the result is STALE. A
	 * maxAgeMillis of zero or less turns the age check off, and a timestamp in the future (diff <
	 * 0) also counts as stale.
	 */
	private Playlist readPlaylist(String fileName, long maxAgeMillis) {
		Playlist list = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before loading, so the time spent loading is not counted as age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					long diff = now - playlistLoader.timestamp;
					if (maxAgeMillis > 0 && (diff < 0 || diff > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						list = playlistLoader.build(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return list;		
	}
	
	/**
	 * Reads the status that setStatus committed and returns UNKNOWN when the key is absent; a
	 * stored string that names no constant would make valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences("com.weltavik.sdfasfawetqads.Audio282777.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}
	
	static void setCurrentPlaylist(Playlist list) {
		currentPlaylist = list;
	}
	
	/**
	 * A null list, or a null or empty file name, goes straight to ERROR_SAVING with an error
	 * broadcast. On success it sets SAVED, broadcasts PLAYLIST_SAVED with the file name and
	 * returns early. An IOException falls through to the error path.
	 */
	private void savePlaylist(Playlist list, String fileName) {
		if (list != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(list);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.weltavik.sdfasfawetqads.Audio282777.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", fileName);
				sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * Updates the field first because broadcastError reads it. commit writes synchronously, so the
	 * new status is stored before the next step runs.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.weltavik.sdfasfawetqads.Audio282777.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("STATUS", status.name());
				ed.commit();
			}
		}
	}

	public Audio282777_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio282777_PlaylistManager");
	}
	
	static boolean isExpanding(ContextWrapper c) {
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * These helpers read the persisted status, not the field, so callers need only a Context and
	 * no service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus stat = readStatus(c);
		return stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus stat = readStatus(c);
		return stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is not cancelled here, so a write in progress is not cut off
		// when the service is destroyed.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null &&
					(playlistLoader.isLoading() || playlistLoader.isSaving())) {
				playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
			}
		} 
		if (playlistExpander != null) {
			if (playlistExpander.isExpanding() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist list = null;
		if (intent != null) {
			final String action = intent.getAction();
			String fileName = null;
			if ("com.weltavik.sdfasfawetqads.Audio282777.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				fileName = intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME");
				// The default maximum age is 86400000 ms, which is 24 hours.
				long maxAgeMillis = 
					intent.getLongExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					list = readPlaylist(fileName, maxAgeMillis);
					// Cancellation is checked before the null list, so a cancelled load reports
					// CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (list == null) {
						Intent failIntent = new Intent();
						failIntent.setAction("com.weltavik.sdfasfawetqads.Audio282777.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						failIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status readPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						failIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS", status.name());
						failIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", fileName);
						sendBroadcast(failIntent);
					} else {
						Intent pllistIntent = new Intent();
						pllistIntent.setAction("com.weltavik.sdfasfawetqads.Audio282777.PlaylistManager.broadcast.PLAYLIST_LOADED");
						pllistIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast, so receivers that call getCurrentPlaylist see
						// the new list; the status stays FRESH from readPlaylist.
						currentPlaylist = list;
						pllistIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", fileName);
						sendBroadcast(pllistIntent);
					}
				}
			} else if ("com.weltavik.sdfasfawetqads.Audio282777.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local snapshot, so a concurrent setCurrentPlaylist cannot change the source
				// during the expand.
				Playlist oldList = currentPlaylist;
				String playlistId = null;
				if (oldList != null) {
					playlistId = oldList.id;
					int filesResId =
						intent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId =
						intent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId =
						intent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId =
						intent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					fileName =
						intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME");
					// A null file name passes this check, and savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveAfterExpand = 
						!"".equals(fileName) &&
						intent.getBooleanExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// A cancel that arrived before this point ends the expand without building
					// anything.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldList.id);
						return;
					} else {                      
						Resources res = getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistExpander
								(oldList.id,
										oldList.name);
							if (playlistExpander != null) {
								String[] filePaths = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// The expander is built from only the id and name, so the other
								// metadata is copied from the old list here.
								playlistExpander.author = oldList.author;
								playlistExpander.version = oldList.version;
								playlistExpander.source = oldList.source;
								playlistExpander.category = oldList.category;
								list = playlistExpander.expand(filePaths, titles, descriptions, trackTypes).build();
							}
						}
					}
					// The expander's own cancel flag wins over a null result, so the outcome is
					// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (list == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						Intent pllistIntent = new Intent();
						pllistIntent.setAction("com.weltavik.sdfasfawetqads.Audio282777.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						pllistIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = list;
						pllistIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.PLAYLIST_ID", list.id);
						sendBroadcast(pllistIntent);
						// The save runs after the EXPANDED broadcast, so the status then moves on
						// to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpand) {
							savePlaylist(list, fileName);
						}
					}
				} else {
					// With no current playlist there is no id to report, so the error broadcast
					// carries neither a file name nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.weltavik.sdfasfawetqads.Audio282777.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				fileName = intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, fileName);
			} else if ("com.weltavik.sdfasfawetqads.Audio282777.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * The ERROR broadcast always carries the current status name, while the file name and playlist
	 * id are added only when they are non-null, so receivers must treat those extras as optional.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent errIntent = new Intent();
		errIntent.setAction("com.weltavik.sdfasfawetqads.Audio282777.PlaylistManager.broadcast.ERROR");
		errIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			errIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", fileName);
		} 
		if (playlistId != null) {
			errIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(errIntent);
	}
  
	/**
	 * Runs on the main thread before the intent is queued, so CANCEL reaches the loader and
	 * expander while onHandleIntent is busy. The intent is still passed to super and later reaches
	 * onHandleIntent, which does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "com.weltavik.sdfasfawetqads.Audio282777.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
