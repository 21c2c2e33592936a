/*
 * Background worker that loads, saves and expands a playlist, one queued intent at a time, and
 * keeps the result in a static current playlist that other classes share. Each LOAD, SAVE or
 * EXPAND intent is handled on the IntentService worker thread. The handler records a
 * PlaylistStatus both in a field and in private SharedPreferences, does the work through a
 * Playlist.PlaylistLoader or Playlist.PlaylistExpander, and then broadcasts the outcome with the
 * filename, playlist id or status as extras. A CANCEL intent is caught on the main thread before
 * it is queued and cancels whichever task is running. Other components follow progress through the
 * static helpers, which read the persisted status.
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

public class Audio282823_PlaylistManager extends IntentService {
    /**
     * Copy of the last status passed to setStatus; volatile because the worker thread writes it
     * while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Task for the current load or save; each call of loadPlaylist or savePlaylist replaces it,
     * and the main thread cancels it through cancelMode.
     */
    private volatile Playlist.PlaylistLoader fileTask;
    private volatile Playlist.PlaylistExpander expandTask;
    /**
     * Set by a CANCEL intent; once true, later LOAD and EXPAND handling in this service instance
     * ends as a cancel, while SAVE does not check it.
     */
    private volatile boolean cancelRequested;
    /**
     * Static so it outlives the service instance: LOAD and EXPAND replace it, SAVE writes it out,
     * and other classes use the two accessors.
     */
    private static volatile Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a Playlist only when the saved copy is fresh. Otherwise it returns null and leaves
     * status as STALE, NOT_FOUND or ERROR_LOADING, or unchanged if the loader reports cancelled or
     * failed.
     */
    private Playlist loadPlaylist(String filename, long staleAfterMillisecs) {
        Playlist playlist = null;
        fileTask = new Playlist.PlaylistLoader();
        if (fileTask != null) {
            try {
                long loadStartMillisecs = System.currentTimeMillis();
                fileTask.read(this, filename);
                if (!fileTask.isCancelled() && !fileTask.isFailed()) {
                    // Age of the saved data at load start: with the default limit of 86400000 ms,
                    // a file saved two hours earlier gives 7200000 and is FRESH, while a timestamp
                    // later than load start gives a negative age and counts as STALE.
                    long savedMillisecs = loadStartMillisecs - fileTask.timestamp;
                    if ((staleAfterMillisecs <= 0) // no point in checking for stale sync'd data
                            || ((savedMillisecs >= 0)
                                    && (savedMillisecs <= staleAfterMillisecs))) {
                        playlist = fileTask.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so it works from any ContextWrapper without a service instance,
     * and returns UNKNOWN if nothing is stored yet; setStatus stores name(), which valueOf maps
     * back to the constant.
     */
    static PlaylistStatus readStatus(ContextWrapper what) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sets = what.getSharedPreferences(
                "com.weltavik.sdfasfawetqads.Audio282823.PlaylistManager",
                Context.MODE_PRIVATE);
        if ((sets != null) && sets.contains("STATUS"))
            status = PlaylistStatus.valueOf(sets.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist to filename through a new PlaylistLoader. A null playlist, a null or
     * empty filename, or an IOException ends as ERROR_SAVING plus an ERROR broadcast. Success
     * sends PLAYLIST_SAVED and returns early, so the error path is skipped.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            fileTask = new Playlist.PlaylistLoader(playlist);
            if (fileTask != null) {
                try {
                    fileTask.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(
                            "com.weltavik.sdfasfawetqads.Audio282823.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(
                            "com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME",
                            filename);
                    sendBroadcast(broadcast);
                    return;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and persists the name with commit, which writes synchronously, so a
     * readStatus call made right after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sets = getSharedPreferences(
                "com.weltavik.sdfasfawetqads.Audio282823.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sets != null) {
            SharedPreferences.Editor editor = sets.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the field, so callers must call setStatus before this; the
     * filename and playlistId extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(
                "com.weltavik.sdfasfawetqads.Audio282823.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS",
                status.name());
        if (filename != null)
            broadcast.putExtra(
                    "com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            broadcast.putExtra(
                    "com.weltavik.sdfasfawetqads.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        sendBroadcast(broadcast);
    }

    static boolean isExpanding(ContextWrapper what) {
        return (readStatus(what) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here, and isSaving below also counts it as saving.
     */
    static boolean isLoading(ContextWrapper what) {
        PlaylistStatus status = readStatus(what);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper what) {
        PlaylistStatus status = readStatus(what);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }
  
    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio282823_PlaylistManager() {
        super("Audio282823_PlaylistManager");
    }

    @Override
  public void onCreate() {
      super.onCreate();
  }
  
    @Override
  public void onDestroy() {
      // A save in progress is left to finish; a running or pending load is marked CANCELLED, and a
      // running or pending expander is cancelled.
      if ((status != PlaylistStatus.SAVING) && (fileTask != null))
          if (fileTask.isRunning() || fileTask.isPending())
              fileTask.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
    if (expandTask != null)
        if (expandTask.isRunning() || expandTask.isPending())
            expandTask.cancel();
      super.onDestroy();
  }

    @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
      if (intent != null) {
          String action = intent.getAction();
          if ("com.weltavik.sdfasfawetqads.Audio282823.PlaylistManager.action.CANCEL".equals(action)) {
              cancelRequested = true;
              if (fileTask != null)
                  fileTask.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
              if (expandTask != null)
                  expandTask.cancel();
              // Stopping the service leads to onDestroy, which checks both tasks again.
              stopSelf();
          }
      }
      return super.onStartCommand(intent, flags, startId);
  }
    
  @Override
  protected void onHandleIntent(Intent intent) {
      if (intent != null) {
          String action = intent.getAction();
            if ("com.weltavik.sdfasfawetqads.Audio282823.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(
                        "com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME");
                // Maximum age of the saved file; it defaults to one day, and zero or less accepts
                // any age.
                long staleAfterMillisecs = intent.getLongExtra(
                        "com.weltavik.sdfasfawetqads.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L); // one day
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename,
                                                staleAfterMillisecs);
                    // Cancel is checked before the null result, so a cancelled load reports
                    // CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
                    if (cancelRequested ||
                            (fileTask != null) && fileTask.isCancelled() ||
                            (expandTask != null) && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist == null) {
                        // The STATUS extra tells receivers why nothing loaded: STALE, NOT_FOUND,
                        // ERROR_LOADING, or the LOADING set above when the loader failed without
                        // an IOException.
                        Intent broadcast = new Intent();
                        broadcast.setAction(
                                "com.weltavik.sdfasfawetqads.Audio282823.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(
                                "com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS",
                                status.name());
                        broadcast.putExtra(
                                "com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast);
                    }
                    else if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(
                                "com.weltavik.sdfasfawetqads.Audio282823.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so that a receiver calling
                        // getCurrentPlaylist gets the new playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(
                                "com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME",
                                filename);
                        sendBroadcast(broadcast);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.weltavik.sdfasfawetqads.Audio282823.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever currentPlaylist holds at this moment; if it is null, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(
                        "com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
          }
            else if ("com.weltavik.sdfasfawetqads.Audio282823.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String filename = "";
                boolean save = false;
                Playlist playlist = null;
                // Local snapshot of the shared playlist, so a concurrent setCurrentPlaylist does
                // not change the input during expansion; oldId names the input in error
                // broadcasts.
                Playlist inPlaylist = currentPlaylist;
                String oldId = null;
                if (inPlaylist != null)
                    oldId = inPlaylist.id;
                // A missing extra leaves resource ID 0, and getStringArray throws
                // Resources.NotFoundException for an ID it cannot resolve, so all four IDs must be
                // supplied whenever a current playlist exists.
                int filesResId = intent.getIntExtra(
                        "com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra(
                        "com.weltavik.sdfasfawetqads.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra(
                        "com.weltavik.sdfasfawetqads.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra(
                        "com.weltavik.sdfasfawetqads.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                if (inPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    filename = intent.getStringExtra(
                            "com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME");
                    // A null filename makes the equals test false, so save then follows the flag
                    // alone, and savePlaylist rejects the null name with ERROR_SAVING.
                    save = !"".equals(filename) &&
                        intent.getBooleanExtra(
                                "com.weltavik.sdfasfawetqads.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                false);
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inPlaylist.id);
                        return;
                    }
                    else {
                        Resources whatRes = getResources();
                        if (whatRes != null) {
                            // Builds a new playlist that carries the input's id, name and
                            // metadata, with tracks added from the four resource arrays.
                            expandTask = new Playlist.PlaylistExpander(inPlaylist.id, inPlaylist.name);
                            if (expandTask != null) {
                                String[] mediaFiles = whatRes.getStringArray(filesResId);
                                String[] mediaTitles = whatRes.getStringArray(titlesResId);
                                String[] mediaDescriptions =
                                    whatRes.getStringArray(descriptionsResId);
                              String[] mediaTrackTypes =
                                  whatRes.getStringArray(trackTypesResId);
                              expandTask.updatedAt = inPlaylist.updatedAt;
                              expandTask.author = inPlaylist.author;
                              expandTask.description = inPlaylist.description;
                              expandTask.url = inPlaylist.url;
                              playlist = expandTask.addTracks(mediaFiles, mediaTitles,
                                           mediaDescriptions, mediaTrackTypes).build();
                            }
                        }
                    }
                    // A cancel that arrived from the main thread during the build takes priority
                    // over a built result.
                    if ((expandTask != null) && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(
                                    "com.weltavik.sdfasfawetqads.Audio282823.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast for the same reason as in LOAD.
                            currentPlaylist = playlist;
                            broadcast.putExtra(
                                    "com.weltavik.sdfasfawetqads.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                            sendBroadcast(broadcast);
                        }

                        // Saving runs after the EXPANDED broadcast, so receivers see EXPANDED
                        // first and then either SAVED or an ERROR broadcast.
                        if (save)
                              savePlaylist(playlist, filename);
                  }
                    else {
                        // Reached when getResources returned null or no playlist was built.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldId);
                    }
                }
          }
      }
  }
}
