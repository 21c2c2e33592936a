/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * and keeps the latest result in a static field that other code reads and replaces. Each step
 * records a PlaylistStatus both in a field and in private shared preferences, so the static query
 * methods can report progress from any context without a service instance. Outcomes go out as
 * broadcasts carrying the file name, the playlist id or the status name. A CANCEL intent is
 * handled in onStartCommand on the calling thread, which flags the loader and expander that the
 * worker thread is using.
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

public class Audio282733_PlaylistManager extends IntentService {

    /**
     * Shared by every instance and by callers outside the service; LOAD and EXPAND replace it only
     * on success, and SAVE writes whatever it holds.
     */
    private static volatile Playlist currentPlaylist;
    /**
     * Replaced on every load and every save, so onDestroy and CANCEL act on the most recent
     * loader.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL in onStartCommand and never cleared in this class, so once it is set,
     * every later LOAD or EXPAND on this instance reports as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status, read by broadcastError and onDestroy; setStatus keeps it
     * in step with the stored copy.
     */
    private volatile PlaylistStatus status;

    public Audio282733_PlaylistManager() {
	super("Audio282733_PlaylistManager");
	this.status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getCurrentPlaylist() {
	return currentPlaylist;
    }

    /**
     * Returns the parsed playlist only when the file opens and is young enough; otherwise it
     * returns null with the reason in the status (STALE, NOT_FOUND, ERROR_LOADING), or with the
     * status unchanged if the loader reports cancelled or failed.
     */
    private Playlist loadPlaylist(final String fileName, long maxAgeMillis) {
	Playlist playlist = null;
	this.fileLoader = new Playlist.PlaylistLoader();
	if (this.fileLoader != null) {
	    try {
		// The time is taken before opening, so time spent opening does not count toward age; a
		// file stamped one hour ago gives age 3,600,000 ms, within the default 86,400,000 ms, so
		// it is read.
		long now = System.currentTimeMillis();
		this.fileLoader.open(this, fileName);
		if (this.fileLoader.isCancelled() || this.fileLoader.isFailed()) {
		    return null;
		}
		// A timestamp later than now gives a negative age, which counts as stale when a positive
		// max age is set.
		long age = now-this.fileLoader.timestamp;
		// A non-positive max age accepts a playlist of any age
		if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
		    playlist = this.fileLoader.read(this);
		    setStatus(PlaylistStatus.FRESH);
		} else {
		    setStatus(PlaylistStatus.STALE);
		}
	    } catch (FileNotFoundException e) {
		this.setStatus(PlaylistStatus.NOT_FOUND);
	    } catch (IOException e) {
		e.printStackTrace();
		this.setStatus(PlaylistStatus.ERROR_LOADING);
	    }
	}
	return playlist;
    }

    /**
     * Reads the status persisted by setStatus and gives UNKNOWN when none is stored; a stored
     * string that is not a constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
	PlaylistStatus status = PlaylistStatus.UNKNOWN;
	SharedPreferences prefs = ctx.getSharedPreferences("com.weltavik.sdfasfawetqads.Audio282733.PlaylistManager", Context.MODE_PRIVATE);
	if (prefs != null && prefs.contains("STATUS")) {
	    status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	}
	return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
	currentPlaylist = playlist;
    }

    /**
     * Success ends in SAVED plus a PLAYLIST_SAVED broadcast; a null playlist, a null or empty
     * name, or a write IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
	if (playlist != null && fileName != null && !"".equals(fileName)) {
	    this.setStatus(PlaylistStatus.SAVING);
	    fileLoader = new Playlist.PlaylistLoader(playlist);
	    if (fileLoader != null) {
		try {
		    this.fileLoader.write(this, fileName);
		    this.setStatus(PlaylistStatus.SAVED);
		    // Broadcast success
		    Intent savedIntent = new Intent();
		    savedIntent.setAction("com.weltavik.sdfasfawetqads.Audio282733.PlaylistManager.broadcast.PLAYLIST_SAVED");
		    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    savedIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", fileName);
		    this.sendBroadcast(savedIntent);
		    return;
		} catch (IOException e) {
		    e.printStackTrace();
		}
	    }
	}
	this.setStatus(PlaylistStatus.ERROR_SAVING);
	this.broadcastError(fileName, null);
    }

    /**
     * Writes with commit, which blocks until stored, so a readStatus from elsewhere right
     * afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
	this.status = status;
	SharedPreferences prefs = this.getSharedPreferences("com.weltavik.sdfasfawetqads.Audio282733.PlaylistManager", Context.MODE_PRIVATE);
	if (prefs != null) {
	    SharedPreferences.Editor editor = prefs.edit();
	    if (editor != null) {
		editor.putString("STATUS", status.name());
		editor.commit();
	    }
	}
    }

    /**
     * Sends the current status name, so callers must set the failure status first; a null file
     * name or playlist id is left out of the extras.
     */
    private void broadcastError(String fileName, String playlistId) {
	// Broadcast Error
	Intent errorIntent = new Intent();
	errorIntent.setAction("com.weltavik.sdfasfawetqads.Audio282733.PlaylistManager.broadcast.ERROR");
	errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
	errorIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS", this.status.name());
	if (fileName != null) {
	    errorIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", fileName);
	}
	if (playlistId != null) {
	    errorIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.PLAYLIST_ID", playlistId);
	}
	this.sendBroadcast(errorIntent);
    }

    static boolean isExpanding(ContextWrapper ctx) {
	return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper ctx) {
	 PlaylistStatus status = readStatus(ctx);
	 return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper ctx) {
	PlaylistStatus status = readStatus(ctx);
	return status ==  PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
	super.onCreate();
    }

    @Override
    public void onDestroy() {
	// A loader in the middle of a save is not cancelled, while a pending or running expander
	// always is.
	if (this.status != PlaylistStatus.SAVING) {
	    if (this.fileLoader != null && (this.fileLoader.isPending() || this.fileLoader.isRunning())) {
		this.fileLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
	    }
	}
	if (expander != null && (this.expander.isPending() || this.expander.isRunning())) {
	    this.expander.cancel();
	}
	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
	
	if (intent != null) {
	    final String action = intent.getAction();

	    // LOAD stores LOADING before the read, so isLoading reports true while it runs.
	    if ("com.weltavik.sdfasfawetqads.Audio282733.PlaylistManager.action.LOAD".equals(action)) {
		this.setStatus(PlaylistStatus.LOADING);
		final String fileName = intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME");
		// The default max age is 86,400,000 ms, one day.
		long maxAge = intent.getLongExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
		if (fileName != null && !"".equals(fileName)) {
		    // The cancel test that follows also looks at any expander left from an earlier EXPAND
		    // on this instance.
		    Playlist playlist = loadPlaylist(fileName, maxAge);
		    // A cancelled load is reported as an error
		    if (cancelled ||
			    (this.fileLoader != null && this.fileLoader.isCancelled()) ||
			    (this.expander != null && this.expander.isCancelled())) {
			this.setStatus(PlaylistStatus.CANCELLED_LOADING);
			this.broadcastError(fileName, null);
		    } else {
			// A null result sends PLAYLIST_NOT_LOADED with whatever status loadPlaylist left, such
			// as STALE or NOT_FOUND.
			if (playlist != null) {
			    // Broadcast success
			    if (playlist != null) {
	    			Intent loadedIntent = new Intent();
	    			loadedIntent.setAction("com.weltavik.sdfasfawetqads.Audio282733.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The static playlist is replaced before the broadcast is sent, so receivers can
				// read it.
				currentPlaylist = playlist;
	    			loadedIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", fileName);
	    			this.sendBroadcast(loadedIntent);
			    }
			} else {
			    // Broadcast failure
			    Intent notLoadedIntent = new Intent();
			    notLoadedIntent.setAction("com.weltavik.sdfasfawetqads.Audio282733.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    notLoadedIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS", this.status.name());
			    notLoadedIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", fileName);
			    this.sendBroadcast(notLoadedIntent);
			}
		    }
		} else {
		    // A missing or empty file name fails at once, without creating a loader.
		    this.setStatus(PlaylistStatus.ERROR_LOADING);
		    this.broadcastError(fileName, null);
		}
	    } else if ("com.weltavik.sdfasfawetqads.Audio282733.PlaylistManager.action.EXPAND".equals(action)) {
		// EXPAND builds a new playlist from the current one plus four string-array resources whose
		// ids come from extras, each 0 when absent.
		this.setStatus(PlaylistStatus.EXPANDING);
		Playlist playlist = currentPlaylist;
		if (playlist != null) {
		    String playlistId = playlist.id;
		    final int filesResId = intent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILES_RES_ID", 0);
		    final int titlesResId = intent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TITLES_RES_ID", 0);
		    final int descResId = intent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		    final int trackTypesResId = intent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		    final String fileName = intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME");
		    // A null file name passes the empty-string test, so save can be true; savePlaylist
		    // then rejects the null and reports ERROR_SAVING.
		    final boolean save = !"".equals(fileName) && intent.getBooleanExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
		    // An already-set cancel flag stops the work before any resources are read.
		    if (cancelled) {
		        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        this.broadcastError(null, playlist.id);
			playlist = null;
		        return;
		    } else {
			Resources resources;
			if (playlist != null && (resources = this.getResources()) != null) {
			    
			    // The expander starts from the current playlist's id and name and copies its other
			    // metadata before expanding.
			    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
			    
			    if (expander != null) {
				final String[] files = resources.getStringArray(filesResId);
				final String[] titles = resources.getStringArray(titlesResId);
				final String[] descriptions = resources.getStringArray(descResId);
				final String[] trackTypes = resources.getStringArray(trackTypesResId);
	    
				expander.updatedAt = playlist.updatedAt;
				expander.source = playlist.source;
				expander.description = playlist.description;
				expander.sortOrder = playlist.sortOrder;
				playlist = expander.expand(files, titles, descriptions, trackTypes).build();
			    }
			    
		    	} else {
			    playlist = null;
			}
		    }
		    // Cancellation is checked before the result, so a cancelled expander reports
		    // CANCELLED_EXPANDING even if it returned a playlist.
		    if (expander != null && this.expander.isCancelled()) {
	    		this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    		this.broadcastError(null, playlistId);	    
		    } else if (playlist != null) {
			this.setStatus(PlaylistStatus.EXPANDED);
			// Broadcast success
			if (playlist != null) {
	    			Intent expandedIntent = new Intent();
	    			expandedIntent.setAction("com.weltavik.sdfasfawetqads.Audio282733.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    			expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = playlist;
	    			expandedIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	    			this.sendBroadcast(expandedIntent);
			}
			// The save runs only after the EXPANDED broadcast, and its outcome is broadcast
			// separately.
			if (save) {
			    this.savePlaylist(playlist, fileName);
			}
		    } else {
			this.setStatus(PlaylistStatus.ERROR_EXPANDING);
			this.broadcastError(null, playlistId);
		    }
		
		} else {
		    // With no current playlist there is nothing to expand, so the error broadcast carries
		    // no id.
		    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
		    this.broadcastError(null, null);
		}
	    } else if ("com.weltavik.sdfasfawetqads.Audio282733.PlaylistManager.action.SAVE".equals(action)) {
		// SAVE writes the current static playlist; savePlaylist sets SAVING again and handles a
		// null playlist or a null name.
		this.setStatus(PlaylistStatus.SAVING);
		final String fileName = intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME");
		this.savePlaylist(currentPlaylist, fileName);
	    } else if ("com.weltavik.sdfasfawetqads.Audio282733.PlaylistManager.action.CANCEL".equals(action)) {
		
	    }
	    
	}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
	// Runs on the main thread as each intent arrives, before it is queued, so a CANCEL reaches the
	// loader and expander while the worker is still busy with an earlier request.
	if (intent != null) {
	    if ("com.weltavik.sdfasfawetqads.Audio282733.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
		this.cancelled = true;
		if (this.fileLoader != null) {
		    this.fileLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
		}
		if (this.expander != null) {
		    this.expander.cancel();
		}
		this.stopSelf();
	    }

	}
	// The CANCEL intent is still passed on and queued, and onHandleIntent does nothing with it.
	return super.onStartCommand(intent, flags, startId);
    }

}
