/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread. A
 * cancel request is caught on the main thread in onStartCommand and signalled through volatile
 * flags that the worker checks. Each step records its progress in a status field, and setStatus
 * also commits that status to shared preferences so the static query methods can read it from any
 * component without a service instance. A loaded or expanded playlist goes into a static field
 * shared by all instances; expand and save take their input from it, so a load must come first.
 * Each outcome is announced by a broadcast carrying the file name, playlist id or status name.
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

public class Audio282809_PlaylistManager
  extends IntentService
{
  /**
   * onHandleIntent, onStartCommand and the broadcast code use literal copies of these action,
   * broadcast and extra strings, so a change here must be repeated there to keep them matching.
   */
  public static final String ACTION_CANCEL_PLAYLIST = "com.weltavik.sdfasfawetqads.Audio282809.PlaylistManager.action.CANCEL";
  public static final String ACTION_EXPAND_PLAYLIST = "com.weltavik.sdfasfawetqads.Audio282809.PlaylistManager.action.EXPAND";
  public static final String ACTION_LOAD_PLAYLIST = "com.weltavik.sdfasfawetqads.Audio282809.PlaylistManager.action.LOAD";
  public static final String ACTION_SAVE_PLAYLIST = "com.weltavik.sdfasfawetqads.Audio282809.PlaylistManager.action.SAVE";
  public static final String BROADCAST_ERROR = "com.weltavik.sdfasfawetqads.Audio282809.PlaylistManager.broadcast.ERROR";
  public static final String BROADCAST_PLAYLIST_EXPANDED = "com.weltavik.sdfasfawetqads.Audio282809.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_LOADED = "com.weltavik.sdfasfawetqads.Audio282809.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.weltavik.sdfasfawetqads.Audio282809.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_SAVED = "com.weltavik.sdfasfawetqads.Audio282809.PlaylistManager.broadcast.PLAYLIST_SAVED";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_FILENAME = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_FILES_RES_ID = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_PLAYLIST_ID = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_STATUS = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS";
  public static final String EXTRA_TITLES_RES_ID = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String PM_PREFS = "com.weltavik.sdfasfawetqads.Audio282809.PlaylistManager";
  private static final String PREF_STATUS = "STATUS";
  /**
   * Written by onStartCommand on the main thread and read on the worker thread. Nothing in this
   * class clears it, so once set it applies to every intent this instance still handles.
   */
  private volatile boolean cancelled;
  /**
   * Replaced by each request that creates one and kept afterwards, so onStartCommand and onDestroy
   * can cancel whichever helper ran last.
   */
  private volatile Playlist.PlaylistExpander playlistExpander;
  private volatile Playlist.PlaylistLoader playlistStore;
  /**
   * Static so the playlist outlives this service instance; callers read it through
   * getCurrentPlaylist.
   */
  private static volatile Playlist currentPlaylist = null;
  /**
   * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast report
   * this value.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio282809_PlaylistManager()
  {
    super("Audio282809_PlaylistManager");
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * Returns the playlist only for a finished, uncancelled, fresh load. On a cancelled or failed
   * load it returns null without touching the status, which stays LOADING as the caller set it.
   */
  private Playlist loadPlaylist(String fileName, long maxAge)
  {
    Playlist playlist = null;
    this.playlistStore = new Playlist.PlaylistLoader();
    if (this.playlistStore != null)
    {
      try
      {
        // The time is taken before loading, so the age is measured from when the request started.
        long now = System.currentTimeMillis();
        this.playlistStore.load(this, fileName);
        if ((!this.playlistStore.isCancelled()) && (!this.playlistStore.isFailed()))
        {
          // Example: with the default maxAge of 86400000 and a stored timestamp 90000000 ms before
          // now, age is 90000000, which is greater than maxAge, so the status becomes STALE. A
          // maxAge of zero or less skips the check.
          long age = now - this.playlistStore.timestamp;
          // a positive maximum age rejects playlists that are too old or dated in the future
          if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            playlist = this.playlistStore.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
      }
      catch (FileNotFoundException fnfe)
      {
        // A missing file gets its own status, separate from other read errors.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioe)
      {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Returns UNKNOWN when nothing is stored yet; Enum.valueOf throws IllegalArgumentException if
   * the stored text names no constant.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences shared = context.getSharedPreferences(PM_PREFS, Context.MODE_PRIVATE);
    if ((shared != null) && (shared.contains(PREF_STATUS)))
    {
      status = PlaylistStatus.valueOf(shared.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * Invalid input (a null playlist, or a null or empty name) and a failed write both end in
   * ERROR_SAVING plus an error broadcast. Only a successful write returns early with SAVED.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.playlistStore = new Playlist.PlaylistLoader(playlist);
      if (this.playlistStore == null)
        return;
      try
      {
        this.playlistStore.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        Intent broadcast = new Intent();
        broadcast.setAction("com.weltavik.sdfasfawetqads.Audio282809.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", fileName);
        sendBroadcast(broadcast);
        return;
      }
      catch (IOException ioe)
      {
        ioe.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  /**
   * commit writes synchronously, so a static getStatus call made right after sees the new value.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences prefs = getSharedPreferences(PM_PREFS, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(PREF_STATUS, newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * The status name is always attached; the file name and playlist id are attached only when
   * non-null.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent broadcast = new Intent();
    broadcast.setAction("com.weltavik.sdfasfawetqads.Audio282809.PlaylistManager.broadcast.ERROR");
    broadcast.addCategory("android.intent.category.DEFAULT");
    broadcast.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      broadcast.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null) {
      String str = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.PLAYLIST_ID";
      broadcast.putExtra(str, playlistId);
    }
    sendBroadcast(broadcast);
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts as loading here, and as saving in isSaving.
   */
  static boolean isLoading(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
  }

  /**
   * The loader is cancelled only when the status is not SAVING, so a save in progress is not
   * interrupted. A running or pending expander is always cancelled.
   */
  @Override
  public void onDestroy()
  {
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistStore != null)
        && ((this.playlistStore.isLoading()) || (this.playlistStore.isSaving())))
    {
      this.playlistStore.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
    }
    if ((this.playlistExpander != null) && ((this.playlistExpander.isRunning()) || (this.playlistExpander.isPending())))
    {
      this.playlistExpander.cancel();
    }
    super.onDestroy();
  }

  /**
   * Runs on the worker thread. A CANCEL intent reaches here too but needs no work, because
   * onStartCommand has already acted on it.
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    boolean saveAfterExpanding = false;
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.weltavik.sdfasfawetqads.Audio282809.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME");
        // When the extra is absent, the maximum age is 86400000 ms, one day.
        long maxAge = intent.getLongExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((fileName != null) && (!"".equals(fileName)))
        {
          Playlist playlist = loadPlaylist(fileName, maxAge);
          // Cancellation takes precedence over whatever loadPlaylist returned, whether it comes
          // from the flag, the loader or an expander left by an earlier request.
          if ((!this.cancelled) && ((this.playlistStore == null) || (!this.playlistStore.isCancelled()))
              && ((this.playlistExpander == null) || (!this.playlistExpander.isCancelled())))
          {
            if (playlist != null)
            {
              Intent broadcast = new Intent();
              broadcast.setAction("com.weltavik.sdfasfawetqads.Audio282809.PlaylistManager.broadcast.PLAYLIST_LOADED");
              broadcast.addCategory("android.intent.category.DEFAULT");
              // The static field is set before sending, so receivers calling getCurrentPlaylist
              // see the new playlist.
              setCurrentPlaylist(playlist);
              broadcast.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", fileName);
              sendBroadcast(broadcast);
            }
            else
            {
              Intent broadcast = new Intent();
              broadcast.setAction("com.weltavik.sdfasfawetqads.Audio282809.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              broadcast.addCategory("android.intent.category.DEFAULT");
              // The status here is NOT_FOUND, STALE or ERROR_LOADING, or it is still LOADING when
              // the loader reported failure.
              broadcast.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS", this.status.name());
              broadcast.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", fileName);
              sendBroadcast(broadcast);
            }
          }
          else
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          }
        }
        else
        {
          // A null or empty file name fails before any load is tried.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        }
      }
      else if ("com.weltavik.sdfasfawetqads.Audio282809.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Read once, so later steps use the same source even if the static field changes
        // meanwhile.
        Playlist sourcePlaylist = currentPlaylist;
        if (sourcePlaylist != null)
        {
          String playlistId = sourcePlaylist.id;
          // Each id defaults to 0 when absent, and getStringArray throws
          // Resources.NotFoundException for an id with no array, so all four extras must be
          // supplied.
          int filesResId = intent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME");
          // A null file name passes this check. With the flag set, saveAfterExpanding becomes
          // true, and savePlaylist then rejects the null name with ERROR_SAVING.
          if ((!"".equals(fileName))
              && (intent.getBooleanExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
          {
            saveAfterExpanding = true;
          }
          Playlist expandedPlaylist = null;
          // A cancel that arrived before expansion ends the request here without building
          // anything.
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
            return;
          }
          else
          {
            Resources resources = getResources();
            if (resources != null)
            {
              this.playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
              if (this.playlistExpander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                // The source's update time, description, artwork and source are copied onto the
                // expander before expand and build run.
                Playlist.PlaylistExpander builder = this.playlistExpander;
                builder.updatedAt = sourcePlaylist.updatedAt;
                builder.description = sourcePlaylist.description;
                builder.artwork = sourcePlaylist.artwork;
                builder.source = sourcePlaylist.source;
                expandedPlaylist = builder.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // Checked before the result, so a cancel during expansion is reported even if a playlist
          // was built.
          if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            Intent broadcast = new Intent();
            broadcast.setAction("com.weltavik.sdfasfawetqads.Audio282809.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcast.addCategory("android.intent.category.DEFAULT");
            setCurrentPlaylist(expandedPlaylist);
            broadcast.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            sendBroadcast(broadcast);
            // The save runs after the EXPANDED broadcast, moving the status on to SAVING and then
            // to SAVED or ERROR_SAVING.
            if (saveAfterExpanding)
              savePlaylist(expandedPlaylist, fileName);
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          // Expanding needs a playlist already loaded into the static field.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.weltavik.sdfasfawetqads.Audio282809.PlaylistManager.action.SAVE".equals(action))
      {
        // savePlaylist sets SAVING again only when its inputs are valid; otherwise it moves
        // straight to ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME"));
      }
      else if ("com.weltavik.sdfasfawetqads.Audio282809.PlaylistManager.action.CANCEL".equals(action))
      {
        // cancel requests are handled in onStartCommand
      }
    }
  }

  /**
   * Runs on the main thread as each intent arrives, before the intent is queued. This lets a
   * cancel reach the loader and expander while the worker thread is still busy with an earlier
   * request.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null)
        && ("com.weltavik.sdfasfawetqads.Audio282809.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistStore != null) {
        this.playlistStore.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
      }
      if (this.playlistExpander != null) {
        this.playlistExpander.cancel();
      }
      // stopSelf leads to onDestroy, which repeats its own cancellation checks on the helpers.
      stopSelf();
    }
    // Every intent, CANCEL included, is passed on so the base class queues it for onHandleIntent.
    return (super.onStartCommand(intent, flags, startId));
  }
}
