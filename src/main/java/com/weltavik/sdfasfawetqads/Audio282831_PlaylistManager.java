package com.weltavik.sdfasfawetqads;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * {@link IntentService} subclass to load, expand and save a playlist in the background.
 */
public class Audio282831_PlaylistManager extends IntentService
{
	/** The file name + path of the playlist to load/expand/save. */
	public static final String EXTRA_FILENAME = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME";
	/** Maximum age in milliseconds for a loaded playlist. Loaded playlists older than this value will be considered stale. Set to zero or a negative value to ignore the age of loaded playlists. */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/** The id of the playlist involved. */
	public static final String EXTRA_PLAYLIST_ID = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.PLAYLIST_ID";
	/** The status of the playlist when an operation failed. */
	public static final String EXTRA_STATUS = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS";
	/** String resource id containing an array of file names. */
	public static final String EXTRA_FILES_RES_ID = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILES_RES_ID";
	/** String resource id containing an array of titles, corresponding to the files populated into the array resource id in EXTRA_FILES_RES_ID. */
	public static final String EXTRA_TITLES_RES_ID = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.TITLES_RES_ID";
	/** String resource id containing an array of descriptions, corresponding to the files populated into the array resource id in EXTRA_FILES_RES_ID. */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/** String resource id containing an array of track types, corresponding to the files populated into the array resource id in EXTRA_FILES_RES_ID. */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/** Whether or not to save the playlist file after expanding, only valid for the expand action. */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/** Broadcast when playlist has been successfully saved. */
	public static final String BROADCAST_PLAYLIST_SAVED = "com.weltavik.sdfasfawetqads.Audio282831.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/** Broadcast when playlist has been successfully loaded. */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.weltavik.sdfasfawetqads.Audio282831.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/** Broadcast when playlist didn't load. */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.weltavik.sdfasfawetqads.Audio282831.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/** Broadcast when playlist has been successfully expanded. */
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.weltavik.sdfasfawetqads.Audio282831.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/** Broadcast when an error of some sort has occurred (cannot save, cannot load, etc.). */
	public static final String BROADCAST_ERROR = "com.weltavik.sdfasfawetqads.Audio282831.PlaylistManager.broadcast.ERROR";
	/** Load playlist */
	private static final String ACTION_LOAD = "com.weltavik.sdfasfawetqads.Audio282831.PlaylistManager.action.LOAD";
	/** Save playlist */
	private static final String ACTION_SAVE = "com.weltavik.sdfasfawetqads.Audio282831.PlaylistManager.action.SAVE";
	/** Cancel current job */
	private static final String ACTION_CANCEL = "com.weltavik.sdfasfawetqads.Audio282831.PlaylistManager.action.CANCEL";
	/** Expand playlist. */
	private static final String ACTION_EXPAND = "com.weltavik.sdfasfawetqads.Audio282831.PlaylistManager.action.EXPAND";
	/** The current playlist being worked on by this service. */
	private static volatile Playlist currentPlaylist;
	/** Used to save/load playlists. */
	private volatile Playlist.PlaylistLoader playlistStorage;
	/** Used to expand playlists. */
	private volatile Playlist.PlaylistExpander playlistExpander;
	/** Whether loading/saving/expanding playlist should be cancelled. */
	private volatile boolean cancelled;
	/** Keeps track of the status of the playlist. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Empty constructor called by the OS.
	 */
	public Audio282831_PlaylistManager()
	{
		// The name passed to IntentService names its worker thread; onHandleIntent runs there, one
		// intent at a time.
		super("Audio282831_PlaylistManager");
	}

	/**
	 * Get the current playlist in this service.
	 * @return Current playlist in this service.
	 */
	static Playlist getCurrentPlaylist()
	{
		// Static, so it outlives a single service instance. Only a successful load or expand
		// replaces it.
		return currentPlaylist;
	}
	
	/**
	 * Load playlist from storage.
	 * @param fileName The file name + path of the playlist to load.
	 * @param expectedMaxAge The expected max age of the playlist. The loaded playlist will have its status marked as stale if the age is older than this value; zero or less ignores the age.
	 * @return Loaded playlist, or null.
	 */
	private Playlist loadPlaylist(String fileName, long expectedMaxAge)
	{
		Playlist results = null;
		
		// load playlist
		playlistStorage = new Playlist.PlaylistLoader();
		if (playlistStorage != null)
		{
			try
			{
				// The clock is read before loading, so age is measured from the start of the load.
				// For example, if savedTime is 1000 and currentTime is 5000, age is 4000 ms, which
				// passes the default limit of 86400000.
				long currentTime = System.currentTimeMillis();
				playlistStorage.load(this, fileName);
				// A cancelled or failed load leaves the status unchanged and returns null.
				if (!playlistStorage.isCancelled() && !playlistStorage.hasFailed())
				{
					long age = currentTime - playlistStorage.timestamp;
					// A negative age (saved time later than now) counts as stale unless
					// expectedMaxAge is zero or less. A stale playlist is never returned.
					if (expectedMaxAge <= 0 || (age >= 0 && age <= expectedMaxAge))
					{
						results = playlistStorage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return results;
	}
	
	/**
	 * Gets whatever status was last saved by a PlaylistManager instance. Used by other components to see whether playlist is busy.
	 * @param contextWrapper Context of calling component.
	 * @return Status of the playlist.
	 */
	static PlaylistStatus getSavedStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus results = PlaylistStatus.UNKNOWN;
		
		// The prefs file name and the "STATUS" key must match setStatus. A stored name that
		// matches no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.weltavik.sdfasfawetqads.Audio282831.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains("STATUS")){
            	results = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        
		return results;
	}

	/**
	 * Set the playlist to use in this service.
	 * @param playlist assigned to use in this service.
	 */
	static void setCurrentPlaylist(Playlist playlist){
		Audio282831_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Save playlist to storage.
	 * @param playlist Playlist to save.
	 * @param fileName The file path + name of the file to save the playlist to.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		// A null playlist or a null or empty file name skips saving and falls through to
		// ERROR_SAVING with an error broadcast.
		if (playlist != null && fileName != null && !"".equals(fileName))
		{
			setStatus(PlaylistStatus.SAVING);
			
			// save playlist
			playlistStorage = new Playlist.PlaylistLoader(playlist);
			if(playlistStorage==null) return;
			
			try
			{
				playlistStorage.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				
				// broadcast that the playlist was saved
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
				this.sendBroadcast(broadcastIntent);

				// Returning here keeps a successful save away from the error path below.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		// Reached on invalid arguments or when save throws IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		
		// broadcast the error
		broadcastError(fileName, null); 
	}
	
	/**
	 * Set the status of the playlist and persist it.
	 * @param status New status of the playlist.
	 */
	private void setStatus(PlaylistStatus status)
	{
		// broadcastError reads this field, so setStatus has to run before any error broadcast.
		this.status = status;
		
		SharedPreferences prefs = this.getSharedPreferences("com.weltavik.sdfasfawetqads.Audio282831.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
	            editor.putString("STATUS", status.name());
	            // commit writes synchronously, so other components reading getSavedStatus see the
	            // new status before the next broadcast goes out.
	            editor.commit();
            }
        }
	}
	
	/**
	 * Broadcast an error.
	 * @param fileName Name of the file involved in the error.
	 * @param playlistId Id of the playlist involved in the error.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent broadcastErrorIntent = new Intent();
		broadcastErrorIntent.setAction(BROADCAST_ERROR);
		broadcastErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastErrorIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (fileName != null){
			broadcastErrorIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null)
		{
			broadcastErrorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.sendBroadcast(broadcastErrorIntent);
	}
	
	/**
	 * Checks whether the playlist is being expanded.
	 * @param contextWrapper Context of the calling component.
	 * @return True if expanding, else false.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getSavedStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Checks whether the playlist is still being loaded or expanded.
	 * @param contextWrapper Context of the calling component.
	 * @return True if loading or expanding, else false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus savedStatus = getSavedStatus(contextWrapper); 
		return savedStatus == PlaylistStatus.LOADING || savedStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks whether the playlist is still being saved or expanded.
	 * @param contextWrapper Context of the calling component.
	 * @return True if saving or expanding, else false.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus savedStatus = getSavedStatus(contextWrapper); 
		return savedStatus == PlaylistStatus.SAVING || savedStatus == PlaylistStatus.EXPANDING;
	}

	/*
	 * Initializes the service.
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	/**
	 * Handles clean-up when service is destroyed.
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		// While the status is SAVING the loader is left alone. Otherwise a loader that is still
		// loading or saving is cancelled. The expander is cancelled in every case.
		if (this.status != PlaylistStatus.SAVING)
		{
			if (playlistStorage != null)
			{
				if (playlistStorage.isLoading() || playlistStorage.isSaving())
				{
					playlistStorage.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
				}
			}
		}
		if (playlistExpander != null)
		{
			if (playlistExpander.isWaiting() || playlistExpander.isRunning())
			{
				playlistExpander.cancel();
			}
		}
		
		super.onDestroy();
	}

	/*
	 * Parses the Intent and takes appropriate action based on the Intent's action.
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				this.setStatus(PlaylistStatus.LOADING);

				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, the maximum age is 86400000 ms, which is 24 hours.
				final long expectedMaxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (fileName != null && !"".equals(fileName)) {
					
					Playlist tempPlaylist = this.loadPlaylist(fileName, expectedMaxAge);
					
					// Any of the three cancellation signals turns the result into
					// CANCELLED_LOADING, even if a playlist was loaded.
					if (!this.cancelled && (this.playlistStorage == null || !this.playlistStorage.isCancelled()) && (this.playlistExpander == null || !this.playlistExpander.isCancelled())) {
						if (tempPlaylist != null) {
							// Playlist file was loaded

							if (tempPlaylist != null){
	
								// Broadcast loaded playlist
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);							
								// currentPlaylist is replaced before the broadcast, so receivers
								// that read it see the new playlist.
								currentPlaylist = tempPlaylist;
								broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
								this.sendBroadcast(broadcastIntent);
							}

						} else {
							// Playlist file was not loaded
							
							// broadcast that unable to load playlist
							Intent broadcastNotLoadedIntent = new Intent();
							broadcastNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is NOT_FOUND, STALE or ERROR_LOADING. It is still
							// LOADING if the loader failed without throwing.
							broadcastNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastNotLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
							this.sendBroadcast(broadcastNotLoadedIntent);
						} 
					} else {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						// broadcast that loading was cancelled
						broadcastError(fileName, null);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);

					// broadcast that there is no file to load
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);

				// expand tracks in playlist that are empty
				Playlist tempPlaylist = currentPlaylist;
				String playlistId = null;
				if (tempPlaylist != null){
					playlistId = tempPlaylist.id;
					
					// Every resource id defaults to 0. getStringArray throws
					// Resources.NotFoundException for an id that does not exist, so callers must
					// supply all four.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this check. savePlaylist then rejects it and reports
					// ERROR_SAVING.
					final boolean goAutoSave = (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					// The cancelled flag is checked only once, before expanding starts.
					if (cancelled){
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						// broadcast cancelled
						broadcastError(null, tempPlaylist.id);
						tempPlaylist = null;
						return;
					} else {

						// Get all expanded file paths
						if (tempPlaylist != null){
							Resources resources = this.getResources();
							if (resources != null){
								// The expanded playlist keeps the id and name of the current one.
								// Description, author, genre and cover art are copied over below.
								playlistExpander = new Playlist.PlaylistExpander(tempPlaylist.id, tempPlaylist.name);
								if (playlistExpander != null){
									Playlist expandedPlaylist = null; 
									
									String[] filePaths = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									playlistExpander.description = tempPlaylist.description;
									playlistExpander.author = tempPlaylist.author;
									playlistExpander.category = tempPlaylist.category;
									playlistExpander.artwork = tempPlaylist.artwork;
									// According to the extra docs, titles, descriptions and track
									// types correspond by index to filePaths.
									expandedPlaylist = playlistExpander.expand(filePaths, titles, descriptions, trackTypes).build();
									tempPlaylist = expandedPlaylist;
								} else {
									tempPlaylist = null;
								}
							} else {
								tempPlaylist = null;
							}
						}						
					} 
					
					// Cancellation of the expander takes priority over any result it produced.
					if (this.playlistExpander != null && this.playlistExpander.isCancelled()){
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						// broadcast the cancellation
						broadcastError(null, playlistId);
					} else if (tempPlaylist != null){
						this.setStatus(PlaylistStatus.EXPANDED);

						if (tempPlaylist != null) {
							// broadcast expanded playlist
							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = tempPlaylist;
							playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, tempPlaylist.id);
							this.sendBroadcast(playlistExpandedIntent);
						}
						
						if (goAutoSave){ 
							// Saving starts only after the EXPANDED broadcast. The status then
							// moves on to SAVING, followed by SAVED or ERROR_SAVING.
							savePlaylist(tempPlaylist, fileName);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						
						// broadcast error for expanding
						broadcastError(null, playlistId);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					// broadcast error for expanding
					broadcastError(null, playlistId);
				}	
			} else if (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);

				// save playlist
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Pass along service start call to super class.
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 * @param intent Intent object created in Activity. Used to check for cancel status and to access any additional data.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// a job that is already running on the worker thread.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Set the cancel flag so that the service can exit when appropriate
			this.cancelled = true;
			if (this.playlistStorage != null)
			{
				this.playlistStorage.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
			}
			if (this.playlistExpander != null)
			{
				this.playlistExpander.cancel();
			}
			// stopSelf with no id stops the service even if other intents are still queued. This
			// instance keeps its cancelled flag set.
			stopSelf();			
		}
		// The cancel intent is still queued here, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
