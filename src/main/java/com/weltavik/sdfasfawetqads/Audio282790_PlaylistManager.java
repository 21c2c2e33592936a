/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through broadcasts that carry the filename, playlist id or status as
 * extras. A load or expand puts its playlist in a static field. Later expand and save requests
 * read that field, and so can other components through getCurrentPlaylist. Every status change is
 * also written to private SharedPreferences, so the static query methods can read progress from
 * any context. Cancellation arrives through onStartCommand on the main thread and sets flags that
 * the worker checks after each step.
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

public class Audio282790_PlaylistManager extends IntentService {
	
	/**
	 * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
	 * hence volatile; it holds the loader of the latest load or the saver of the latest save.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL request and never reset in this class, so it affects all remaining work of
	 * this service instance.
	 */
	private volatile boolean cancelled;
	private static volatile Playlist currentPlaylist; 
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Reads the status last persisted by setStatus and returns UNKNOWN when the preferences hold
	 * no STATUS entry.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.weltavik.sdfasfawetqads.Audio282790.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
            	String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            	status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
	}
	
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }
	
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts as both loading and saving for these two checks.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public Audio282790_PlaylistManager() {
		super("Audio282790_PlaylistManager");
	}
	
	@Override
    public void onCreate() {
        super.onCreate();
    }
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here rather than in onHandleIntent because onStartCommand runs on the main
			// thread at once, while queued intents wait until the current one finishes; this lets
			// a cancel reach a load or expand that is already running.
			if ("com.weltavik.sdfasfawetqads.Audio282790.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still passed on and queued, and onHandleIntent then does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is not marked cancelled, so destroying the service does not cut it
		// short; a pending or running load is marked cancelled.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.weltavik.sdfasfawetqads.Audio282790.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME");
				// Defaults to 86,400,000 ms, one day; zero or less turns off the age check in
				// loadPlaylist.
				long maxFileAge = intent.getLongExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				Playlist playlist = null;
				
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxFileAge);
					
					// Cancellation is checked after loading finishes: if the service, the loader
					// or the expander was cancelled, the loaded playlist is dropped and an error
					// is broadcast instead.
					if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) &&
							(playlistExpander == null || !playlistExpander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent i = new Intent();
								i.setAction("com.weltavik.sdfasfawetqads.Audio282790.PlaylistManager.broadcast.PLAYLIST_LOADED");
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast so receivers that call
								// getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								i.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(i);
							}
						} else {
							Intent i = new Intent();
							i.setAction("com.weltavik.sdfasfawetqads.Audio282790.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// At this point status is what loadPlaylist left: STALE, NOT_FOUND,
							// ERROR_LOADING, or still LOADING when the loader reported a failure
							// without an exception.
							i.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS", status.name());
							i.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", filename);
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
			} else if ("com.weltavik.sdfasfawetqads.Audio282790.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;
				String playlistId = null; 
				int fileNamesResId = 0; 
				int titlesResId = 0; 
				int descriptionsResId = 0; 
				int trackTypesResId = 0; 
				String filename = null;
				boolean saveAfterExpanding = false;
				
				if (playlist != null) {
					playlistId = playlist.id;

					fileNamesResId = intent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId = intent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResId = intent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME");
					// Saving needs a non-empty filename and the SAVE_AFTER_EXPANDING flag; a null
					// filename passes this first test, and savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename);
					saveAfterExpanding &= intent.getBooleanExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (playlistExpander!= null) {
								// The four arrays come from resource ids in the intent and are
								// passed together to expand; the expander takes the current
								// playlist's folder.
								final String files[] = resources.getStringArray(fileNamesResId);
								final String titles[] = resources.getStringArray(titlesResId);
								final String descriptions[] = resources.getStringArray(descriptionsResId);
								final String trackTypes[] = resources.getStringArray(trackTypesResId);
								playlistExpander.folder = playlist.folder;
								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).getPlaylist();
							}
						}
					}
					// Checked before the result, so a cancelled expansion never replaces
					// currentPlaylist, even if expand returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent i = new Intent();
							i.setAction("com.weltavik.sdfasfawetqads.Audio282790.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							i.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(i);
						}
						// Runs after the EXPANDED broadcast, so status moves on to SAVING and ends
						// as SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.weltavik.sdfasfawetqads.Audio282790.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				final String filename = intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME");
				Playlist playlist = currentPlaylist;
				
				// A null currentPlaylist or a missing or empty filename makes savePlaylist report
				// ERROR_SAVING.
				savePlaylist(playlist, filename);
			} else if ("com.weltavik.sdfasfawetqads.Audio282790.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * Returns the playlist only when loading succeeded and the file is fresh; otherwise it returns
	 * null and leaves the reason in status. Example: a load started at 1,000,000 ms with a
	 * timestamp of 900,000 gives an age of 100,000, which is FRESH under the one-day default; a
	 * timestamp later than the start gives a negative age and STALE.
	 */
	private Playlist loadPlaylist(final String filename, final long maxFileAge) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// Taken before load, so the age is measured from when the request began.
				final long startTime = System.currentTimeMillis();  
				playlistFile.load(this, filename);
				// A cancelled or failed load sets no status here and leaves LOADING in place.
				if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
					final long fileAge = startTime - playlistFile.timestamp;
					if (maxFileAge <= 0 || (fileAge >= 0 && fileAge <= maxFileAge)) {
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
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
	 * Wraps the playlist in a new loader stored in playlistFile, so onDestroy sees a save in
	 * progress. Success returns early, and every other path, including an IOException, falls
	 * through to ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					
					Intent i = new Intent();
					i.setAction("com.weltavik.sdfasfawetqads.Audio282790.PlaylistManager.broadcast.PLAYLIST_SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(i);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	// Keeps the status in memory and persists it so other components can query it.
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences("com.weltavik.sdfasfawetqads.Audio282790.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
            	prefsEditor.putString("STATUS", status.name());
                // commit writes synchronously, so the value is stored before any broadcast that
                // follows, and a receiver calling getStatus reads it.
                prefsEditor.commit();
            }
        }
	}

	/**
	 * Puts the current status field in the intent, so setStatus must be called before this;
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		
		i.setAction("com.weltavik.sdfasfawetqads.Audio282790.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			i.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			i.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		sendBroadcast(i);
	}
}
