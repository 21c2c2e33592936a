/*
 * Runs playlist jobs on the IntentService worker thread. ACTION_LOAD reads a playlist file and
 * checks its age. ACTION_EXPAND builds a new playlist from the current one and four string-array
 * resources. ACTION_SAVE writes the current playlist to a file. Each step records its
 * PlaylistStatus in a field and in shared preferences, so other components can check progress
 * through the static helpers without binding. Results go out as broadcasts, and a successful load
 * or expand replaces the static current playlist, while ACTION_CANCEL is handled on the main
 * thread ahead of the queue and flags the active loader or expander.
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

public class Audio282758_PlaylistManager extends IntentService 
{
	
	
	
	/**
	 * Intent actions the service accepts; CANCEL is acted on in onStartCommand and the other three
	 * in onHandleIntent.
	 */
	public static final String ACTION_CANCEL = "com.weltavik.sdfasfawetqads.Audio282758.PlaylistManager.action.CANCEL";
	public static final String ACTION_LOAD = "com.weltavik.sdfasfawetqads.Audio282758.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.weltavik.sdfasfawetqads.Audio282758.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.weltavik.sdfasfawetqads.Audio282758.PlaylistManager.action.SAVE";
	/**
	 * Extra keys read from incoming intents; FILENAME, PLAYLIST_ID and STATUS are also put on
	 * outgoing broadcasts.
	 */
	public static final String EXTRA_FILENAME = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static final String EXTRA_FILES_RES_ID = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	public static final String EXTRA_PLAYLIST_ID = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.PLAYLIST_ID";
	
	public static final String EXTRA_STATUS = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS";
	
	/**
	 * Actions of the broadcasts sent for each outcome; each broadcast also carries the category
	 * below.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = "com.weltavik.sdfasfawetqads.Audio282758.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.weltavik.sdfasfawetqads.Audio282758.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.weltavik.sdfasfawetqads.Audio282758.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.weltavik.sdfasfawetqads.Audio282758.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "com.weltavik.sdfasfawetqads.Audio282758.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_CATEGORY = "android.intent.category.DEFAULT";
	
	/**
	 * Preferences file and key that hold the last status name, written by setStatus and read by
	 * getStoredStatus.
	 */
	public static final String PREFS_NAME = "com.weltavik.sdfasfawetqads.Audio282758.PlaylistManager";
	public static final String PREFS_STATUS = "STATUS";
	
	
	
	/**
	 * Static, so the playlist lasts beyond a single service instance and is shared with callers of
	 * getCurrentPlaylist; volatile because the worker thread writes it while other threads read
	 * it.
	 */
	private static volatile Playlist currentPlaylist = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by ACTION_CANCEL and read by the worker; a new service instance
	 * starts with false.
	 */
	private volatile boolean cancelled;
	/**
	 * The most recent loader and expander are kept so that cancel and onDestroy can reach the one
	 * in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	
	
	public Audio282758_PlaylistManager()
	{
		super("Audio282758_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
	 * stored text names no PlaylistStatus constant.
	 */
	static PlaylistStatus getStoredStatus(final ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS))
		{
			final String statusName = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusName);
		}
		return result;
	}
	
	static boolean isExpanding(final ContextWrapper context)
	{
		return (getStoredStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = getStoredStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = getStoredStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static void setCurrentPlaylist(final Playlist p)
	{
		currentPlaylist = p;
	}
	
	/**
	 * Returns null unless the file opens and is fresh enough. Status ends as FRESH, STALE,
	 * NOT_FOUND or ERROR_LOADING, or stays LOADING if the loader is cancelled or failed after open.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
	{
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null)
		{
			try
			{
				final long now = System.currentTimeMillis();
				loader.open(this, filename);
				
				if (!loader.isDone() && !loader.hasFailed())
				{
					// Example with the default one-day limit: a file stamped 25 hours ago has an
					// age above 86400000 and is STALE, and a file stamped 2 hours ago is read; a
					// future timestamp gives a negative age and is also STALE.
					final long age = now - loader.timestamp;
					
					// A limit of zero or less turns off the age check, so any file that opens is
					// read.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						result = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			// Works on a local copy so the volatile field is read once for the write.
			final Playlist.PlaylistLoader l = loader;
			
			if (l == null)
			{
				return;
			}
			
			try
			{
				l.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				// broadcast playlist saved
				final Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_SAVED);
				i.addCategory(BROADCAST_CATEGORY);
				i.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(i);
				
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		// Reached on a null playlist, a null or empty filename, or a failed write; the error
		// broadcast carries ERROR_SAVING and the filename.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(final PlaylistStatus s)
	{
		status = s;
		
		// commit writes synchronously, so the stored status is already current when another
		// component reads it through getStoredStatus.
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				final String statusName = s.name();
				editor.putString(PREFS_STATUS, statusName);
				editor.commit();
			}
		}
	}
	
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(BROADCAST_CATEGORY);
		// Carries the status the caller has just set, so receivers can tell which operation ended
		// and how.
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			i.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(i);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// While status is SAVING the loader is left running so the file write is not cut off; the
		// expander is cancelled in either case.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isLoading() || loader.isSaving()))
			{
				loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so cancel takes
			// effect while a queued job is still running; the intent still passes to super and
			// reaches onHandleIntent, which has no branch for it.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				if (loader != null)
					loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
				
				if (expander != null)
					expander.cancel();
				
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) // load
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (filename != null && !"".equals(filename))
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					
					// The loaded result is dropped if cancel was requested, if the loader reports
					// done, or if an expander was cancelled; the status then becomes
					// CANCELLED_LOADING.
					if (!cancelled && (loader == null || !loader.isDone()) && (expander == null || !expander.isCancelled()))
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								// broadcast playlist loaded
								final Intent i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_LOADED);
								i.addCategory(BROADCAST_CATEGORY);
								currentPlaylist = playlist;
								i.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(i);
							}
						}
						else
						{
							// broadcast playlist not loaded
							final Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							i.addCategory(BROADCAST_CATEGORY);
							// The status is the one loadPlaylist left, such as STALE or NOT_FOUND,
							// so receivers learn why nothing was loaded.
							i.putExtra(EXTRA_STATUS, status.name());
							i.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(i);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) // expand
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist result = null;
				
				final Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					// Id of the source playlist, kept for the error broadcasts sent after the
					// expander runs.
					final String sourceToken = playlist.id;
					// Each resource id must name a string array; the default 0 names no resource,
					// so getStringArray throws Resources.NotFoundException.
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a filename other than the empty string; a null
					// filename passes this check and is then reported as ERROR_SAVING by
					// savePlaylist.
					final boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && !"".equals(filename);
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						final Resources res = getResources();
						if (res != null)
						{
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							
							if (expander != null)
							{
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								final Playlist.PlaylistExpander e = expander;
								// Builds the expanded playlist from the four arrays; the expander
								// is stored in the field first so that cancel can reach it during
								// this call.
								result = e.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Checked before the result, so a cancel during expansion wins over a playlist
					// that was built anyway.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourceToken);
					}
					else if (result != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						if (result != null)
						{
							// broadcast playlist expanded
							final Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(BROADCAST_CATEGORY);
							currentPlaylist = result;
							i.putExtra(EXTRA_PLAYLIST_ID, result.id);
							sendBroadcast(i);
						}
						
						// Saving comes after the EXPANDED broadcast, so listeners receive the
						// expand result before the save outcome.
						if (saveAfterExpanding)
							savePlaylist(result, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourceToken);
					}
				}
				else
				{
					// There is no current playlist to expand, so the error carries neither a
					// filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) // save
			{
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				setStatus(PlaylistStatus.SAVING);
				// Saves whichever playlist the last load or expand set.
				savePlaylist(currentPlaylist, filename);
			}
		}
	}
}
