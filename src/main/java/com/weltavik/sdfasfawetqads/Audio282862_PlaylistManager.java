/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, chosen by the four
 * action strings, and reports each outcome with one of the broadcast actions. Every step records a
 * PlaylistStatus in both the status field and private shared preferences, so other components can
 * poll progress through readStatus, isLoading, isSaving and isExpanding. The playlist produced by
 * a load or expand lives in a static field that expand and save then work on, so one of those must
 * have filled it first. Cancel requests act in onStartCommand on the main thread: they flag the
 * service, stop the active loader or expander and call stopSelf.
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

public class Audio282862_PlaylistManager
extends
		IntentService
{

	static final String PACKAGE = "com.weltavik.sdfasfawetqads.Audio282862";

	/**
	 * Name of the preferences file; its single key "STATUS" holds the enum constant's name.
	 */
	static final String STATUS_PREF = PACKAGE + ".PlaylistManager";

	public static final String
			ACTION_C_LOAD = PACKAGE + ".PlaylistManager" + ".action.LOAD",
			ACTION_C_EXPAND = PACKAGE + ".PlaylistManager" + ".action.EXPAND",
			ACTION_C_SAVE = PACKAGE + ".PlaylistManager" + ".action.SAVE",
			ACTION_C_CANCEL = PACKAGE + ".PlaylistManager" + ".action.CANCEL";

	public static final String
			BCAST_PLAYLIST_LOADED = PACKAGE + ".PlaylistManager" + ".broadcast.PLAYLIST_LOADED",
			BCAST_PLAYLIST_NOT_LOADED = PACKAGE + ".PlaylistManager" + ".broadcast.PLAYLIST_NOT_LOADED",
			BCAST_PLAYLIST_EXPANDED = PACKAGE + ".PlaylistManager" + ".broadcast.PLAYLIST_EXPANDED",
			BCAST_PLAYLIST_SAVED = PACKAGE + ".PlaylistManager" + ".broadcast.PLAYLIST_SAVED",
			BCAST_ERROR = PACKAGE + ".PlaylistManager" + ".broadcast.ERROR";

	public static final String
			EXTRA_STATUS = "com.weltavik.sdfasfawetqads" + ".PlaylistManager" + ".extra.STATUS",
			EXTRA_FILENAME = "com.weltavik.sdfasfawetqads" + ".PlaylistManager" + ".extra.FILENAME",
			EXTRA_MAX_AGE_MILLIS = "com.weltavik.sdfasfawetqads" + ".PlaylistManager" + ".extra.MAX_AGE_MILLISECS",
			EXTRA_FILES_RES_ID = "com.weltavik.sdfasfawetqads" + ".PlaylistManager" + ".extra.FILES_RES_ID",
			EXTRA_TITLES_RES_ID = "com.weltavik.sdfasfawetqads" + ".PlaylistManager" + ".extra.TITLES_RES_ID",
			EXTRA_DESCRIPTIONS_RES_ID = "com.weltavik.sdfasfawetqads" + ".PlaylistManager" + ".extra.DESCRIPTIONS_RES_ID",
			EXTRA_TRACK_TYPES_RES_ID = "com.weltavik.sdfasfawetqads" + ".PlaylistManager" + ".extra.TRACK_TYPES_RES_ID",
			EXTRA_PLAYLIST_ID = "com.weltavik.sdfasfawetqads" + ".PlaylistManager" + ".extra.PLAYLIST_ID",
			EXTRA_SAVE_AFTER_EXPANDING = "com.weltavik.sdfasfawetqads" + ".PlaylistManager" + ".extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static, so the playlist outlives this service instance, which IntentService stops once its
	 * queue is empty.
	 */
	private static volatile Playlist currentPlaylist;

	/**
	 * Mirrors the last value written by setStatus; broadcasts read their EXTRA_STATUS from here
	 * rather than from preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistLoader playlistIo;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only by a cancel intent and never cleared, so once true it affects every later intent
	 * this instance handles.
	 */
	private volatile boolean cancelled;

	public Audio282862_PlaylistManager()
	{
		super( Audio282862_PlaylistManager.class.getSimpleName() );
	}

	/**
	 * Returns UNKNOWN when the key is absent; valueOf throws IllegalArgumentException if the
	 * stored string is not a constant name.
	 */
	static PlaylistStatus readStatus( ContextWrapper context )
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences( STATUS_PREF, Context.MODE_PRIVATE );
		if ( prefs != null && prefs.contains( "STATUS" ) )
		{
			result = PlaylistStatus.valueOf( prefs.getString( "STATUS", result.name() ) );
		}

		return result;
	}

	/**
	 * Uses commit rather than apply, so the write finishes before this returns and a readStatus
	 * made afterwards sees the new value.
	 */
	private void setStatus( PlaylistStatus newStatus )
	{
		status = newStatus;

		SharedPreferences prefs = this.getSharedPreferences( STATUS_PREF, Context.MODE_PRIVATE );
		if ( prefs != null )
		{
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if ( prefsEdit != null )
			{
				prefsEdit.putString( "STATUS", newStatus.name() );
				prefsEdit.commit();
			}
		}
	}

	/**
	 * Sends the current status with the error, so a receiver can tell which stage failed; filename
	 * and id are added only when non-null.
	 */
	private void broadcastError( String filename, String playlistId )
	{
		Intent b = new Intent();

		b.setAction( BCAST_ERROR );
		b.addCategory( Intent.CATEGORY_DEFAULT );

		b.putExtra( EXTRA_STATUS, status.name() );
		if ( filename != null )
		{
			b.putExtra( EXTRA_FILENAME, filename );
		}

		if ( playlistId != null )
		{
			b.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		}

		this.sendBroadcast( b );
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist( Playlist playlist )
	{
		currentPlaylist = playlist;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable or cancelled. After a cancel in
	 * open, the status is left as it was. A failure in open sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMillis )
	{
		Playlist result = null;
		long fileAgeMillis = 0;

		playlistIo = new Playlist.PlaylistLoader();
		if ( playlistIo == null )
		{
			return result;
		}

		try
		{
			// Taken before open, so the file's age is measured from the moment loading started.
			final long CURRENT_TIME_MILLIS = System.currentTimeMillis();

			playlistIo.open( this, filename );
			if ( playlistIo.isCancelled() || playlistIo.hasFailed() )
			{
				if ( playlistIo.hasFailed() )
				{
					this.setStatus( PlaylistStatus.ERROR_LOADING );
				}
				return result;
			}

			// Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms ago, the age exceeds
			// the limit and the result stays null with status STALE; a timestamp in the future
			// gives a negative age, also STALE; a maxAgeMillis of 0 or less skips the check.
			fileAgeMillis = CURRENT_TIME_MILLIS - playlistIo.timestamp;
			if ( maxAgeMillis > 0 && ( fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis ) )
			{
				this.setStatus( PlaylistStatus.STALE );
			}
			else
			{
				result = playlistIo.read( this );
				this.setStatus( PlaylistStatus.FRESH );
			}
		}
		catch ( FileNotFoundException e )
		{
			this.setStatus( PlaylistStatus.NOT_FOUND );
		}
		catch ( IOException e )
		{
			e.printStackTrace();
			this.setStatus( PlaylistStatus.ERROR_LOADING );
		}

		return result;
	}

	private void savePlaylist( Playlist playlist, String filename )
	{
		// Rejects a missing playlist or filename before any file access, reporting ERROR_SAVING.
		if ( playlist == null || filename == null || "".equals( filename ) )
		{
			this.setStatus( PlaylistStatus.ERROR_SAVING );
			this.broadcastError( filename, null );

			return;
		}

		this.setStatus( PlaylistStatus.SAVING );

		// Stored in the shared field so onDestroy can see it, though onDestroy does not cancel it
		// while the status is SAVING.
		playlistIo = new Playlist.PlaylistLoader( playlist );
		if ( playlistIo == null )
		{
			return;
		}

		try
		{
			playlistIo.write( this, filename );
			this.setStatus( PlaylistStatus.SAVED );

			Intent b = new Intent();
			b.setAction( BCAST_PLAYLIST_SAVED );
			b.addCategory( Intent.CATEGORY_DEFAULT );
			b.putExtra( EXTRA_FILENAME, filename );
			sendBroadcast( b );
		}
		catch ( IOException e )
		{
			e.printStackTrace();
			this.setStatus( PlaylistStatus.ERROR_SAVING );
			this.broadcastError( filename, null );
		}
	}

	static boolean isLoading( ContextWrapper context )
	{
		PlaylistStatus status = readStatus( context );

		// EXPANDING counts as both loading and saving, since an expand can end with a save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving( ContextWrapper context )
	{
		PlaylistStatus status = readStatus( context );

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding( ContextWrapper context )
	{
		return readStatus( context ) == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// A loader is not cancelled while the status is SAVING, so a write under way is left
		// alone.
		if ( status != PlaylistStatus.SAVING && playlistIo != null )
		{
			if ( playlistIo.isPending() || playlistIo.isRunning() )
			{
				playlistIo.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
			}
		}

		if ( expander != null && ( expander.isPending() || expander.isRunning() ) )
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{
		if ( intent == null )
		{
			return;
		}

		final String ACTION = intent.getAction();

		if ( ACTION_C_LOAD.equals( ACTION ) )
		{
			this.setStatus( PlaylistStatus.LOADING );

			String filename = intent.getStringExtra( EXTRA_FILENAME );
			// Defaults to one day in milliseconds when the extra is absent.
			long maxAgeMillis = intent.getLongExtra( EXTRA_MAX_AGE_MILLIS,
					86400000L );

			if ( filename == null || "".equals( filename ) )
			{
				this.setStatus( PlaylistStatus.ERROR_LOADING );
				this.broadcastError( filename, null );
				return;
			}

			Playlist result = loadPlaylist( filename, maxAgeMillis );

			// Any of the three cancel sources wins over the load result, even if a playlist was
			// read.
			if ( cancelled || ( playlistIo != null && playlistIo.isCancelled() )
				|| ( expander != null && expander.isCancelled() ) )
			{
				this.setStatus( PlaylistStatus.CANCELLED_LOADING );
				this.broadcastError( filename, null );
			}
			else if ( result == null )
			{
				// Broadcast "not loaded" if result is null.
				Intent b = new Intent();
				b.setAction( BCAST_PLAYLIST_NOT_LOADED );
				b.addCategory( Intent.CATEGORY_DEFAULT );
				b.putExtra( EXTRA_STATUS, status.name() );
				b.putExtra( EXTRA_FILENAME, filename );
				this.sendBroadcast( b );
			}
			else if ( result != null )
			{
				// Broadcast "loaded" if result is NOT null.
				Intent b = new Intent();
				b.setAction( BCAST_PLAYLIST_LOADED );
				b.addCategory( Intent.CATEGORY_DEFAULT );
				// Assigned before sending, so receivers calling getCurrentPlaylist get the new
				// playlist.
				currentPlaylist = result;
				b.putExtra( EXTRA_FILENAME, filename );
				this.sendBroadcast( b );
			}
		}
		else if ( ACTION_C_EXPAND.equals( ACTION ) )
		{
			this.setStatus( PlaylistStatus.EXPANDING );

			Playlist playlist = currentPlaylist;
			if ( playlist == null )
			{
				this.setStatus( PlaylistStatus.ERROR_EXPANDING );
				this.broadcastError( null, null );
				return;
			}

			// Kept so that error broadcasts name the playlist that was asked for.
			String originalPlaylistId = playlist.id;

			final int FILES_RES_ID = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 ),
					TITLES_RES_ID = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 ),
					DESCRIPTIONS_RES_ID = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 ),
					TRACK_TYPES_RES_ID = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );

			String filename = intent.getStringExtra( EXTRA_FILENAME );

			// A null filename passes this test, because "".equals(null) is false, so savePlaylist
			// later rejects it with ERROR_SAVING.
			boolean saveAfterExpanding =
					!"".equals( filename )
							&& intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );

			Playlist result;

			// If the processing has been cancelled, don't expand.
			if ( cancelled )
			{
				this.setStatus( PlaylistStatus.CANCELLED_EXPANDING );
				this.broadcastError( null, playlist.id );

				result = null;
				return;
			}
			else
			{
				Resources res = this.getResources();

				if ( playlist != null && res != null )
				{
					// Kept in a field so onStartCommand and onDestroy can cancel it while expand
					// runs.
					expander = new Playlist.PlaylistExpander( playlist.id, playlist.name );
					if ( expander != null )
					{
						String[] files = res.getStringArray( FILES_RES_ID );
						String[] titles = res.getStringArray( TITLES_RES_ID );
						String[] descriptions = res.getStringArray( DESCRIPTIONS_RES_ID );
						String[] trackTypes = res.getStringArray( TRACK_TYPES_RES_ID );

						Playlist.PlaylistExpander playlistExpander = expander;
						// Carries over the metadata the expander's constructor does not take.
						playlistExpander.author = playlist.author;
						playlistExpander.url = playlist.url;
						playlistExpander.description = playlist.description;
						playlistExpander.artwork = playlist.artwork;

						result =
								playlistExpander
										.expand
										(
												files,
												titles,
												descriptions,
												trackTypes
										)
										.build();
					}
					else
					{
						result = null;
					}
				}
				else
				{
					result = null;
				}
			}

			// Checked before the result, so a cancelled expansion reports CANCELLED_EXPANDING even
			// when a playlist was built.
			if ( expander != null && expander.isCancelled() )
			{
				this.setStatus( PlaylistStatus.CANCELLED_EXPANDING );
				this.broadcastError( null, originalPlaylistId );
			}
			else if ( result == null )
			{
				this.setStatus( PlaylistStatus.ERROR_EXPANDING );
				this.broadcastError( null, originalPlaylistId );
			}
			else
			{
				this.setStatus( PlaylistStatus.EXPANDED );

				if ( result != null )
				{
					Intent b = new Intent();
					b.setAction( BCAST_PLAYLIST_EXPANDED );
					b.addCategory( Intent.CATEGORY_DEFAULT );
					// Replaces the current playlist before broadcasting, as in the load path.
					currentPlaylist = result;
					b.putExtra( EXTRA_PLAYLIST_ID, result.id );

					this.sendBroadcast( b );
				}

				// Runs after the EXPANDED broadcast, so the status then moves on to SAVING and
				// SAVED or ERROR_SAVING.
				if ( saveAfterExpanding )
				{
					savePlaylist( result, filename );
				}
			}
		}
		else if ( ACTION_C_SAVE.equals( ACTION ) )
		{
			// savePlaylist may overwrite this with ERROR_SAVING when there is no current playlist
			// or no filename.
			this.setStatus( PlaylistStatus.SAVING );
			savePlaylist( currentPlaylist, intent.getStringExtra( EXTRA_FILENAME ) );
		}
		else if ( ACTION_C_CANCEL.equals( ACTION ) )
		{
			// Cancelling is handled in onStartCommand.
		}
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		// Runs on the main thread while onHandleIntent may still be busy on the worker, which lets
		// cancel reach a running job; a null intent maps to an empty action.
		final String ACTION = ( intent != null ) ? intent.getAction() : "";

		if ( ACTION_C_CANCEL.equals( ACTION ) )
		{
			cancelled = true;

			if ( playlistIo != null )
			{
				// Marks the loader cancelled directly instead of waiting for the queued intent,
				// which only reaches onHandleIntent after the current job.
				playlistIo.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
			}

			if ( expander != null )
			{
				expander.cancel();
			}

			// Leads to onDestroy, which cancels a loader or expander that is still pending or
			// running.
			this.stopSelf();
		}

		// The cancel intent is still queued here; onHandleIntent does nothing with it.
		return super.onStartCommand( intent, flags, startId );
	}
}
