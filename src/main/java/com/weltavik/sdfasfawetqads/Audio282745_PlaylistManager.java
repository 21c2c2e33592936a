/*
 * Runs playlist jobs in the background: it loads a playlist from a file, expands the current one
 * from four string-array resources, or saves it, and reports each outcome by broadcast.
 * onHandleIntent handles one queued intent at a time and picks the job by its action. The result
 * goes into the static currentPlaylist, which every instance shares. Each step calls setStatus,
 * which stores the PlaylistStatus in a field and in SharedPreferences so that other components can
 * poll it through readStatus and the isX helpers. CANCEL is caught in onStartCommand, which flags
 * the instance and cancels the active loader or expander.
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

public class Audio282745_PlaylistManager extends IntentService {
	/**
	 * Static so the playlist outlives each service instance; LOAD and EXPAND replace it only on
	 * success, while SAVE writes whatever it holds, including null.
	 */
	private static volatile Playlist currentPlaylist;

	/**
	 * These fields are volatile because the worker thread writes them and onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio282745_PlaylistManager() {
		super("Audio282745_PlaylistManager");
	}

	/**
	 * Returns null unless the file opens, the loader is neither cancelled nor in error, and the
	 * file is young enough. A maxAge of zero or less turns the age check off. With the default
	 * 86400000 ms and a file two days old, fileAge is 172800000 and the result is STALE and null.
	 * A timestamp in the future gives a negative age and is also STALE.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
		Playlist playlist = null;

		// Create and open a PlaylistLoader
		this.loader = new Playlist.PlaylistLoader();
		if(this.loader != null)
			try {
				// The clock is read before open, so the time the open takes is not counted in the
				// file's age.
				long currentTime = System.currentTimeMillis();
				this.loader.open(this, fileName);
				// If the loader is cancelled or has an error after open, no status is set
				// here and it stays as the caller left it.
				if(!this.loader.isCancelled() && !this.loader.hasError()) {
					// Age is measured against the loader's timestamp as it stands after open.
					long fileAge = currentTime - this.loader.timestamp;
					if(maxAgeMilliSecs <= 0 || fileAge >= 0 && fileAge <= maxAgeMilliSecs) {
						playlist = this.loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		return playlist;
	}

	/**
	 * Because it reads the persisted value, this reflects the last setStatus of any instance and
	 * returns UNKNOWN if none was ever written; valueOf throws IllegalArgumentException if the
	 * stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences("com.weltavik.sdfasfawetqads.Audio282745.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty fileName gives ERROR_SAVING and an error broadcast
	 * without writing; otherwise the status moves from SAVING to SAVED, or to ERROR_SAVING if
	 * write throws.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if(playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field so CANCEL can reach it; onDestroy leaves the loader alone while
			// status is SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if(this.loader != null)
				try {
					this.loader.write(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.weltavik.sdfasfawetqads.Audio282745.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", fileName);
					sendBroadcast(broadcastIntent);
					// The return skips the error tail below, so that tail runs only when write
					// throws.
					return;
				} catch(IOException e) {
					e.printStackTrace();
				}
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * commit writes synchronously, so readStatus in another component sees the new value once this
	 * returns.
	 */
	private void setStatus(PlaylistStatus value) {
		this.status = value;
		SharedPreferences sharedPrefs = getSharedPreferences("com.weltavik.sdfasfawetqads.Audio282745.PlaylistManager", Context.MODE_PRIVATE);
		if(sharedPrefs != null) {
			SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
			if(prefsEditor != null) {
				prefsEditor.putString("STATUS", value.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so setStatus must come first; filename and playlist ID are
	 * added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistID) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.weltavik.sdfasfawetqads.Audio282745.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS", this.status.name());
		if(fileName != null)
			broadcastIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", fileName);
		if(playlistID != null)
			broadcastIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		sendBroadcast(broadcastIntent);
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so both report true for the
	 * whole expand, which may end in a save.
	 */
	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// At shutdown the loader is cancelled only when it is running or pending and no save is in
		// progress; the expander is cancelled only when it has started or is running.
		if(this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
			this.loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
		}
		if(this.expander != null && (this.expander.isStarted() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {
		if(workIntent != null) {
			String action = workIntent.getAction();
			if("com.weltavik.sdfasfawetqads.Audio282745.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = workIntent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME");
				// When the extra is absent, the maximum age is 86400000 ms, which is 24 hours.
				long maxAge = workIntent.getLongExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if(fileName != null && !"".equals(fileName)) {
					Playlist newPlaylist = loadPlaylist(fileName, maxAge);
					// A cancel seen after the load discards even a successful result and reports
					// CANCELLED_LOADING.
					if(this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if(newPlaylist != null) {
						if(newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.weltavik.sdfasfawetqads.Audio282745.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(broadcastIntent);
						}
					} else {
						// The status is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING, or still LOADING when the loader ended with an error.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.weltavik.sdfasfawetqads.Audio282745.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS", this.status.name());
						broadcastIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", fileName);
						sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if("com.weltavik.sdfasfawetqads.Audio282745.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy, so a change to the static field during this job does not affect
				// it.
				Playlist playlist = currentPlaylist;
				if(playlist != null) {
					// The ID is kept because playlist may become null below and the error
					// broadcasts still name it.
					String playlistID = playlist.id;
					int filesResID = workIntent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResID = workIntent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResID = workIntent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResID = workIntent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = workIntent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME");
					// An empty fileName turns saving off. A null one passes this check, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(fileName) && workIntent.getBooleanExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// If a cancel came before the expand starts, the job reports
					// CANCELLED_EXPANDING and returns without touching currentPlaylist.
					if(this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
						return;
					} else if(playlist != null) {
						Resources resources = getResources();
						if(resources != null) {
							// The expander is stored in the field so that CANCEL, handled on the
							// main thread, can stop it during expand.
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if(this.expander != null) {
								String[] files = resources.getStringArray(filesResID);
								String[] titles = resources.getStringArray(titlesResID);
								String[] descriptions = resources.getStringArray(descriptionsResID);
								String[] trackTypes = resources.getStringArray(trackTypesResID);
								// The current playlist's metadata is copied onto the expander;
								// build yields a new playlist that replaces the current one only
								// if nothing fails.
								this.expander.updatedAt = playlist.updatedAt;
								this.expander.author = playlist.author;
								this.expander.name = playlist.name;
								this.expander.description = playlist.description;
								playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
					// Cancellation during expand takes precedence over any playlist it returned.
					if(this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if(playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if(playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.weltavik.sdfasfawetqads.Audio282745.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is set before the broadcast, so receivers that
							// call getCurrentPlaylist see the expanded one.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcastIntent);
						}
						// The save comes after the EXPANDED broadcast, so the status moves on to
						// SAVING and then SAVED or ERROR_SAVING.
						if(saveAfterExpanding) {
							savePlaylist(playlist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if("com.weltavik.sdfasfawetqads.Audio282745.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String fileName = workIntent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME");
				// Whatever playlist is current is saved; if none has been loaded or expanded, this
				// ends in ERROR_SAVING.
				savePlaylist(Audio282745_PlaylistManager.currentPlaylist, fileName);
			} else if("com.weltavik.sdfasfawetqads.Audio282745.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as each intent arrives, so CANCEL takes effect
		// while an earlier job is still inside onHandleIntent. The flag is never reset for this
		// instance.
		if(intent != null && "com.weltavik.sdfasfawetqads.Audio282745.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			this.cancelled = true;
			if(this.loader != null) {
				this.loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
			}
			if(this.expander != null) {
				this.expander.cancel();
			}
			// stopSelf without a start ID asks the service to stop even if other intents are
			// queued.
			stopSelf();
		}
		// The CANCEL intent is still queued here, but onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
