/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * each chosen by the intent action, and reports each outcome as a broadcast. Each step records a
 * PlaylistStatus both in a field and in private shared preferences, so other components can query
 * progress through the static helpers. A successful LOAD or EXPAND becomes the static current
 * playlist, and later EXPAND and SAVE requests work on it, so they need a prior LOAD or a
 * setCurrentPlaylist call. Cancellation arrives through onStartCommand on the main thread, and the
 * worker sees it through volatile fields.
 */
package com.weltavik.sdfasfawetqads;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.weltavik.sdfasfawetqads.Playlist.PlaylistExpander;
import com.weltavik.sdfasfawetqads.Playlist.PlaylistLoader;
import com.weltavik.sdfasfawetqads.Playlist.PlaylistLoader.CancelMode;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio282798_PlaylistManager extends IntentService
{ 
	public Audio282798_PlaylistManager()
	{
		// The string names the worker thread of the IntentService.
		super("Audio282798_PlaylistManager");
	}

	@Override
	public void onCreate()
	{ 
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish; only a load or expansion that is still pending or
		// running is cancelled when the service is torn down.
		if 	(	status != PlaylistStatus.SAVING && 
				loader != null && 
				(loader.isLoading() || loader.isPending())
			)
			loader.cancelMode = CancelMode.CANCELLED;
		
		if	(	expander != null &&
				(expander.isPending() || expander.isRunning())
			)
			expander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{ 
		// Cancel is intercepted here, before the intent is queued, because onHandleIntent runs
		// queued intents one after another and would only see the cancel after the running request
		// finished.
		if  (	intent != null &&
				"com.weltavik.sdfasfawetqads.Audio282798.PlaylistManager.action.CANCEL".equals(intent.getAction())
			)
		{
			// The worker checks this in onHandleIntent; nothing in this class sets it back to
			// false, so it stays set for the rest of this service instance.
			cancelRequested = true;
							
			if (loader != null)
				loader.cancelMode = CancelMode.CANCELLED;
			
			if (expander != null)
				expander.cancel();
				
			stopSelf();
		}
		
		// The cancel intent is still passed on and queued, and onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent == null) return;
		
		Playlist playlist = null;
        
        final String action = intent.getAction();
        
        if ("com.weltavik.sdfasfawetqads.Audio282798.PlaylistManager.action.LOAD".equals(action))
        {
        	setStatus(PlaylistStatus.LOADING);
    		
        	final String fileName		= intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME");
        	
        	// Defaults to one day, 86,400,000 ms; a value of zero or less turns the age check off
        	// in loadPlaylistFile.
        	long maxAgeOfStaleFile	= intent.getLongExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60L * 60L * 24L);
        	
        	if 	(	fileName == null ||
        			"".equals(fileName)
        		)        		
        	{
        		setStatus(PlaylistStatus.ERROR_LOADING);
        		broadcastError(fileName, null);
        	}
        	else
        	{
        		playlist = loadPlaylistFile(fileName, maxAgeOfStaleFile);
        		
        		// Cancellation wins over a result: even a non-null playlist is dropped, and an
        		// error broadcast with CANCELLED_LOADING is sent.
        		if	(	cancelRequested ||
	        			(
	    					loader != null &&
	        				loader.isCancelled()
	        			)
        				||
	        			(
	        				expander != null &&
	        				expander.isCancelled()
	        			)
        		    )
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
        		}
        		else
        		if (playlist != null)
        		{
					if (playlist != null)
					{
			    		Intent broadcastIntent = new Intent();
			    		
			    		broadcastIntent.setAction("com.weltavik.sdfasfawetqads.Audio282798.PlaylistManager.broadcast.PLAYLIST_LOADED");
			    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    		
						// Only a load that was not cancelled replaces the shared current playlist.
						currentPlaylist = playlist;

			    		broadcastIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", fileName);

			    		sendBroadcast(broadcastIntent);
					}
        		}
        		else
        		{
		    		// Reached when loadPlaylistFile returned null; the STATUS extra carries
		    		// whatever status loading left behind, such as STALE, NOT_FOUND or
		    		// ERROR_LOADING.
		    		Intent broadcastIntent = new Intent();
		    		
		    		broadcastIntent.setAction("com.weltavik.sdfasfawetqads.Audio282798.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    		
		    		broadcastIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS", status.name());
		    		broadcastIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", fileName);

		    		sendBroadcast(broadcastIntent);
        		}
        	}
        } 
        else 
        if ("com.weltavik.sdfasfawetqads.Audio282798.PlaylistManager.action.EXPAND".equals(action))
        {
        	setStatus(PlaylistStatus.EXPANDING);
        	
        	// Expansion works on the playlist from the last successful LOAD or EXPAND, or the last
        	// setCurrentPlaylist call.
        	playlist = this.currentPlaylist;
        	
        	if (playlist != null)
        	{
	        	// The id is kept here because playlist is replaced by the expansion result, which
	        	// may be null, and the error broadcasts below still need the original id.
	        	final String playlistId = playlist.id;
	        	
	        	// Each id defaults to 0 when its extra is absent; the four arrays are fetched from
	        	// resources and passed together to expand.
	        	final int filesResId 		= intent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILES_RES_ID", 0);
	        	final int titlesResId 		= intent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TITLES_RES_ID", 0);
	        	final int descriptionsResId = intent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	        	final int trackTypesResId 	= intent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	        	
	        	final String fileName = intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME");
	        	
	        	// A null file name passes this test, since "".equals(null) is false, and
	        	// savePlaylist then rejects it with ERROR_SAVING.
	        	final boolean save = 
	        		!"".equals(fileName) &&
	        		intent.getBooleanExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	        		
	        	// A cancel that arrived before expansion started skips the work entirely.
	        	if 	(	cancelRequested
	        		)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
						return;
					}
	        		else
	        	if (playlist != null)
	        	{
	                Resources res = this.getResources();
	                
	                if (res != null)
	                {	
	                	// The new expander is stored in the field so onStartCommand and onDestroy
	                	// can cancel it while expand runs.
	                	expander = new PlaylistExpander(playlist.id, playlist.name);
	                	
						if (expander != null)
						{	
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							
							// Copies the source playlist's url, folder, name and description onto
							// the expander before expand builds the new playlist.
							expander.url = playlist.url;
							expander.folder = playlist.folder;
							expander.name = playlist.name;
							expander.description = playlist.description;

		                	playlist = expander.expand(files, titles, descriptions, trackTypes).build();	
						}
						else
							playlist = null;
			        }
	                else
	                	playlist = null;
	        	}
	        	else
	        		playlist = null;
		        
				// Cancellation is checked before the result, so a cancelled expansion reports
				// CANCELLED_EXPANDING even if a playlist was built.
				if (	expander != null && 
						expander.isCancelled()
					)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (playlist != null)
				{
	        		setStatus(PlaylistStatus.EXPANDED);
					
		    		if (playlist != null)
		    		{
			    		Intent broadcastIntent = new Intent();
			    		
			    		broadcastIntent.setAction("com.weltavik.sdfasfawetqads.Audio282798.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    		

			    		// The expanded playlist replaces the shared current playlist before the
			    		// broadcast is sent, so receivers that call getCurrentPlaylist see it.
			    		currentPlaylist = playlist;
			    		
			    		
			    		broadcastIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			    		
			    		sendBroadcast(broadcastIntent);
		    		}
	        		
		    		// Saving runs after the EXPANDED broadcast, so a successful expand with saving
		    		// sends two broadcasts: expanded first, then saved or error.
		    		if (save)
		    			savePlaylist(playlist, fileName);
				} 
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
        	}
        	else
        	{
        		// There is no current playlist, so the error broadcast carries neither a file name
        		// nor an id.
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, null);
        	}
        } 
        else 
        if ("com.weltavik.sdfasfawetqads.Audio282798.PlaylistManager.action.SAVE".equals(action))
        {
        	setStatus(PlaylistStatus.SAVING);
        	
        	// SAVE writes whatever the current playlist is; savePlaylist reports ERROR_SAVING when
        	// it is null or when the file name is null or empty.
        	playlist = currentPlaylist;
        	
        	final String fileName = intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME");
        	
        	savePlaylist(playlist, fileName); 
        }
        else 
        if ("com.weltavik.sdfasfawetqads.Audio282798.PlaylistManager.action.CANCEL".equals(action))
        {
        	// cancelling is handled in onStartCommand
        }
	}
	
	/**
	 * Writes the playlist through a new PlaylistLoader and broadcasts PLAYLIST_SAVED on success.
	 * Invalid input and an IOException both fall through to the shared ERROR_SAVING path at the
	 * end; the early return keeps a success from reaching it.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if	(	playlist != null &&
				fileName != null &&
				!"".equals(fileName)
			)
		{
			setStatus(PlaylistStatus.SAVING);
			
        	// Replacing the loader field while the status is SAVING means onDestroy will not
        	// cancel this save.
        	loader = new PlaylistLoader(playlist);
        	
    		if (loader != null)
    			try
    			{
    				loader.save(this, fileName);
    				
    				setStatus(PlaylistStatus.SAVED);
    				
		    		Intent broadcastIntent = new Intent();
		    		
		    		broadcastIntent.setAction("com.weltavik.sdfasfawetqads.Audio282798.PlaylistManager.broadcast.PLAYLIST_SAVED");
		    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    		
		    		broadcastIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", fileName);
		    		
		    		sendBroadcast(broadcastIntent);
    				
    				return;
    			}
    			catch (IOException e)
    			{
    				e.printStackTrace();
    			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * Returns the playlist only when the file exists, loads without error or cancellation and is
	 * fresh enough; every other outcome returns null and leaves the reason in the status.
	 */
	private Playlist loadPlaylistFile(String fileName, long maxAgeOfStaleFile) 
	{	
		Playlist playlist = null;
                
        loader = new PlaylistLoader();
        
      	if (loader != null)
      		try
      		{
      			long elapsedTime = 0;
      			
      			// The time is taken before loading, so the age measures the file timestamp against
      			// the moment the request started.
      			final long now = System.currentTimeMillis();
      			
      			// The timestamp read by the age check is taken from the loader after this call;
      			// the playlist itself comes from the later load(this) call.
      			loader.load(this, fileName);
      			      		
	      		if	(	!loader.isCancelled() &&
	        			!loader.hasError()
	        		)
	      		{
	      			elapsedTime = now - loader.timestamp;
	
	      			// With the default one-day limit, a timestamp two days old gives 172,800,000
	      			// ms, which is above 86,400,000, so the file is STALE and null is returned. A
	      			// timestamp in the future gives a negative age and is also stale.
	      			if	(	maxAgeOfStaleFile > 0L &&
	      					(
	      						elapsedTime < 0L ||
	      						elapsedTime > maxAgeOfStaleFile
	      					)
	      				)
	      			{
	      				setStatus(PlaylistStatus.STALE);
	      			}
	        		else
	        		{
	        			playlist = loader.load(this);
	
	    				setStatus(PlaylistStatus.FRESH);
	        		}
	      		}
      		}
      		catch (FileNotFoundException e) 
      		{
      			// FileNotFoundException extends IOException, so it must be caught first to get its
      			// own NOT_FOUND status.
      			setStatus(PlaylistStatus.NOT_FOUND);
      		}
			catch (IOException e) 
			{	
				e.printStackTrace();
				
	      		setStatus(PlaylistStatus.ERROR_LOADING);
			}
      	
      	return playlist;
	}

	
	private static final String PREFERENCES_FILE_PLAYLIST_MANAGER = "com.weltavik.sdfasfawetqads.Audio282798.PlaylistManager";
	private static final String PREFERENCES_TAG1_PLAYLIST_MANAGER = "STATUS";

	/**
	 * The field serves this instance's broadcasts. The preference is written with commit, which
	 * finishes before returning, so a later getStatus call sees the new value.
	 */
	private void setStatus(PlaylistStatus status_)
	{
		status = status_;
		
    	SharedPreferences prefs = this.getSharedPreferences(PREFERENCES_FILE_PLAYLIST_MANAGER, MODE_PRIVATE);
    	
    	if (prefs != null)
    	{
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null)
    		{
    			editor.putString(PREFERENCES_TAG1_PLAYLIST_MANAGER, status_.name());
	    			
	    		editor.commit();
    		}
    	}
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status_ = PlaylistStatus.UNKNOWN;
		
    	SharedPreferences prefs = contextWrapper.getSharedPreferences(Audio282798_PlaylistManager.PREFERENCES_FILE_PLAYLIST_MANAGER, MODE_PRIVATE);
    	
    	if (prefs != null)
    		if (prefs.contains(Audio282798_PlaylistManager.PREFERENCES_TAG1_PLAYLIST_MANAGER))
    			status_ = PlaylistStatus.valueOf(prefs.getString(Audio282798_PlaylistManager.PREFERENCES_TAG1_PLAYLIST_MANAGER, PlaylistStatus.UNKNOWN.name()));
	
    	return status_;
	}
	
	/**
	 * The STATUS extra is taken from the status field, so callers set the error status first; file
	 * name and id are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		
		broadcastIntent.setAction("com.weltavik.sdfasfawetqads.Audio282798.PlaylistManager.broadcast.ERROR");		
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		

		broadcastIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS", status.name());
		
		if (fileName != null)
			broadcastIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", fileName);
		
		if (playlistId != null)
			broadcastIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		
		sendBroadcast(broadcastIntent);
	}

	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * These helpers read the stored status, so they reflect the last value written even after the
	 * service instance that wrote it is gone.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		final PlaylistStatus status_ = getStatus(contextWrapper);
		
		return (status_ == PlaylistStatus.LOADING || status_ == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		final PlaylistStatus status_ = getStatus(contextWrapper);
		
		return (status_ == PlaylistStatus.SAVING || status_ == PlaylistStatus.EXPANDING);
	}

	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private volatile boolean cancelRequested;
	
	private volatile PlaylistLoader	loader;
	private volatile PlaylistExpander	expander;
	/**
	 * Static, so the playlist outlives each service instance and other classes in the package can
	 * reach it through the accessors below.
	 */
	private static volatile Playlist currentPlaylist;
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void 	setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
}
