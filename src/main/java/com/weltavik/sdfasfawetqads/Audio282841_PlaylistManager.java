/*
 * Loads, expands and saves one playlist on the worker thread of an IntentService, and reports each
 * outcome by broadcast. The current playlist lives in a static field shared by every instance and
 * by the static query methods. Each status change goes to an instance field and to a private
 * SharedPreferences file under the key STATUS, so readStatus can report progress to any component.
 * LOAD reads a file through a PlaylistLoader and checks its age, EXPAND adds string-array
 * resources to the current playlist and can save afterwards, and SAVE writes the current playlist.
 * CANCEL is acted on in onStartCommand on the main thread, where it sets a flag and cancels
 * whichever loader or expander is active.
 */
package com.weltavik.sdfasfawetqads;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

 public class Audio282841_PlaylistManager extends IntentService {

    /**
     * Mirrors the last value given to setStatus; volatile because onHandleIntent runs on the
     * worker thread while onStartCommand and onDestroy run on the main thread.
     */
    private volatile PlaylistStatus      status        = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and each save, so a cancel always targets the most recent file
     * operation.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Only ever set to true, by a CANCEL intent; once set, later LOAD or EXPAND intents handled by
     * the same instance report cancellation.
     */
    private volatile boolean             cancelled;
    /**
     * Static, so the playlist outlives the service instance and stays visible through getPlaylist
     * and setPlaylist.
     */
    private static volatile Playlist            currentPlaylist;

    public Audio282841_PlaylistManager()
    {
        super( "Audio282841_PlaylistManager" );
    }


/// < QUERY
    static Playlist getPlaylist()
    {
        // Null until a load or expansion succeeds or setPlaylist supplies one.
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context)
   {
      return readStatus(context) == PlaylistStatus.EXPANDING;
   }

    static boolean isLoadingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus stat = readStatus(context);

      return (stat == PlaylistStatus.LOADING) || (stat == PlaylistStatus.EXPANDING);
   }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
       PlaylistStatus stat = readStatus(context);

       return (stat == PlaylistStatus.SAVING) || (stat == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when the preferences file has no STATUS key yet.
     */
    static PlaylistStatus readStatus( ContextWrapper context )
    {
       PlaylistStatus result = PlaylistStatus.UNKNOWN;

       // Read from preferences file
       SharedPreferences shP = context.getSharedPreferences( "com.weltavik.sdfasfawetqads.Audio282841.PlaylistManager",
                                                     MODE_PRIVATE );
       if ( (shP != null) && shP.contains( "STATUS" ) )
       {
          // valueOf needs the stored string to be an exact constant name; setStatus stores name(),
          // so the value read back matches what was written.
          result = PlaylistStatus.valueOf( shP.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
       }

       return result;
    }

/// . QUERY

/// < SET
    static void setPlaylist( Playlist p )
    {
        currentPlaylist = p;
    }
/// . SET

/// < CREATE and DESTROY
   @Override
   public void onCreate()
   {
      super.onCreate();
   }

  @Override
    public void onDestroy()
    {
        // A running save is left alone; only a load in progress is cancelled here.
        if ( status != PlaylistStatus.SAVING )
        {
            if ( (playlistFile != null) && (playlistFile.isLoading() || playlistFile.isSaving()) )
            {
                playlistFile.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
            }
        }

        if ( (playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()) )
        {
            playlistExpander.cancel();
        }

    super.onDestroy();
    }

   @Override
   protected void onHandleIntent( Intent intent )
   {
      // IntentService hands intents to this method one at a time, in arrival order, on its worker
      // thread.
      if ( intent != null )
      {
         final String action = intent.getAction();

         if ( "com.weltavik.sdfasfawetqads.Audio282841.PlaylistManager.action.LOAD".equals( action ) )
         {
            // Status is published before any work starts, so isLoadingOrExpanding is already true
            // while the file is being read.
            setStatus( PlaylistStatus.LOADING );
            final String filename = intent.getStringExtra( "com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME" );
            // The default age limit is 86400000 ms, which is 24 hours.
            final long   max_age  = intent.getLongExtra( "com.weltavik.sdfasfawetqads.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                                         86400000L );

            // A null or empty filename skips loading and is reported as ERROR_LOADING.
            if ( (filename != null) && !"".equals( filename ) )
            {
               // Attempt to load the playlist
               Playlist playlist = loadPlaylist( filename, max_age );

               // If we have been cancelled somewhere along the way,
               // broadcast an error
               if ( cancelled || ((playlistFile != null) && playlistFile.isCancelled()) ||
                                 ((playlistExpander != null) && playlistExpander.isCancelled()))
               {
                  // Save current status
                  setStatus( PlaylistStatus.CANCELLED_LOADING );

                  // Broadcast error
                  broadcastError( filename, null );

                  // Done
               }
               else if ( playlist != null )
               {
                  // On this path the status is FRESH, which loadPlaylist set just before returning
                  // the playlist.
                  if ( playlist != null )
                  {
                     // Broadcast loaded
                     Intent broadcast = new Intent();
                     broadcast.setAction( "com.weltavik.sdfasfawetqads.Audio282841.PlaylistManager.broadcast.PLAYLIST_LOADED" );
                     broadcast.addCategory( Intent.CATEGORY_DEFAULT );
                     // The playlist is stored before the broadcast is sent, so a receiver that
                     // calls getPlaylist sees the new one.
                     currentPlaylist = playlist;
                     broadcast.putExtra( "com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", filename );
                     sendBroadcast( broadcast );
                  }
               }
               else
               {
                  // Broadcast not loaded
                  Intent broadcast = new Intent();
                  broadcast.setAction( "com.weltavik.sdfasfawetqads.Audio282841.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
                  broadcast.addCategory( Intent.CATEGORY_DEFAULT );
                  // The STATUS extra carries whatever loadPlaylist last set: STALE, NOT_FOUND,
                  // ERROR_LOADING, or LOADING when the loader failed without throwing.
                  broadcast.putExtra( "com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS", status.name() );
                  broadcast.putExtra( "com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", filename );
                  sendBroadcast( broadcast );
               }
            }
            else
            {
               setStatus( PlaylistStatus.ERROR_LOADING );
               broadcastError( filename, null );
            }
         }
         else if ( "com.weltavik.sdfasfawetqads.Audio282841.PlaylistManager.action.EXPAND".equals( action ) )
         {
            setStatus( PlaylistStatus.EXPANDING );
            // A local copy is taken so a concurrent setPlaylist cannot swap the playlist in the
            // middle of an expansion; its id is also kept for the error broadcasts.
            final Playlist current = currentPlaylist;
            if ( current != null )
            {
               final String curPlaylistID = current.id;

               {
                  // Each of the four ids defaults to 0 and must name a string-array resource,
                  // because getStringArray throws Resources.NotFoundException for an unknown id
                  // and nothing here catches it.
                  final int  src_files_resid   = intent.getIntExtra( "com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILES_RES_ID", 0 );
                  final int  src_titles_resid  = intent.getIntExtra( "com.weltavik.sdfasfawetqads.PlaylistManager.extra.TITLES_RES_ID", 0 );
                  final int  src_descr_resid   = intent.getIntExtra( "com.weltavik.sdfasfawetqads.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
                  final int  src_tracktyp_resid= intent.getIntExtra( "com.weltavik.sdfasfawetqads.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
                  final String filename        = intent.getStringExtra( "com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME" );
                  // With a null filename, "".equals(null) is false, so saveAfter can still be
                  // true; savePlaylist then rejects the null name and reports ERROR_SAVING.
                  final boolean saveAfter      = (!"".equals( filename ) && intent.getBooleanExtra( "com.weltavik.sdfasfawetqads.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                                                                     false ));

                  Playlist expanded = null;

                  // If expansion has been cancelled, skip it
                  if ( cancelled )
                  {
                     // Save current status
                     setStatus( PlaylistStatus.CANCELLED_EXPANDING );

                     // Broadcast error
                     broadcastError( null, current.id );
                     // Returning here leaves the status at CANCELLED_EXPANDING and skips the
                     // expansion entirely.
                     return;
                  }
                  else
                  {
                     // Get string array resources
                     Resources res = getResources();
                     if ( res != null )
                     {
                        // The expander is kept in a field so that onStartCommand and onDestroy can
                        // cancel it while expand runs.
                        if ( (playlistExpander = new Playlist.PlaylistExpander( current.id, current.name )) != null )
                        {
                           // Retrieve string arrays
                           String[] extra_files    = res.getStringArray( src_files_resid );
                           String[] extra_titles   = res.getStringArray( src_titles_resid );
                           String[] extra_descr    = res.getStringArray( src_descr_resid );
                           String[] extra_tracktyp = res.getStringArray( src_tracktyp_resid );

                           // Expand current playlist based on given string arrays
                           playlistExpander.name        = current.name;
                           playlistExpander.author      = current.author;
                           playlistExpander.description = current.description;
                           playlistExpander.artwork     = current.artwork;
                           // The current playlist's metadata is copied onto the expander first, so
                           // the playlist that toPlaylist builds keeps the original name, author,
                           // description and artwork.
                           expanded = playlistExpander.expand( extra_files, extra_titles, extra_descr, extra_tracktyp ).toPlaylist();
                        }
                     }
                  }

                  // If we failed to expand the playlist, or we have been cancelled
                  // somewhere along the way, broadcast an error
                  if ( (playlistExpander != null) && playlistExpander.isCancelled() )
                  {
                     // Save current status
                     setStatus( PlaylistStatus.CANCELLED_EXPANDING );

                     // Broadcast error
                     broadcastError( null, curPlaylistID );

                     // Done
                  }
                  else if ( expanded == null )
                  {
                     // Save current status
                     setStatus( PlaylistStatus.ERROR_EXPANDING );

                     // Broadcast error
                     broadcastError( null, curPlaylistID );

                     // Done
                  }
                  else
                  {
                     setStatus( PlaylistStatus.EXPANDED );
                     if ( expanded != null )
                     {
                        // Broadcast expanded
                        Intent broadcast = new Intent();
                        broadcast.setAction( "com.weltavik.sdfasfawetqads.Audio282841.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
                        broadcast.addCategory( Intent.CATEGORY_DEFAULT );
                        // The expanded playlist replaces the current one before the broadcast goes
                        // out, matching the LOAD path.
                        currentPlaylist = expanded;
                        broadcast.putExtra( "com.weltavik.sdfasfawetqads.PlaylistManager.extra.PLAYLIST_ID", expanded.id );
                        sendBroadcast( broadcast );
                     }

                     // Saving happens after the EXPANDED broadcast, so the status then moves on to
                     // SAVING and ends at SAVED or ERROR_SAVING.
                     if ( saveAfter )
                     {
                        savePlaylist( expanded, filename );
                     }
                  }
               }
            }
            else
            {
               setStatus( PlaylistStatus.ERROR_EXPANDING );
               broadcastError( null, null );
            }
         }
         else if ( "com.weltavik.sdfasfawetqads.Audio282841.PlaylistManager.action.SAVE".equals( action ) )
         {
            setStatus( PlaylistStatus.SAVING );
            // A null current playlist or a missing filename ends in ERROR_SAVING plus an error
            // broadcast inside savePlaylist.
            savePlaylist( currentPlaylist, intent.getStringExtra( "com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME" ) );
         }
         else if ( "com.weltavik.sdfasfawetqads.Audio282841.PlaylistManager.action.CANCEL".equals( action ) )
         {
            // Cancelling is handled in onStartCommand()
         }
      }
   }

   @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
      if ( intent != null )
      {
         final String action = intent.getAction();

         // This method runs on the main thread, so a CANCEL reaches a load or expansion that the
         // worker thread is still processing.
         if ( "com.weltavik.sdfasfawetqads.Audio282841.PlaylistManager.action.CANCEL".equals( action ) )
         {
            cancelled = true;
            if ( playlistFile != null)
            {
                playlistFile.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
            }
            if ( playlistExpander != null )
            {
                playlistExpander.cancel();
            }
            // Stopping the service leads to onDestroy, which repeats the cancellation for any
            // loader or expander still active.
            stopSelf();
         }
      }

      // The superclass still queues every intent, including CANCEL, which onHandleIntent then
      // ignores.
      return super.onStartCommand( intent, flags, startId );
    }

   /**
    * Returns a playlist only when the file loads and is fresh; every other outcome returns null
    * with the reason recorded in the status.
    */
   private Playlist loadPlaylist( final String filename, final long max_age_millisecs )
   {
      Playlist result = null;

      if ( (playlistFile = new Playlist.PlaylistLoader()) != null )
      {
         try
         {
            // The clock is read before loading, so the time spent reading the file does not count
            // toward the age.
            long millisecs = System.currentTimeMillis();

            playlistFile.load( this, filename );
            if (!playlistFile.isCancelled() && !playlistFile.isFailed())
            {
                long age = millisecs - playlistFile.timestamp;

                // A max age of 0 or less turns the check off. With the 86400000 default, a file
                // stamped 90000000 ms ago is STALE, and so is a timestamp in the future, because
                // the age is then negative.
                if ((max_age_millisecs > 0) && ((age < 0) || (age > max_age_millisecs)))
                {
                    setStatus(PlaylistStatus.STALE);
                }
                else
                {
                    result = playlistFile.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            }
         }
         catch (FileNotFoundException e)
         {
            // FileNotFoundException is a subclass of IOException, so it has to be caught first to
            // get its own NOT_FOUND status.
            setStatus( PlaylistStatus.NOT_FOUND );
         }
         catch (IOException e)
         {
            setStatus( PlaylistStatus.ERROR_LOADING );
            e.printStackTrace();
      }
      }

      return result;
  }

   /**
    * Broadcasts PLAYLIST_SAVED on success; a null playlist, a null or empty filename, or an
    * IOException leads to ERROR_SAVING and an error broadcast.
    */
   private void savePlaylist( final Playlist toSave, final String filename )
   {
      boolean error = true;

      // Only save when there is a playlist and a filename
      if ( (toSave != null) && (filename != null) && !"".equals( filename ) )
      {
         setStatus( PlaylistStatus.SAVING );

         // Replacing playlistFile lets onDestroy see the save through isSaving; onDestroy skips
         // cancelling it while the status is SAVING.
         playlistFile = new Playlist.PlaylistLoader( toSave );

         if ( playlistFile != null )
         {
            try
            {
               playlistFile.save( this, filename );
               setStatus( PlaylistStatus.SAVED );

               // Broadcast saved
               Intent broadcast = new Intent();
               broadcast.setAction( "com.weltavik.sdfasfawetqads.Audio282841.PlaylistManager.broadcast.PLAYLIST_SAVED" );
               broadcast.addCategory( Intent.CATEGORY_DEFAULT );
               broadcast.putExtra( "com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", filename );
               sendBroadcast( broadcast );
               error = false;
            }
            catch (IOException e)
            {
               e.printStackTrace();
            }
         }
         else
         {
            error = false;
         }
      }

      if ( error )
      {
         setStatus( PlaylistStatus.ERROR_SAVING );
         broadcastError( filename, null );
      }
   }

    /**
     * commit writes synchronously, so a readStatus call that follows sees the new value at once.
     */
    private void setStatus( PlaylistStatus status )
    {
       this.status = status;

       // Save to shared preferences file
       SharedPreferences      shP   = getSharedPreferences( "com.weltavik.sdfasfawetqads.Audio282841.PlaylistManager", MODE_PRIVATE );
       SharedPreferences.Editor edit = shP != null ? shP.edit() : null;
       if ( edit != null )
       {
          edit.putString( "STATUS", status.name() );
          edit.commit();
       }
    }

    /**
     * The STATUS extra carries the status that the caller set just before, and FILENAME and
     * PLAYLIST_ID are added only when they are not null.
     */
    private void broadcastError( String filename, String playlist_id )
    {
        // Broadcast error
        Intent broadcast = new Intent();
        broadcast.setAction( "com.weltavik.sdfasfawetqads.Audio282841.PlaylistManager.broadcast.ERROR" );
        broadcast.addCategory( Intent.CATEGORY_DEFAULT );
        broadcast.putExtra( "com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS", status.name() );
        if ( filename != null )
        {
            broadcast.putExtra( "com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", filename );
        }
        if ( playlist_id != null )
        {
            broadcast.putExtra( "com.weltavik.sdfasfawetqads.PlaylistManager.extra.PLAYLIST_ID", playlist_id );
        }
        sendBroadcast( broadcast );
    }
}
