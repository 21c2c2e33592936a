/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It records each step as a PlaylistStatus in an instance field and in private SharedPreferences,
 * so other components can poll progress through the static readStatus helpers. Each request ends
 * in a broadcast with the default category: loaded, not loaded, expanded, saved or error. A loaded
 * or expanded playlist is kept in a static field, which later EXPAND and SAVE requests read.
 * CANCEL is acted on in onStartCommand on the calling thread, so it can reach the loader or
 * expander that the worker is running.
 */
package com.weltavik.sdfasfawetqads;

import static com.weltavik.sdfasfawetqads.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.weltavik.sdfasfawetqads.Playlist.PlaylistExpander;
import com.weltavik.sdfasfawetqads.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio282727_PlaylistManager extends IntentService
{
	/**
	 * Name of the preferences file that holds the status; PREFS_STATUS is the key, and its value
	 * is the enum constant's name().
	 */
	public static final String PREFS_NAME = "com.weltavik.sdfasfawetqads.Audio282727.PlaylistManager";
	public static final String PREFS_STATUS = "STATUS";

	public static final String ACTION_LOAD =
		"com.weltavik.sdfasfawetqads.Audio282727.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND =
		"com.weltavik.sdfasfawetqads.Audio282727.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE =
		"com.weltavik.sdfasfawetqads.Audio282727.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL =
		"com.weltavik.sdfasfawetqads.Audio282727.PlaylistManager.action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = 
		"com.weltavik.sdfasfawetqads.Audio282727.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.weltavik.sdfasfawetqads.Audio282727.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
		"com.weltavik.sdfasfawetqads.Audio282727.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR =
		"com.weltavik.sdfasfawetqads.Audio282727.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
		"com.weltavik.sdfasfawetqads.Audio282727.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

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
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.weltavik.sdfasfawetqads.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS =
		"com.weltavik.sdfasfawetqads.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTR_STATUS = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS";

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int before it is widened to long.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;	//1 day

	/**
	 * Shared by every caller in the package and every service instance; broadcastLoaded and
	 * broadcastExpanded set it before they broadcast, and EXPAND and SAVE read it.
	 */
	private static volatile Playlist currentPlaylist;


	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, because an expand can be
	 * followed by a save.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == LOADING || status == EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) { return readStatus(context) == EXPANDING; }

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == SAVING || status == EXPANDING;
	}

	/**
	 * Returns UNKNOWN when the key is absent; values written by writeStatus with name() map back
	 * through valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = UNKNOWN;
		SharedPreferences statusPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (statusPrefs != null && statusPrefs.contains(PREFS_STATUS))
			status = PlaylistStatus.valueOf(statusPrefs.getString(PREFS_STATUS, UNKNOWN.name()));
		return status;
	}


	/**
	 * Written from onStartCommand on the main thread and read on the worker thread; volatile makes
	 * the writes visible across the two threads.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = UNKNOWN;

	/**
	 * Each load, save or expand replaces these, so CANCEL and onDestroy act on the most recent
	 * one.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;

	
	public Audio282727_PlaylistManager() { super("Audio282727_PlaylistManager"); }

	@Override
	public void onCreate() { super.onCreate(); }

	/**
	 * Runs on the main thread while onHandleIntent may be busy, so cancellation takes effect
	 * mid-request; the CANCEL intent still goes to super, and onHandleIntent has no branch for it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null) loader.cancelMode = PlaylistLoader.CancelMode.CANCELLED;
			if (expander != null) expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			String filePath;
			long maxAge;
			
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is written before the path is checked, so pollers see the request at
				// once.
				writeStatus(LOADING);
				filePath = intent.getStringExtra(EXTRA_FILENAME);
				maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filePath == null || "".equals(filePath))
				{
					writeStatus(ERROR_LOADING);
					broadcastError(filePath, null);
				}
				else
				{
					final Playlist playlist = loadPlaylist(filePath, maxAge);
					// A cancel from any of the three sources turns the result into
					// CANCELLED_LOADING and an error broadcast, even when a playlist was read.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						writeStatus(CANCELLED_LOADING);
						broadcastError(filePath, null);
					}
					else
					{
						// On the not-loaded path, status holds whatever loadPlaylist last wrote,
						// such as STALE, NOT_FOUND or ERROR_LOADING.
						if (playlist != null)
						{
							//successfully loaded playlist; broadcast
							broadcastLoaded(filePath, playlist);
						}
						else
						{
							//playlist not loaded; broadcast the reason
							broadcastNotLoaded(status, filePath);
						}
					}
				}
			}

			else if (ACTION_EXPAND.equals(action))
			{
				// Expansion works from the playlist left by an earlier LOAD or EXPAND; without one
				// it ends in ERROR_EXPANDING with no extras.
				writeStatus(EXPANDING);
				Playlist playlist = null;
				final Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null)
				{
					final String playlistId = currentPlaylist.id;
					// All four resource ids must be supplied, because with the default 0
					// getStringArray throws Resources.NotFoundException.
					int fileListResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titleListResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionListResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypeListResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					filePath = intent.getStringExtra(EXTRA_FILENAME);
					// A save is requested only when the flag is true and the name isn't empty; a
					// null name passes this test, but savePlaylist then reports ERROR_SAVING.
					boolean saveAfter = (!"".equals(filePath) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	
					// A cancel that arrives before this point returns without creating an
					// expander.
					if (cancelled)
					{
						writeStatus(CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else
					{
						if (currentPlaylist != null)
						{
							Resources res = getResources();
							if (res != null)
							{
								// The id and name go into the constructor, and the other metadata
								// is copied before expand; the four arrays are passed in resource
								// order.
								expander =
									new PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
								if (expander != null)
								{
									String[] filenames = res.getStringArray(fileListResId);
									String[] titles = res.getStringArray(titleListResId);
									String[] descriptions = res.getStringArray(descriptionListResId);
									String[] trackTypes = res.getStringArray(trackTypeListResId);
									expander.description = currentPlaylist.description;
									expander.folder = currentPlaylist.folder;
									expander.author = currentPlaylist.author;
									expander.version = currentPlaylist.version;
									playlist = expander.expand(filenames, titles, descriptions, trackTypes).getPlaylist();
								}
							}
						}
					}
	
					if (expander != null && expander.isCancelled())
					{
						writeStatus(CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						if (playlist != null)
						{
							// EXPANDED is written and broadcast before the save, so listeners see
							// the expansion before SAVING and SAVED.
							writeStatus(EXPANDED);
							broadcastExpanded(playlist);
							if (saveAfter) savePlaylist(playlist, filePath);
						}
						else
						{
							writeStatus(ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else
				{
					writeStatus(ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}

			else if (ACTION_SAVE.equals(action))
			{
				// Saves the static current playlist; savePlaylist writes SAVING again or, for a
				// null playlist or empty name, ERROR_SAVING.
				writeStatus(SAVING);
				filePath = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filePath);
			}
		}
	}

	/**
	 * A loader that is saving is left to finish its write; any other busy loader, and a running or
	 * pending expander, is cancelled.
	 */
	@Override
	public void onDestroy()
	{
		//cancel a loader that is still busy, unless a save is in progress
		if (status != SAVING && loader != null && (loader.isReading() || loader.isWriting())) loader.cancelMode = PlaylistLoader.CancelMode.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending())) expander.cancel();

		super.onDestroy();
	}

	/**
	 * Returns null unless the open succeeds without cancel or error and the file's age is within
	 * maxAge; the status written tells callers why.
	 */
	private Playlist loadPlaylist(String filePath, long maxAge)
	{
		Playlist playlist = null;

		loader = new PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before open, so time spent opening doesn't count toward the
				// file's age.
				long now = System.currentTimeMillis();

				loader.open(this, filePath);
				if (!loader.isCancelled() && !loader.hasError())
				{
					long ageInMillisecs = now - loader.timestamp;
					
					// With the default maxAge of 86,400,000, a timestamp 90,000,000 ms old gives
					// STALE. A timestamp in the future gives a negative age and is also STALE, and
					// a maxAge of 0 or less skips the check.
					if (maxAge <= 0 || (ageInMillisecs >= 0 && ageInMillisecs <= maxAge))
					{
						playlist = loader.readPlaylist(this);
						writeStatus(FRESH);
					}
					else
					{
						writeStatus(STALE);
					}
				}
				else if (loader.hasError())
				{
					// A cancelled open without an error writes nothing here; onHandleIntent's
					// cancellation check reports it.
					writeStatus(ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// Caught before IOException because FileNotFoundException is a subclass of it.
				writeStatus(NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				writeStatus(ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filePath)
	{
		if (playlist == null || filePath == null || "".equals(filePath))
		{
			writeStatus(ERROR_SAVING);
			broadcastError(filePath, null);
		}
		else {
			writeStatus(SAVING);
			// Storing the saving loader in the field lets onDestroy recognise a save in progress
			// and leave it running.
			loader = new PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filePath);
					writeStatus(SAVED);
					broadcastSaved(filePath);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					writeStatus(ERROR_SAVING);
					broadcastError(filePath, null);
				}
			}
		}
	}


	/**
	 * The field is set first, because broadcastError reads it. commit() writes synchronously on
	 * the worker thread, so readStatus sees the value as soon as this returns.
	 */
	private void writeStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences statusPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (statusPrefs != null)
		{
			SharedPreferences.Editor prefsEditor = statusPrefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(PREFS_STATUS, newStatus.name());
				prefsEditor.commit();
			}
		}
	}
	
	
	/**
	 * Only the filename travels in the intent; receivers fetch the playlist itself through
	 * getCurrentPlaylist, which is set before the send.
	 */
	private void broadcastLoaded(String filePath, Playlist playlist)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();			
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filePath);

			this.sendBroadcast(intent);
		}
	}

	/**
	 * Receivers get only the id and read the playlist through getCurrentPlaylist.
	 */
	private void broadcastExpanded(Playlist playlist)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();			
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			this.sendBroadcast(intent);
		}
	}

	private void broadcastNotLoaded(PlaylistStatus status, String filePath)
	{
		Intent intent = new Intent();			
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTR_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filePath);

		this.sendBroadcast(intent);
	}

	private void broadcastSaved(String filePath)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filePath);

		this.sendBroadcast(intent);
	}

	/**
	 * The status extra comes from the field, so callers write the status first; the filename and
	 * id extras are added only when non-null.
	 */
	private void broadcastError(String filePath, String playlist_Id)
	{
		Intent errLoadIntent = new Intent();
		errLoadIntent.setAction(BROADCAST_ERROR);
		errLoadIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errLoadIntent.putExtra(EXTR_STATUS, status.name());
		if (filePath != null) errLoadIntent.putExtra(EXTRA_FILENAME, filePath);
		if (playlist_Id != null) errLoadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist_Id);
		this.sendBroadcast(errLoadIntent);
	}
}
