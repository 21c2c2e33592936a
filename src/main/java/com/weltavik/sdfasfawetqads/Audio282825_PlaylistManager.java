/*
 * Runs playlist load, expand and save requests on an IntentService worker thread and reports each
 * outcome as a broadcast. onHandleIntent dispatches on the intent action, and loadPlaylist and
 * savePlaylist drive a Playlist.PlaylistLoader. CANCEL is acted on in onStartCommand on the main
 * thread, so it can flag a loader or expander that is already running. Each status change goes to
 * a volatile field and to one SharedPreferences key, so the static status queries work from any
 * ContextWrapper. Expansion reads the static current playlist, so a load or setPlaylist must come
 * before it.
 */
package com.weltavik.sdfasfawetqads;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio282825_PlaylistManager extends IntentService {
	
	/**
	 * Last status given to setStatus. The not-loaded and error broadcasts copy its name, so
	 * setStatus must run before they are built.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Replaced by each load and each save. It is volatile because onStartCommand and onDestroy
	 * read it on the main thread while the worker thread writes it.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Nothing in this class sets this back to false, so one cancel affects every later request
	 * this instance handles.
	 */
	private volatile boolean cancelled;
	
	public static final String LOAD_PLAYLIST_ACTION = "com.weltavik.sdfasfawetqads.Audio282825.PlaylistManager.action.LOAD";
	public static final String CANCEL_ACTION = "com.weltavik.sdfasfawetqads.Audio282825.PlaylistManager.action.CANCEL";
	public static final String SAVE_PLAYLIST_ACTION = "com.weltavik.sdfasfawetqads.Audio282825.PlaylistManager.action.SAVE";
	public static final String EXPAND_PLAYLIST_ACTION = "com.weltavik.sdfasfawetqads.Audio282825.PlaylistManager.action.EXPAND";
	
	public static final String FILENAME_EXTRA = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME";
	public static final String MAX_AGE_EXTRA = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String FILES_RES_ID_EXTRA = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILES_RES_ID";
	public static final String TITLES_RES_ID_EXTRA = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID_EXTRA = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID_EXTRA = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String SAVE_AFTER_EXPAND_EXTRA = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String PLAYLIST_ID_EXTRA = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.PLAYLIST_ID";
	public static final String STATUS_EXTRA = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS";
	
	public static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.weltavik.sdfasfawetqads.Audio282825.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_LOADED_BROADCAST = "com.weltavik.sdfasfawetqads.Audio282825.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_SAVED_BROADCAST = "com.weltavik.sdfasfawetqads.Audio282825.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String PLAYLIST_EXPANDED_BROADCAST = "com.weltavik.sdfasfawetqads.Audio282825.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	public static final String ERROR_BROADCAST = "com.weltavik.sdfasfawetqads.Audio282825.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Name of the preferences file. Together with STATUS_PREF it is the only place the status
	 * outlives this service instance.
	 */
	private static final String PREFS_TAG = "com.weltavik.sdfasfawetqads.Audio282825.PlaylistManager";

	private static final String STATUS_PREF = "STATUS";


	
	/**
	 * Static, so a loaded or expanded playlist stays available to getPlaylist after this service
	 * instance is destroyed.
	 */
	private static volatile Playlist currentPlaylist;
	
	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
	static void setPlaylist(final Playlist iPL) {
	    currentPlaylist = iPL;
	}

	static boolean isExpanding(final ContextWrapper iCtxtWrapper) {
		final PlaylistStatus theCurrentStatus = getStatus(iCtxtWrapper);
		return theCurrentStatus == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here, and isSaving counts it as saving too, because an expand
	 * request can end in a save.
	 */
	static boolean isLoading(final ContextWrapper iCtxtWrapper) {
		final PlaylistStatus theCurrentStatus = getStatus(iCtxtWrapper);
		return theCurrentStatus == PlaylistStatus.LOADING
			|| theCurrentStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(final ContextWrapper iCtxtWrapper) {
		final PlaylistStatus theCurrentStatus = getStatus(iCtxtWrapper);
		return theCurrentStatus == PlaylistStatus.SAVING
			|| theCurrentStatus == PlaylistStatus.EXPANDING;
	}
	
	// Reads the last status persisted by setStatus
	static PlaylistStatus getStatus(final ContextWrapper iCtxtWrapper) {
		PlaylistStatus theStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences thePrefs = iCtxtWrapper.getSharedPreferences(PREFS_TAG, MODE_PRIVATE);
		if (thePrefs != null && thePrefs.contains(STATUS_PREF)) {
			// valueOf throws IllegalArgumentException if the stored string names no PlaylistStatus
			// constant.
			theStatus = PlaylistStatus.valueOf(thePrefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
		}

		return theStatus;
	}
	
	public Audio282825_PlaylistManager() {
		super("Audio282825_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(final Intent iIntent,
							  final int iFlags,
							  final int iStartId)
	{
		// This runs before the intent is queued. A cancel can therefore reach a loader or expander
		// that is busy inside onHandleIntent instead of waiting behind it.
		if (iIntent != null && CANCEL_ACTION.equals(iIntent.getAction())) {
			cancelled = true;
			if (playlistStore != null) {
				playlistStore.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
			}
			
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			
			stopSelf();
		}
		
		// The CANCEL intent is still queued here. onHandleIntent just ignores it.
		return super.onStartCommand(iIntent, iFlags, iStartId);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is writing is left alone during SAVING, so destroying the service does not
		// cut off a save in progress.
		if (status != PlaylistStatus.SAVING && playlistStore != null) {
			if (playlistStore.isLoading() || playlistStore.isSaving()) {
				playlistStore.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isStarted() || playlistExpander.isExpanding()) {
				playlistExpander.cancel();
			}
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String anAction = intent.getAction();
			if (LOAD_PLAYLIST_ACTION.equals(anAction)) {
				
				setStatus(PlaylistStatus.LOADING);
				
				final String theFileName = intent.getStringExtra(FILENAME_EXTRA);
				// If no max age is supplied, anything older than one day is treated as stale.
				final long theMaxAge = intent.getLongExtra(MAX_AGE_EXTRA, DateUtils.DAY_IN_MILLIS);
				if (theFileName != null && !"".equals(theFileName)) {
					// On the not-loaded path, loadPlaylist has left status at STALE, NOT_FOUND or
					// ERROR_LOADING.
					final Playlist aLoadedPlaylist = loadPlaylist(theFileName, theMaxAge);
				
					// If we were cancelled, report the cancellation instead of the result
					if (cancelled || (playlistStore != null && playlistStore.isCancelled())
	 					|| (playlistExpander != null && playlistExpander.isCancelled()))
					{
						// Any one of the three cancel signals wins, even if a playlist was
						// returned.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(theFileName, null);
					} else {
						if (aLoadedPlaylist != null) {
							// send the loaded broadcast if necessary
							if (aLoadedPlaylist != null) {
								final Intent theLoadedIntent = new Intent();
								
								theLoadedIntent.setAction(PLAYLIST_LOADED_BROADCAST);
								theLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								// Assigned before sending so that receivers calling getPlaylist
								// see the new playlist.
								currentPlaylist = aLoadedPlaylist;
								
								theLoadedIntent.putExtra(FILENAME_EXTRA, theFileName);
								
								sendBroadcast(theLoadedIntent);
							}
						} else {
							final Intent theNotLoadedIntent = new Intent();
							
							theNotLoadedIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
							theNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Carries the status left by loadPlaylist: STALE, NOT_FOUND or
							// ERROR_LOADING.
							theNotLoadedIntent.putExtra(STATUS_EXTRA, status.name());
							theNotLoadedIntent.putExtra(FILENAME_EXTRA, theFileName);
							
							sendBroadcast(theNotLoadedIntent);
						}
					}
				} else {
					// A missing or empty file name is reported as a load error without touching
					// the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(theFileName, null);
				}
			} else if (EXPAND_PLAYLIST_ACTION.equals(anAction)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				// Snapshot of the static field, so a concurrent setPlaylist cannot change the
				// source partway through.
				final Playlist theSourcePlaylist = currentPlaylist;
				if (theSourcePlaylist != null) {
					Playlist aPLExpanded = null;
					final String aPListId = theSourcePlaylist.id;
					// An absent extra gives 0 for that array's resource id. The four arrays are
					// passed to addTracks in this order: files, titles, descriptions, track types.
					final int theFilesArrayResId =
							intent.getIntExtra(FILES_RES_ID_EXTRA, 0),
							 theTitlesArrayResId =
									intent.getIntExtra(TITLES_RES_ID_EXTRA, 0),
							 theDescriptionsArrayResId =
									intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0),
							 theTrackTypesArrayResId =
									intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					
					final String theFileName =
								intent.getStringExtra(FILENAME_EXTRA);
					boolean shouldSave = false;
					// A null name passes this test, so with SAVE_AFTER_EXPAND set savePlaylist
					// still runs and ends in ERROR_SAVING.
					if (!"".equals(theFileName)) {
						shouldSave =
							intent.getBooleanExtra(SAVE_AFTER_EXPAND_EXTRA, false);
					}
					
					// if we were cancelled don't bother expanding this puppy
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, theSourcePlaylist.id);
						return;
					}
					else if (theSourcePlaylist != null) {
						final Resources theRsrc = getResources();
						if (theRsrc != null) {
							playlistExpander = new Playlist.PlaylistExpander(theSourcePlaylist.id,
																			 theSourcePlaylist.name);
							if (playlistExpander != null) {
								final String [] theFiles = theRsrc.getStringArray(theFilesArrayResId),
												 theTitles = theRsrc.getStringArray(theTitlesArrayResId),
												 theDescriptions = theRsrc.getStringArray(theDescriptionsArrayResId),
												 theTrackTypes = theRsrc.getStringArray(theTrackTypesArrayResId);
								
								// Metadata is copied from the source playlist before build so that
								// the expanded playlist keeps it.
								playlistExpander.description = theSourcePlaylist.description;
								playlistExpander.author = theSourcePlaylist.author;
								playlistExpander.category = theSourcePlaylist.category;
								
								final Playlist thePlaylist =
									playlistExpander.addTracks(theFiles, theTitles, theDescriptions, theTrackTypes).build();
								aPLExpanded = thePlaylist;
							}
						}
					}
					
					// Checked after build because a cancel from onStartCommand can land while
					// addTracks or build is running.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, aPListId);
					} else if (aPLExpanded != null) {
						
						// If the save below runs, it overwrites EXPANDED with SAVING and then
						// SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						
						if (aPLExpanded != null) {
							final Intent theLoadedIntent = new Intent();
							
							theLoadedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
							theLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							currentPlaylist = aPLExpanded;

							// Receivers get only the id. They fetch the expanded playlist through
							// getPlaylist.
							theLoadedIntent.putExtra(PLAYLIST_ID_EXTRA, aPLExpanded.id);
						
							sendBroadcast(theLoadedIntent);
						}
						
						if (shouldSave) {
							savePlaylist(aPLExpanded, theFileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, aPListId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (SAVE_PLAYLIST_ACTION.equals(anAction)) {
				// savePlaylist sets SAVING again itself. This earlier call marks the request as a
				// save even when savePlaylist rejects its inputs.
				setStatus(PlaylistStatus.SAVING);
				
				final String theFileName = intent.getStringExtra(FILENAME_EXTRA);
				
				savePlaylist(currentPlaylist, theFileName);
			} else if (CANCEL_ACTION.equals(anAction)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when it is fresh, and leaves the outcome in status. The current time
	 * is taken before the read, so the age is measured against the start of the request.
	 */
	private Playlist loadPlaylist(final String theFileName, final long iMaxAge) {
		Playlist thePlaylist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				final long theCurrentTime = System.currentTimeMillis();
				playlistStore.read(this, theFileName);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					final long theTimeStamp = playlistStore.timestamp;
					
					// check to see if it's age is greater than the max age
					final long theAge = theCurrentTime - theTimeStamp;
					// Example: with maxAge 86,400,000 and a stored timestamp two days old, the age
					// is 172,800,000, which is more than maxAge, so the result is STALE and null.
					// A timestamp in the future gives a negative age and is also stale. A maxAge
					// of zero or less skips the check.
					if (iMaxAge > 0 && (theAge < 0 || theAge > iMaxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						thePlaylist = playlistStore.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (!playlistStore.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return thePlaylist;
	}
	
	/**
	 * Only the successful write returns early. A null playlist, a null or empty name, or an
	 * IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist iPlaylist,
							  final String theFileName)
	{
		if (iPlaylist != null
			&& theFileName != null && !"".equals(theFileName))
		{
			// With status at SAVING, onDestroy will not cancel this loader while it writes.
			setStatus(PlaylistStatus.SAVING);
			
			// The loader is built from the playlist so that write can serialize it. This replaces
			// any loader left over from an earlier load.
			playlistStore =
		       new Playlist.PlaylistLoader(iPlaylist);
			
			if (playlistStore != null) {
				try {
					playlistStore.write(this, theFileName);
					
					// Set before the broadcast, so a receiver that calls getStatus sees SAVED.
					setStatus(PlaylistStatus.SAVED);
					
					final Intent theLoadedIntent = new Intent();
					
					theLoadedIntent.setAction(PLAYLIST_SAVED_BROADCAST);
					theLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					theLoadedIntent.putExtra(FILENAME_EXTRA, theFileName);
					
					sendBroadcast(theLoadedIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(theFileName, null);
	}
	
	// Keeps the status in memory and persists it for getStatus
	private void setStatus(final PlaylistStatus iNewStatus) {
		status = iNewStatus;
		final SharedPreferences thePrefs = 
			getSharedPreferences(PREFS_TAG, MODE_PRIVATE);
		if (thePrefs != null) {
			final SharedPreferences.Editor theEditor =
				thePrefs.edit();
			if (theEditor != null) {
				theEditor.putString(STATUS_PREF, iNewStatus.name());
				theEditor.commit();
			}
		}
	}
	
	/**
	 * The status extra comes from the field, so callers set the failure status first. The file
	 * name and playlist id are added only when present.
	 */
	private void broadcastError(final String iFileName,
								final String iPlaylistId) {
		final Intent theErrIntent = new Intent();
		
		theErrIntent.setAction(ERROR_BROADCAST);
		theErrIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		theErrIntent.putExtra(STATUS_EXTRA, status.name());
		if (iFileName != null) {
			theErrIntent.putExtra(FILENAME_EXTRA, iFileName);
		}
		if (iPlaylistId != null) {
			theErrIntent.putExtra(PLAYLIST_ID_EXTRA, iPlaylistId);
		}
		
		sendBroadcast(theErrIntent);
	}
	
	
}
