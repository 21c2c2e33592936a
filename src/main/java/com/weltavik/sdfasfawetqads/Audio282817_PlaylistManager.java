/*
 * An IntentService that loads, expands and saves one playlist on its worker thread. It keeps that
 * playlist in a static field shared across instances, and writes each step's PlaylistStatus to
 * private shared preferences so other components can query it through the static helpers even
 * while the service is stopped. onHandleIntent dispatches on the action, and each outcome is
 * announced by a broadcast in the default category. Cancel intents are intercepted in
 * onStartCommand, on the main thread, which sets flags on the running loader or expander; the
 * worker checks those flags after the work returns.
 */
package com.weltavik.sdfasfawetqads;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio282817_PlaylistManager extends IntentService {
	
	/**
	 * Replaced by each load and each save, and read from the main thread in onDestroy and
	 * onStartCommand, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a cancel intent; checked after a load and before an expand starts.
	 */
	private volatile boolean cancelled;

	/**
	 * Mirrors the last value written by setStatus, and is the status carried in every broadcast's
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so the loaded or expanded playlist outlives this service instance and an expand or
	 * save request can pick it up later.
	 */
	private static volatile Playlist currentPlaylist;
	
	public Audio282817_PlaylistManager() {
		super("Audio282817_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Reads the persisted status, so EXPANDING counts as loading here and as saving in isSaving
	 * below.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = Audio282817_PlaylistManager.getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = Audio282817_PlaylistManager.getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio282817_PlaylistManager.getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * The expander, unlike the loader, is cancelled whatever the current status is.
	 */
	@Override
	public void onDestroy() {
		// stop a pending or running loader unless a save is in progress
		if (this.status != PlaylistStatus.SAVING
				&& this.playlistStore != null) {
			if (this.playlistStore.isPending() || this.playlistStore.isRunning()) { 
				this.playlistStore.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
			}
		}
		if (this.playlistExpander != null
				&& (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	    
	    if (intent != null) {
	    	final String action = intent.getAction();
	    	
	    	if (ACTION_LOAD.equals(action)) {
	    		this.setStatus(PlaylistStatus.LOADING);
	    		
	    		final String filename = intent.getStringExtra(Audio282817_PlaylistManager.EXTRA_FILENAME);
	    		// A missing extra means one day; zero or a negative value turns the age check off
	    		// in loadPlaylist.
	    		final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, Audio282817_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
				
				if (filename != null && !"".equals(filename)) {
					Playlist loadedPlaylist = this.loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked only after loadPlaylist returns, so a playlist read
					// successfully is still discarded if a cancel arrived meanwhile.
					if (this.cancelled || 
							(this.playlistStore != null && this.playlistStore.isCancelled()) || 
							(this.playlistExpander != null && this.playlistExpander.isCancelled())) {
			        	this.setStatus(PlaylistStatus.CANCELLED_LOADING);
			        	this.broadcastError(filename, null);
					} else {
						if (loadedPlaylist != null) {
				            if (loadedPlaylist != null) {
				            	Intent loadIntent = new Intent();
				            	loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				            	loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    		
					    		// The static playlist is set before sending, so receivers of the
					    		// loaded broadcast can fetch it at once.
					    		Audio282817_PlaylistManager.setCurrentPlaylist(loadedPlaylist);
					    		loadIntent.putExtra(EXTRA_FILENAME, filename);
					    		
	
				    		    sendBroadcast(loadIntent);
				            }
						} else {
			            	Intent notLoadedIntent = new Intent();
			            	notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			            	notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    		
				    		// Carries the reason set by loadPlaylist (STALE, NOT_FOUND or
				    		// ERROR_LOADING), or still LOADING when prepare reported failure
				    		// without throwing.
				    		notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
				    		notLoadedIntent.putExtra(Audio282817_PlaylistManager.EXTRA_FILENAME, filename);
		
			    		    sendBroadcast(notLoadedIntent);
						}
					}
				} else {
		        	this.setStatus(PlaylistStatus.ERROR_LOADING);
		        	this.broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
	    		this.setStatus(PlaylistStatus.EXPANDING);
	    		
	    		Playlist expandedPlaylist = null;
	    		final Playlist playlist = Audio282817_PlaylistManager.getCurrentPlaylist();
	    		if (playlist != null) {
		    		final String playlistId = (playlist != null ? playlist.id : null);

				    // All four ids must be supplied: a missing one defaults to 0, and
				    // Resources.getStringArray throws Resources.NotFoundException for an id it
				    // cannot resolve.
				    final int trackFilesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				    final int trackTitlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0); 
				    final int trackDescriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				    final int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		    		final String filename = intent.getStringExtra(Audio282817_PlaylistManager.EXTRA_FILENAME);
		        	// A null filename passes this test, so with the flag set savePlaylist is still
		        	// called and then reports ERROR_SAVING.
		        	final boolean saveAfterExpanding = (!"".equals(filename) &&
		        			intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, (playlist != null ? playlist.id : null));
						return;
					} else if (playlist != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							this.playlistExpander = new Playlist.PlaylistExpander(
									playlist.id, playlist.name);
							if (this.playlistExpander != null) {
								String[] trackFiles = resources.getStringArray(trackFilesArrayId);
								String[] trackTitles = resources.getStringArray(trackTitlesArrayId);
								String[] trackDescriptions = resources.getStringArray(trackDescriptionsArrayId);
								String[] trackTypes = resources.getStringArray(trackTypesArrayId);
								// Copies the source playlist's timestamp onto the expanded one.
								this.playlistExpander.updatedAt = playlist.updatedAt;
								expandedPlaylist =
									this.playlistExpander.expand(trackFiles, trackTitles, trackDescriptions, trackTypes).
										build();
							}
						}
					} else {
						// expandedPlaylist == null (see declaration before the if above)
					}
					
					// Checked after expand returns, so a cancelled expansion never replaces the
					// current playlist.
					if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
			            	Intent expandedIntent = new Intent();
			            	expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			            	expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    		
				    		Audio282817_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
				    		expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				    		
	
			    		    sendBroadcast(expandedIntent);
						}
						// Saving follows the expanded broadcast, so receivers see EXPANDED first
						// and then SAVED or an error.
						if (saveAfterExpanding) {
							this.savePlaylist(expandedPlaylist, filename);
						}
					} else {
			        	this.setStatus(PlaylistStatus.ERROR_EXPANDING);
			        	this.broadcastError(null, playlistId);
					}
	    		} else {
		        	this.setStatus(PlaylistStatus.ERROR_EXPANDING);
		        	this.broadcastError(null, null);
	    		}
			} else if (ACTION_SAVE.equals(action)) {
	    		// SAVING is set even when no current playlist exists; savePlaylist then switches
	    		// it to ERROR_SAVING.
	    		this.setStatus(PlaylistStatus.SAVING);
	    		
	    		final Playlist playlist = Audio282817_PlaylistManager.getCurrentPlaylist();
	    		final String filename = intent.getStringExtra(Audio282817_PlaylistManager.EXTRA_FILENAME);
	
				// save playlist
				this.savePlaylist(playlist, filename);
	        } else if (ACTION_CANCEL.equals(action)) {
	        	// cancelling is handled in onStartCommand
	        }
	    }
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel can reach work already
	 * running on the worker thread; stopSelf then leads to onDestroy.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
	    	final String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.playlistStore != null) {
					this.playlistStore.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
				}
				if (this.playlistExpander != null) {
					this.playlistExpander.cancel();
				}
	    		this.stopSelf();
	        }
		}
	    return super.onStartCommand(intent, flags, startId);
    }
	
    /**
     * commit() writes synchronously, so a getStatus call that follows sees the new value; this
     * runs on the worker thread, where blocking is acceptable.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
		final SharedPreferences preferences = this.getSharedPreferences(
				PREF_CATEGORY_PLAYLISTMANAGER, MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor preferencesEditor = preferences.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString(PREF_STATUS, status.name());
				preferencesEditor.commit();
			}
		}
    }
	
    static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context.getSharedPreferences(
				PREF_CATEGORY_PLAYLISTMANAGER, MODE_PRIVATE);
		// valueOf throws IllegalArgumentException if the stored name matches no constant, for
		// example after an enum constant is renamed.
		if ((preferences != null) && preferences.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(
					preferences.getString(PREF_STATUS,
							PlaylistStatus.UNKNOWN.name()));
		}
		return status;
    }

    /**
     * The status is always attached; the filename and the playlist id only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent errorIntent = new Intent();
    	errorIntent.setAction(BROADCAST_ERROR);
    	errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
    		errorIntent.putExtra(Audio282817_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(Audio282817_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
	    sendBroadcast(errorIntent);
	}

    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist loadedPlaylist = null;
    	this.playlistStore = new Playlist.PlaylistLoader();
    	if (this.playlistStore != null) {
		    try {
				// The time is taken before prepare, so age is measured from the start of the
				// request.
				long now = System.currentTimeMillis();
		        this.playlistStore.prepare(this, filename);
		        if (!this.playlistStore.isCancelled() && !this.playlistStore.isFailed()) {
					// Example: with a maximum of 86400000 and a timestamp 90000000 ms before now,
					// age is 90000000 and the playlist is reported STALE without being read; a
					// timestamp in the future gives a negative age and is also stale.
					long age = now - this.playlistStore.timestamp;
			        if (maxAgeMillisecs > 0 &&
			        		(age < 0 || age > maxAgeMillisecs)) {
			        	this.setStatus(PlaylistStatus.STALE);
			        } else {
			        	loadedPlaylist = this.playlistStore.read(this);
			        	this.setStatus(PlaylistStatus.FRESH);
			        }
		        }
		    } catch (FileNotFoundException e) {
	        	this.setStatus(PlaylistStatus.NOT_FOUND);
		    } catch (IOException e) {
		    	e.printStackTrace();
		    	this.setStatus(PlaylistStatus.ERROR_LOADING);
		    }
        }
    	// Null unless the playlist was read and found fresh.
    	return loadedPlaylist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);

			// Replacing the loader while status is SAVING keeps onDestroy from cancelling it.
			this.playlistStore = new Playlist.PlaylistLoader(playlist); 
			if (this.playlistStore != null) {
				try {
					this.playlistStore.write(this, filename);
			    	this.setStatus(PlaylistStatus.SAVED);
	        		
			    	// broadcast playlist saved
	            	Intent savedIntent = new Intent();
	            	savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
	            	savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    		    savedIntent.putExtra(EXTRA_FILENAME, filename);
	    		    sendBroadcast(savedIntent);
					// Returning here skips the error status and broadcast below, which every other
					// path reaches.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
    }

	/**
	 * Name of the preferences file shared by setStatus and getStatus.
	 */
	static final String PREF_CATEGORY_PLAYLISTMANAGER =
			"com.weltavik.sdfasfawetqads.Audio282817.PlaylistManager";
	
	public static final String BROADCAST_ERROR = 
			"com.weltavik.sdfasfawetqads.Audio282817.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = 
			"com.weltavik.sdfasfawetqads.Audio282817.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			"com.weltavik.sdfasfawetqads.Audio282817.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = 
			"com.weltavik.sdfasfawetqads.Audio282817.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = 
			"com.weltavik.sdfasfawetqads.Audio282817.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String ACTION_EXPAND =
			"com.weltavik.sdfasfawetqads.Audio282817.PlaylistManager.action.EXPAND";
	public static final String ACTION_LOAD =
			"com.weltavik.sdfasfawetqads.Audio282817.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE =
			"com.weltavik.sdfasfawetqads.Audio282817.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL =
			"com.weltavik.sdfasfawetqads.Audio282817.PlaylistManager.action.CANCEL";

	public static final String EXTRA_STATUS =
			"com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME =
			"com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID =
			"com.weltavik.sdfasfawetqads.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID =
			"com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			"com.weltavik.sdfasfawetqads.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.weltavik.sdfasfawetqads.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.weltavik.sdfasfawetqads.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.weltavik.sdfasfawetqads.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.weltavik.sdfasfawetqads.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Key of the status entry within that preferences file.
	 */
	public static final String PREF_STATUS = "STATUS";
	
	// one day
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L; 
}
