/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome with a broadcast that carries the filename or playlist id. The current
 * playlist lives in a static field, so a successful LOAD supplies the playlist that a later EXPAND
 * or SAVE works on. Each status change goes through setStatus, which mirrors it into private
 * SharedPreferences so the static query methods can read it through any ContextWrapper. CANCEL is
 * intercepted in onStartCommand on the main thread, which flags the active loader or expander and
 * stops the service; onHandleIntent checks those flags after loading and around expanding.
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

public class Audio282781_PlaylistManager extends IntentService
{
	// Fields
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by a CANCEL in onStartCommand, and stays true for the life of this service
	 * instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so the playlist outlives a single service instance and can be read by other classes
	 * in the package.
	 */
	static private volatile Playlist currentPlaylist;

	/**
	 * Holds the loader of the current load or save in a field so that onStartCommand and onDestroy
	 * can set its cancelMode from the main thread.
	 */
	volatile private Playlist.PlaylistLoader storage;
	volatile private Playlist.PlaylistExpander expander;

	// Constructors
	public Audio282781_PlaylistManager()
	{
		super("Audio282781_PlaylistManager");
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when no STATUS key has been written yet; a stored string that is not a
	 * PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences pref = context.getSharedPreferences(
				"com.weltavik.sdfasfawetqads.Audio282781.PlaylistManager",
				Context.MODE_PRIVATE);

		if (pref != null && pref.contains("STATUS"))
		{
			String statusString = pref.getString(
					"STATUS",
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);

		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	// Methods

	/* (non-Javadoc)
	 * @see android.app.IntentService#onCreate() */
	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onDestroy() */
	@Override
	public void onDestroy()
	{

		// A save in progress is left running during destroy so the write can finish; in any other
		// status a pending or running loader is marked cancelled, and the expander is cancelled
		// whatever the status.
		if (this.status != PlaylistStatus.SAVING)
		{
			if (this.storage != null)
			{
				if (this.storage.isPending() || this.storage.isRunning())
				{
					this.storage.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
				}
			}
		}

		if (this.expander != null)
		{
			if (this.expander.isPending() || this.expander.isRunning())
			{
				this.expander.cancel();
			}
		}

		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent) */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			// loadPlaylist moves the status from LOADING to FRESH, STALE, NOT_FOUND or
			// ERROR_LOADING, and the branch below picks one of three broadcasts: ERROR on
			// cancellation, PLAYLIST_NOT_LOADED on a null result, or PLAYLIST_LOADED after the
			// result replaces the current playlist.
			if ("com.weltavik.sdfasfawetqads.Audio282781.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				String removeableStoragePlaylistFilename = intent.getStringExtra(
						"com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME");

				// Defaults to 86,400,000 ms, which is one day.
				long playlistMaxAge = intent.getLongExtra(
						"com.weltavik.sdfasfawetqads.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);

				// A null or empty filename is reported as ERROR_LOADING without creating a loader.
				if (removeableStoragePlaylistFilename != null
						&& !removeableStoragePlaylistFilename.equals(""))
				{
					Playlist playlist = loadPlaylist(
							removeableStoragePlaylistFilename,
							playlistMaxAge);

					// The expander checked here is one left by an earlier EXPAND on this instance.
					if (cancelled || (this.storage != null && this.storage.isCancelled()) ||
							(this.expander != null && this.expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(removeableStoragePlaylistFilename, null);
					}
					else if (playlist == null)
					{
						final Intent doneIntent = new Intent();
						doneIntent.setAction("com.weltavik.sdfasfawetqads.Audio282781.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						doneIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// The status name is whatever loadPlaylist last set, so receivers can tell
						// STALE or NOT_FOUND from a failed open that left it at LOADING.
						doneIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS", this.status.name());
						doneIntent.putExtra(
								"com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME",
								removeableStoragePlaylistFilename);
						sendBroadcast(doneIntent);
					}
					else
					{
						if (playlist != null)
						{
							final Intent doneIntent = new Intent();
							doneIntent.setAction("com.weltavik.sdfasfawetqads.Audio282781.PlaylistManager.broadcast.PLAYLIST_LOADED");
							doneIntent.addCategory(Intent.CATEGORY_DEFAULT);

							setCurrentPlaylist(playlist);

							doneIntent.putExtra(
									"com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME",
									removeableStoragePlaylistFilename);
							sendBroadcast(doneIntent);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(removeableStoragePlaylistFilename, null);
				}
			}
			else if ("com.weltavik.sdfasfawetqads.Audio282781.PlaylistManager.action.EXPAND".equals(action))
			{
				// Expands the current playlist from four string-array resources whose ids come
				// from extras; a missing extra gives id 0.
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = getCurrentPlaylist();

				if (playlist != null)
				{
					// The id is captured before expansion because the playlist variable becomes
					// null on failure, and the error broadcasts still need it.
					final String playlistId = playlist.id;

					final int filesResId = intent.getIntExtra(
							"com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILES_RES_ID",
							0);

					final int titlesResId = intent.getIntExtra(
							"com.weltavik.sdfasfawetqads.PlaylistManager.extra.TITLES_RES_ID",
							0);

					final int descriptionsResId = intent.getIntExtra(
							"com.weltavik.sdfasfawetqads.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0);

					final int trackTypesResId = intent.getIntExtra(
							"com.weltavik.sdfasfawetqads.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0);

					String removeableStoragePlaylistFilename = intent.getStringExtra(
							"com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME");

					boolean savePlaylist = false;

					// An empty filename forces savePlaylist off; a null filename passes this
					// check, and savePlaylist then reports ERROR_SAVING.
					if (!"".equals(removeableStoragePlaylistFilename))
					{
						savePlaylist =
								intent.getBooleanExtra(
										"com.weltavik.sdfasfawetqads.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);

						playlist = null;
						return;
					}
					else if (playlist != null)
					{
						playlist = expandPlaylist(
								playlist,
								filesResId,
								titlesResId,
								descriptionsResId,
								trackTypesResId);
					}

					// A cancellation during expansion wins even if expand returned a playlist;
					// that result is dropped and the current playlist is kept.
					if ((this.expander != null && this.expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist == null)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						setStatus(PlaylistStatus.EXPANDED);

						if (playlist != null)
						{
							final Intent doneIntent = new Intent();
							doneIntent.setAction("com.weltavik.sdfasfawetqads.Audio282781.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							doneIntent.addCategory(Intent.CATEGORY_DEFAULT);

							setCurrentPlaylist(playlist);

							doneIntent.putExtra(
									"com.weltavik.sdfasfawetqads.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							sendBroadcast(doneIntent);
						}

						// Saving runs after the PLAYLIST_EXPANDED broadcast, so receivers see that
						// before PLAYLIST_SAVED or ERROR.
						if (savePlaylist)
						{
							savePlaylist(playlist, removeableStoragePlaylistFilename);
						}
					}
				}
				else
				{
					// No current playlist exists, so the error broadcast carries neither a
					// filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.weltavik.sdfasfawetqads.Audio282781.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				String removeableStoragePlaylistFilename =
						intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME");

				// Saves whatever playlist is current; savePlaylist reports ERROR_SAVING when it is
				// null.
				savePlaylist(getCurrentPlaylist(), removeableStoragePlaylistFilename);
			}
			else if ("com.weltavik.sdfasfawetqads.Audio282781.PlaylistManager.action.CANCEL".equals(action))
			{
				// Note: Cancelling is handled in onStartCommand
			}
		}
	}

    /* (non-Javadoc)
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int) */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Cancel requests are handled here, before the intent is queued for the worker thread.
		if (intent != null)
		{
			final String action = intent.getAction();

			// This runs on the main thread before the intent is queued, so it can reach a loader
			// or expander that the worker is still using. The CANCEL intent is still passed to
			// super and queued, where onHandleIntent ignores it.
			if ("com.weltavik.sdfasfawetqads.Audio282781.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;

				if (this.storage != null)
				{
					this.storage.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
				}

				if (this.expander != null)
				{
					this.expander.cancel();
				}

				this.stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Builds a new expander from the playlist's id and name, copies version, description, category
	 * and artwork, then expands with the four arrays and builds the result. A null playlist comes
	 * back null, and an id that names no string array makes getStringArray throw
	 * Resources.NotFoundException.
	 */
	private Playlist expandPlaylist(
			Playlist playlist,
			int filesResId,
			int titlesResId,
			int descriptionsResId,
			int trackTypesResId)
	{
		if (playlist != null)
		{
			Resources resources = getResources();
			if (resources != null)
			{
				// Stored in the field before expanding so that onStartCommand and onDestroy can
				// cancel it mid-run.
				this.expander = new Playlist.PlaylistExpander(
						playlist.id,
						playlist.name);

				if (this.expander != null)
				{
					String files[] = resources.getStringArray(filesResId);
					String titles[] = resources.getStringArray(titlesResId);
					String descriptions[] = resources.getStringArray(descriptionsResId);
					String trackTypes[] = resources.getStringArray(trackTypesResId);

					Playlist.PlaylistExpander expander = this.expander;

					expander.version = playlist.version;
					expander.description = playlist.description;
					expander.category = playlist.category;
					expander.artwork = playlist.artwork;

					playlist = expander.expand(files, titles, descriptions, trackTypes).build();
				}
				else
				{
					playlist = null;
				}
			}
			else
			{
				playlist = null;
			}
		}

		return playlist;
	}

	/**
	 * Every error broadcast carries the current status name; the filename and id extras are added
	 * only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		final Intent doneIntent = new Intent();
		doneIntent.setAction("com.weltavik.sdfasfawetqads.Audio282781.PlaylistManager.broadcast.ERROR");
		doneIntent.addCategory(Intent.CATEGORY_DEFAULT);

		doneIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS", status.name());

		if (fileName != null)
		{
			doneIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", fileName);
		}

		if (playlistId != null)
		{
			doneIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		sendBroadcast(doneIntent);
	}

	/**
	 * Returns the playlist only when the file opens and is young enough. For example, with maxAge
	 * 86,400,000 a file stamped 10 hours ago gives elapsed 36,000,000, so it is read and marked
	 * FRESH; one stamped 25 hours ago is marked STALE and null is returned.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAge)
	{
		Playlist playlist = null;

		this.storage = new Playlist.PlaylistLoader();

		if (this.storage != null)
		{
			try
			{
				// The time is taken before opening, so time spent in open does not add to the
				// file's age.
				long currentTimeMillis = System.currentTimeMillis();

				this.storage.open(this, playlistFileName);

				// A cancelled or failed open returns null and leaves the status at LOADING.
				if (!this.storage.isCancelled() && !this.storage.hasFailed())
				{
					long elapsedTimeMillis = currentTimeMillis - this.storage.timestamp;
					// A maxAge of zero or less turns off the age check; a timestamp in the future
					// gives a negative elapsed time and counts as stale.
					if (maxAge <= 0 || (elapsedTimeMillis >= 0 && elapsedTimeMillis <= maxAge))
					{
						playlist = storage.read(this);

						// FRESH is set even if read returns null.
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

		return playlist;
	}

	/**
	 * On success the status becomes SAVED and PLAYLIST_SAVED is broadcast; an IOException becomes
	 * ERROR_SAVING and an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String playlistFileName)
	{
		if (playlist == null || playlistFileName == null || "".equals(playlistFileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFileName, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);

			// Replaces any loader from a previous load, so a later CANCEL or destroy targets this
			// save.
			this.storage = new Playlist.PlaylistLoader(playlist);
			if (this.storage != null)
			{
				try
				{
					this.storage.save(this, playlistFileName);

					setStatus(PlaylistStatus.SAVED);

					final Intent doneIntent = new Intent();
					doneIntent.setAction("com.weltavik.sdfasfawetqads.Audio282781.PlaylistManager.broadcast.PLAYLIST_SAVED");
					doneIntent.addCategory(Intent.CATEGORY_DEFAULT);

					doneIntent.putExtra(
							"com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME",
							playlistFileName);
					sendBroadcast(doneIntent);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(playlistFileName, null);
				}
			}
		}
	}

	/**
	 * The field is set first, then commit writes synchronously, so a getStatus call right after
	 * this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		SharedPreferences pref = getSharedPreferences(
				"com.weltavik.sdfasfawetqads.Audio282781.PlaylistManager",
				Context.MODE_PRIVATE);

		if (pref != null)
		{
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
}
