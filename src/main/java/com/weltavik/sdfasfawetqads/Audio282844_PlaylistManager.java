/*
 * Background service that loads, expands and saves the in-memory playlist, handling one request
 * intent at a time on a worker thread and reporting each outcome by broadcast. Each step records a
 * PlaylistStatus both in a field and in a private SharedPreferences file, so the static status
 * helpers can query progress from any context without a reference to the service. The loaded or
 * expanded playlist is kept in a static field shared with the rest of the process. A CANCEL intent
 * is intercepted in onStartCommand on the main thread, where it flags the running loader or
 * expander before the worker sees the intent.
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

public class Audio282844_PlaylistManager extends IntentService {
	
	/**
	 * The request in progress; volatile because the worker thread assigns these while
	 * onStartCommand and onDestroy read them on the main thread to cancel.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent in onStartCommand and checked by the worker after a load and before
	 * an expand.
	 */
	private volatile boolean cancelRequested;
	/**
	 * Mirrors the last value given to setStatus; broadcastError and the not-loaded broadcast copy
	 * its name into their extras.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Playlist currently loaded in memory.
	private static volatile Playlist currentPlaylist; 
	
	
	
	public Audio282844_PlaylistManager() {
		super("Audio282844_PlaylistManager");
	}
		
	
	static Playlist getCurrentPlaylist() {	
		return currentPlaylist;
	}
	
	
	/**
	 * Opens the file and reads it only if the loader's timestamp is within maxAgeMS of now; zero
	 * or less skips the age check. Example: maxAgeMS 86400000 and a timestamp two hours old gives
	 * age 7200000, so the playlist is read and status becomes FRESH, while a future timestamp
	 * gives a negative age and STALE. Returns null on every failure path; if the loader reports
	 * cancelled or finished after opening, the status is left as it was.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMS) {		
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {				
				// Captured before open, so time spent opening does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				loader.open(this, filename);				
				if (loader.isCancelled() || loader.isFinished()) {
					playlist = null;
				}
				else {
					long age = now - loader.timestamp;
					if (maxAgeMS > 0 && (age < 0 || age > maxAgeMS)) {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);						
					}
				}
			}
			catch (FileNotFoundException e) {
				// A missing file gets its own status, so receivers can tell it apart from a read
				// error.
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);				
			}
		}
		return playlist;
	}
		
	
	/**
	 * Reads the status persisted by setStatus, returning UNKNOWN when nothing has been stored yet;
	 * the stored string is an enum name, which valueOf maps back.
	 */
	static PlaylistStatus readStatus(final ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = ctx.getSharedPreferences(
				"com.weltavik.sdfasfawetqads.Audio282844.PlaylistManager", 
				Context.MODE_PRIVATE);

		if (sp != null && sp.contains("STATUS"))
			status = PlaylistStatus.valueOf(sp.getString(
					"STATUS",	PlaylistStatus.UNKNOWN.name()));
		return status;
	}


	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}


	/**
	 * Writes the playlist and announces PLAYLIST_SAVED with the filename, or sets ERROR_SAVING and
	 * sends the error broadcast when the playlist or filename is null or empty or the write
	 * throws.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);					
			// Replacing the shared loader lets onDestroy and a CANCEL reach this save while it
			// runs.
			loader = new Playlist.PlaylistLoader(playlist);				
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					Intent broadcast = new Intent();
					broadcast.setAction(
						"com.weltavik.sdfasfawetqads.Audio282844.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(
						"com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);					
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}


	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	
	@Override
	public void onDestroy() {
		// A busy loader is flagged cancelled unless the status is SAVING, so a save continues
		// through destruction; a running or paused expander is cancelled in any case.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
			loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPaused())) 
			expander.cancel();
		super.onDestroy();
	}
	
	
	/**
	 * commit() writes synchronously to the same preferences file readStatus uses, so a readStatus
	 * call after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		SharedPreferences sp = getSharedPreferences(
				"com.weltavik.sdfasfawetqads.Audio282844.PlaylistManager", 
				Context.MODE_PRIVATE);
		
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString("STATUS", newStatus.name());
				ed.commit();
			}
		}
	}
	

	
	/**
	 * Carries the current status name, so callers must set the failure status first; the filename
	 * and playlist id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		
		Intent broadcast = new Intent();
		
		broadcast.setAction(
				"com.weltavik.sdfasfawetqads.Audio282844.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(
				"com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcast.putExtra(
					"com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", filename);	
		if (playlistId != null)
			broadcast.putExtra(
					"com.weltavik.sdfasfawetqads.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		
		sendBroadcast(broadcast);		
	}
	


	
	
	/**
	 * These predicates read the persisted status, not the field, so they work without a reference
	 * to the service instance.
	 */
	static boolean isExpanding(final ContextWrapper ctx) {
		return ( readStatus(ctx) == PlaylistStatus.EXPANDING );
	}


	static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );
	}


	static boolean isSavingOrExpanding(final ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
	}




	/**
	 * Runs on the worker thread, one intent at a time; each branch sets a status before starting
	 * work and broadcasts the result.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {		
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.weltavik.sdfasfawetqads.Audio282844.PlaylistManager.action.LOAD".equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME");
				// 86400000 ms is 24 hours, used when the intent gives no max age.
				final long maxAge = intent.getLongExtra(
						"com.weltavik.sdfasfawetqads.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						86400000L);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					final Playlist pl = loadPlaylist(filename, maxAge);
					// Checked after loading because CANCEL arrives through onStartCommand while
					// loadPlaylist runs; any of the three flags reports CANCELLED_LOADING even if
					// a playlist was read.
					if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (pl != null) {
														
							if (pl != null) {
								Intent broadcast = new Intent();
								
								broadcast.setAction(
										"com.weltavik.sdfasfawetqads.Audio282844.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								
								// The shared playlist is replaced before the broadcast goes out,
								// so a receiver calling getCurrentPlaylist sees the new one.
								currentPlaylist = pl;
								broadcast.putExtra(
										"com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", filename);
								
								sendBroadcast(broadcast);					
							}
						}
						else {
							// The status extra lets receivers tell STALE, NOT_FOUND and load
							// errors apart.
							Intent broadcast = new Intent();
							broadcast.setAction(
									"com.weltavik.sdfasfawetqads.Audio282844.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(
									"com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra(
									"com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", filename);						

							sendBroadcast(broadcast);
						}
					}
				}
			}
			else if ("com.weltavik.sdfasfawetqads.Audio282844.PlaylistManager.action.EXPAND".equals(action)) {
				
				String playlistId = null;
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion needs a playlist already in memory; without one the status becomes
				// ERROR_EXPANDING and the error broadcast carries no id.
				Playlist oldPlaylist = currentPlaylist;
				
				if (oldPlaylist != null) {
					playlistId = oldPlaylist.id;
					// Each extra names a string-array resource supplying the new tracks' files,
					// titles, descriptions and types.
					final int filesId = intent.getIntExtra(
							"com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesId = intent.getIntExtra(
							"com.weltavik.sdfasfawetqads.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsId = intent.getIntExtra(
							"com.weltavik.sdfasfawetqads.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesId = intent.getIntExtra(
							"com.weltavik.sdfasfawetqads.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra(
							"com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME");
					// An empty filename disables saving after expansion, while a null one reaches
					// savePlaylist, which reports ERROR_SAVING.
					final boolean enqueueAfter = (!"".equals(filename) && intent
							.getBooleanExtra(
									"com.weltavik.sdfasfawetqads.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					
					Playlist pl = null;
					
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					}
					else if (oldPlaylist != null) {
						Resources r = this.getResources();
						if (r != null) {
							// The new playlist keeps the old id and name; version, author and
							// description are copied below.
							expander = new Playlist.PlaylistExpander(
									oldPlaylist.id, oldPlaylist.name);
							if (expander != null) {
								String[] files = r.getStringArray(filesId);
								String[] titles = r.getStringArray(titlesId);
								String[] descriptions = r.getStringArray(descriptionsId);
								String[] trackTypes = r.getStringArray(trackTypesId);
								
								expander.version = oldPlaylist.version;
								expander.author = oldPlaylist.author;
								expander.description = oldPlaylist.description;
								pl = expander.expand(
											files, titles, descriptions, trackTypes)
									.build();						
							}
						}
					}
					
					// Cancellation wins over a built playlist, so a CANCEL during expansion leaves
					// currentPlaylist unchanged.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} 
					else if (pl != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						if (pl != null) {
							Intent broadcast = new Intent();
	
							broadcast.setAction(
									"com.weltavik.sdfasfawetqads.Audio282844.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	
							currentPlaylist = pl;
							broadcast.putExtra(
									"com.weltavik.sdfasfawetqads.PlaylistManager.extra.PLAYLIST_ID", pl.id);
	
							sendBroadcast(broadcast);
						}
						// Saving comes after the expanded broadcast, so listeners get
						// PLAYLIST_EXPANDED before any saved or error broadcast.
						if (enqueueAfter) {
							savePlaylist(pl, filename);
						}
					} 
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.weltavik.sdfasfawetqads.Audio282844.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever is in currentPlaylist; savePlaylist reports ERROR_SAVING if
				// nothing has been loaded or expanded yet.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(currentPlaylist, intent.getStringExtra(
						"com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME"));

			}
			else if ("com.weltavik.sdfasfawetqads.Audio282844.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int start) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.weltavik.sdfasfawetqads.Audio282844.PlaylistManager.action.CANCEL".equals(action)) {
				cancelRequested = true;
				if (loader != null)
					loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
				if (expander != null)
					expander.cancel();
				// Stopping the service triggers onDestroy, which cancels work still running there.
				stopSelf();
			}			
		}
		return super.onStartCommand(intent, flags, start);
	}

	
}
