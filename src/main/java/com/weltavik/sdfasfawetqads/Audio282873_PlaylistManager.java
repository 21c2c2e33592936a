/*
 * Runs playlist jobs on the worker thread of an IntentService: LOAD reads a playlist file and
 * rejects one older than a maximum age, EXPAND builds a new playlist from the current one plus
 * four string-array resources, and SAVE writes the current playlist to a file. Jobs run one at a
 * time in arrival order, but CANCEL is caught in onStartCommand on the main thread so it can stop
 * the job already running. The last loaded or expanded playlist is kept in a static field that
 * SAVE and EXPAND jobs read and that other code reaches through getCurrentPlaylist. Each status
 * change goes through setStatus into private SharedPreferences, so the static isLoading, isSaving
 * and isExpanding checks can read it from any context, and outcomes are announced by broadcasts
 * carrying the filename, playlist id or status.
 */
package com.weltavik.sdfasfawetqads;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/* Loads, expands and saves playlists on a background service thread. */
public class Audio282873_PlaylistManager extends IntentService {

   /**
    * Name of the SharedPreferences file holding the status; setStatus writes and readStatus reads
    * must use the same name.
    */
   private static final String MY_NAME = "com.weltavik.sdfasfawetqads.Audio282873.PlaylistManager";
   
   /**
    * 86,400,000 ms, used when a LOAD intent has no max-age extra.
    */
   private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L*60*60*24;  // One day
   /**
    * Written by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
    * hence volatile.
    */
   private volatile boolean cancelled; // Set if we receive a cancel request
   private static final String extraprefix = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.";    
   private static final String EXTRA_STATUS = extraprefix + "STATUS";
   private static final String EXTRA_MAX_AGE = extraprefix + "MAX_AGE_MILLISECS";
   private static final String EXTRA_PLAYLIST_ID = extraprefix + "PLAYLIST_ID";
   private static final String EXTRA_FILENAME = extraprefix + "FILENAME";
   private static final String EXTRA_SAVE_AFTER_EXPANDING = extraprefix + "SAVE_AFTER_EXPANDING";
   private static final String EXTRA_FILES_RES_ID = extraprefix + "FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = extraprefix + "TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = extraprefix + "DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = extraprefix + "TRACK_TYPES_RES_ID";
   private static final String actionprefix = "com.weltavik.sdfasfawetqads.Audio282873.PlaylistManager.action.";
   private static final String ACTION_LOAD = actionprefix + "LOAD";
   private static final String ACTION_SAVE = actionprefix + "SAVE";
   private static final String ACTION_CANCEL = actionprefix + "CANCEL";
   private static final String ACTION_EXPAND = actionprefix + "EXPAND";
   private static final String broadcastprefix = "com.weltavik.sdfasfawetqads.Audio282873.PlaylistManager.broadcast.";
   private static final String BROADCAST_PLAYLIST_LOADED = broadcastprefix + "PLAYLIST_LOADED";
   private static final String BROADCAST_PLAYLIST_NOT_LOADED = broadcastprefix + "PLAYLIST_NOT_LOADED";
   private static final String BROADCAST_PLAYLIST_SAVED = broadcastprefix + "PLAYLIST_SAVED";
   private static final String BROADCAST_PLAYLIST_EXPANDED = broadcastprefix + "PLAYLIST_EXPANDED";
   private static final String BROADCAST_PLAYLIST_ERROR = broadcastprefix + "ERROR";
   
   /* Current playlist being worked on */
   private static volatile Playlist currentPlaylist;
   
   /* Objects used during load and save */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Kept in fields rather than locals so onStartCommand and onDestroy, on the main thread, can
    * cancel whichever job is running.
    */
   private volatile Playlist.PlaylistExpander expander;
   private volatile Playlist.PlaylistLoader loader;

   /* Returns the playlist currently held by the service */
   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }
   
   /* Given a filename, return the playlist it contains */
   private Playlist loadPlaylist(String filename, long maxage) {
      // Returns a playlist only when the read succeeds and is fresh; otherwise it returns null
      // with the status set to say why, except a cancelled read, which leaves the status at
      // LOADING as set by onHandleIntent.
      Playlist result = null;
      // Stored before reading so a cancel request can reach this read.
      loader = new Playlist.PlaylistLoader();
      
      if(loader != null) {
         try {
            // Taken before the read, so the age is measured from when loading began.
            long nowtime = System.currentTimeMillis();
            loader.read(this, filename);
            
            // A cancelled read returns without setting a status, and onHandleIntent then reports
            // the cancellation. A failed read sets ERROR_LOADING, and NOT_LOADED is sent.
            if((loader.isCancelled()) || (loader.hasFailed())) {
               if(!loader.isCancelled())
                  setStatus(PlaylistStatus.ERROR_LOADING);
               return null;
            }
            
            long waittime = nowtime - loader.timestamp;
            
            // A maxage of 0 or less skips the age check. Example: with maxage 86,400,000 and a
            // file stamped 90,000,000 ms before nowtime, waittime exceeds maxage, so the status
            // becomes STALE and null is returned; a stamp later than nowtime gives a negative
            // waittime and is also STALE.
            if((maxage > 0) && ((waittime < 0) ||(waittime > maxage))) {
               setStatus(PlaylistStatus.STALE);
            } else {
               result = loader.toPlaylist(this);
               setStatus(PlaylistStatus.FRESH);   
            }
         } catch (FileNotFoundException fnfe) {
            // A missing file is reported as NOT_FOUND rather than ERROR_LOADING; this catch has to
            // come before IOException, its superclass.
            setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException ie) {
            ie.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      
      return result;
   }
   
   /* Retrieves the status from storage */
   static PlaylistStatus readStatus(ContextWrapper context) {
      // With nothing stored the result stays UNKNOWN; stored values come from setStatus as enum
      // names, so valueOf maps them back.
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      
      SharedPreferences preferences = context.getSharedPreferences(MY_NAME, MODE_PRIVATE);
      
      if((preferences != null) &&(preferences.contains("STATUS")))
         result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      
      return result;
   }
   
   /* Sets the playlist held by the service */   
   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }
   
   /* Given a filename, save the playlist out to it */
   private void savePlaylist(Playlist playlist, String filename) {
      // Invalid input reports ERROR_SAVING at once without entering SAVING; a null filename gives
      // an error broadcast with no filename extra.
      if((playlist == null) || (filename == null) || ("".equals(filename))) {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
         return;
      }
      
      setStatus(PlaylistStatus.SAVING);
      // A loader built around the playlist does the writing and is stored so onStartCommand can
      // reach it.
      loader = new Playlist.PlaylistLoader(playlist);

      if(loader == null)
         return;

      try {
         loader.write(this, filename);
         
         setStatus(PlaylistStatus.SAVED);

         Intent broadcast = new Intent();
         broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
         broadcast.addCategory(Intent.CATEGORY_DEFAULT);
         broadcast.putExtra(EXTRA_FILENAME, filename);
         
         sendBroadcast(broadcast);
         return;
      } catch (IOException ioe) {
         ioe.printStackTrace();
      }
      // Reached only after an IOException, since the successful path returns above.
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
   }
   
   /* Saves the status to storage if accessible */
   private void setStatus(PlaylistStatus status) {
      // The field is set first because broadcastError and the NOT_LOADED broadcast read it; commit
      // writes synchronously, so readStatus elsewhere sees the new value once this returns.
      this.status = status;
      SharedPreferences preferences = getSharedPreferences(MY_NAME, MODE_PRIVATE);

      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         
         if(editor != null) {
            String tag = "STATUS";
            editor.putString(tag, status.name());
            editor.commit();
         }
      }
   }
   
   /* Broadcast an error on the indicated item */
   private void broadcastError(String filename, String pid) {
      Intent broadcast = new Intent();
      broadcast.setAction(BROADCAST_PLAYLIST_ERROR);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      // Carries the status last set, so callers must call setStatus before this.
      broadcast.putExtra(EXTRA_STATUS, status.name());
      
      if(filename != null)
         broadcast.putExtra(EXTRA_FILENAME, filename);
      
      if(pid != null)
         broadcast.putExtra(EXTRA_PLAYLIST_ID, pid);
      
      sendBroadcast(broadcast);
   }
   
   /* Quick check to see if an expansion is in progress */
   static boolean isExpanding(ContextWrapper context) {
      return (readStatus(context)==PlaylistStatus.EXPANDING);
   }
   
   /* Quick check to see if a load is in progress */
   static boolean isLoading(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      // EXPANDING counts here and in isSaving too, so both report true during an expansion.
      return ((status==PlaylistStatus.LOADING)||(status==PlaylistStatus.EXPANDING));
   }
   
   /* Quick check to see if a save is in progress */
   static boolean isSaving(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return ((status==PlaylistStatus.SAVING)||(status==PlaylistStatus.EXPANDING));
   }
   
   /* Create for new playlist tasks. */
   public Audio282873_PlaylistManager() {
      super("Audio282873_PlaylistManager");
   }
   
   @Override
   public void onCreate() {
      super.onCreate();
   }

   @Override
   public void onDestroy() {
      /* Cancel load/save/expand if in progress */
      if((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isReading()||(loader.isWriting())))) {
         loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
      }
      
      if((expander != null) && ((expander.isRunning() || (expander.isPending())))) {
         expander.cancel();
      }
      
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         final String action = intent.getAction();
         if(ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An extra of 0 or less turns off the age check in loadPlaylist.
            long maxage = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE_MILLISECS);
            
            Playlist playlist = null;
            
            if((filename != null) && (!"".equals(filename))) {
               playlist = loadPlaylist(filename, maxage);
            } else {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
               return;
            }

            /* In case we were cancelled */
            if(cancelled || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
               setStatus(PlaylistStatus.CANCELLED_LOADING);
               broadcastError(filename, null);
               return;
            }

            if(playlist != null) {
               
            /* Broadcast that we've loaded the playlist */
               if (playlist != null) 
               {
                  /* The loaded playlist becomes the current one */

                  /* broadcast an intent to say that the playlist has been loaded */
                  Intent broadcast = new Intent();
                  broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                  broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                  // Set before sendBroadcast so a receiver calling getCurrentPlaylist gets the new
                  // playlist; the status stays FRESH from loadPlaylist.
                  currentPlaylist = playlist;
                  broadcast.putExtra(EXTRA_FILENAME, filename);
                  sendBroadcast(broadcast);
               }
            }
            else 
            {
               /* broadcast an intent to say that the playlist has not been loaded */
               Intent broadcast = new Intent();
               broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
               broadcast.addCategory(Intent.CATEGORY_DEFAULT);
               // Here the status is STALE, NOT_FOUND or ERROR_LOADING.
               broadcast.putExtra(EXTRA_STATUS, status.name());
               broadcast.putExtra(EXTRA_FILENAME, filename);
               sendBroadcast(broadcast);               	  
            }
            
         } else if(ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            // Read once into a local so the job uses one playlist even if setCurrentPlaylist
            // replaces the static field meanwhile.
            Playlist current = currentPlaylist;
            boolean doSave = false;
            String filename = null;
            String pid = null;
            
            if(current != null) {
               pid = current.id;
               /* Get the resource ids out of the intent */
               final int filesresid = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               final int titlesresid = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               final int descriptionsresid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               final int typesresid = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               filename = intent.getStringExtra(EXTRA_FILENAME);
               // A null filename passes this test because "".equals(null) is false, so with
               // SAVE_AFTER_EXPANDING true doSave is true and savePlaylist later ends in
               // ERROR_SAVING; an empty filename makes doSave false.
               doSave = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
               
               // The flag is checked once, before the expander exists; a later cancel reaches the
               // expander through onStartCommand.
               if(cancelled) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, current.id);
                  return;
               } else if (current != null) {
                  /* Build an expander for the current playlist */
                  Resources resources = getResources();
                  
                  if(resources != null) {
                     expander = new Playlist.PlaylistExpander(current.id, current.name);
             
                     if(expander != null) {
                        /* Retrieve arrays according to resource id's received from the Intent */
                        String[] files = resources.getStringArray(filesresid);
                        String[] titles = resources.getStringArray(titlesresid);
                        String[] descriptions = resources.getStringArray(descriptionsresid);
                        String[] types = resources.getStringArray(typesresid);
                        // The expander takes name, author, description and version from the
                        // current playlist before expanding.
                        expander.name = current.name;
                        expander.author = current.author;
                        expander.description = current.description;
                        expander.version = current.version;
                        
                        playlist = expander.expand(files, titles, descriptions, types).toPlaylist();
                     }
                  }
               }
            }
            
            // Outcomes are tested in order: no current playlist, a cancelled expander, a built
            // playlist, and otherwise ERROR_EXPANDING with the playlist id.
            if(current == null) {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            } else if((expander != null) && (expander.isCancelled())) {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, pid);
            } else if (playlist != null) {
               setStatus(PlaylistStatus.EXPANDED);
               
               /* Broadcast that we've expanded the playlist */
               if (playlist != null) 
               {
                  /* The expanded playlist becomes the current one */
                  /* broadcast an intent to say that the playlist has been expanded */
                  Intent broadcast = new Intent();
                  broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                  broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                  // The expanded playlist replaces the current one before the broadcast, and a
                  // following save writes this new playlist.
                  currentPlaylist = playlist;
                  broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                  sendBroadcast(broadcast);
               }
               
               /* Save afterward */
               if(doSave)
                  savePlaylist(playlist, filename);
            } else {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, pid);
            }
         } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // savePlaylist sets SAVING again, or ERROR_SAVING when there is no current playlist or
            // no filename.
            savePlaylist(currentPlaylist, filename);
         } else if(ACTION_CANCEL.equals(action)) {
            // Handled in onStartCommand
         }
      }
   }
   
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      /* Cancel requests take effect here, before the intent is queued */
      if(intent != null) {
         final String action = intent.getAction();
         if(ACTION_CANCEL.equals(action)) {
            // This runs on the main thread as the intent arrives, so it reaches the job running in
            // onHandleIntent instead of waiting behind it in the queue.
            cancelled = true;
            if(loader != null)
               loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
            if(expander != null)
               expander.cancel();
            // stopSelf without a start id stops the service even with intents still queued, and
            // onDestroy then makes its own cancel checks.
            stopSelf();
         }
      }

      // The cancel intent is still passed on and queued; onHandleIntent does nothing with it.
      return super.onStartCommand(intent, flags, startId);
   }
}
