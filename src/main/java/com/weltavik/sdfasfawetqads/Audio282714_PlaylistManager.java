/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome as a broadcast. The working playlist is
 * kept in the static loadedPlaylist, so a LOAD result becomes the input of a later EXPAND or SAVE,
 * and other code reads it through getLoadedPlaylist. Every status change is written to private
 * SharedPreferences, so the static getStatus, isLoading, isExpanding and isSaving checks see
 * progress from any context. A CANCEL intent is handled in onStartCommand on the main thread,
 * setting flags that the worker checks after its loading or expanding step.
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

public class Audio282714_PlaylistManager extends IntentService
{
  /**
   * Last status set by this instance; onDestroy reads it and broadcastError copies it into error
   * broadcasts. The static checks read the persisted copy in preferences instead.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Set by CANCEL and never cleared in this class, so every later LOAD, and every EXPAND with a
   * loaded playlist, handled by this instance reports a cancelled result.
   */
  private volatile boolean cancelled;
  /**
   * The current store and expander are kept in fields so onStartCommand and onDestroy on the main
   * thread can cancel work running on the worker thread; volatile covers that cross-thread
   * hand-off.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader store;
  /**
   * Shared across instances and callers: set by LOAD, replaced by EXPAND, and read by EXPAND and
   * SAVE.
   */
  private static volatile Playlist loadedPlaylist;

  public Audio282714_PlaylistManager()
  {
    // The name labels the IntentService worker thread.
    super("Audio282714_PlaylistManager");
  }

  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }

  /**
   * Returns null unless the store opened, is neither cancelled nor failed, and the file is fresh
   * enough. A cancelled or failed store leaves the status unchanged.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist playlist = null;
    this.store = new Playlist.PlaylistLoader();
    if (this.store != null)
    try
    {
      long now = System.currentTimeMillis();
      this.store.open(this, filename);
      // The age check applies only when maxAgeMillis > 0, and a timestamp in the future also
      // counts as stale. For example, with the default 86400000, a now of 100000000 and a
      // timestamp of 10000000 give an age of 90000000 ms, so the status becomes STALE and null is
      // returned.
      if ((!this.store.isBusy()) && (!this.store.hasFailed()))
        if ((maxAgeMillis > 0L) && ((now - this.store.timestamp < 0L) || (now - this.store.timestamp > maxAgeMillis)))
        {
          setStatus(PlaylistStatus.STALE);
        }
        else
        {
          // Only this branch yields a playlist and the FRESH status.
          playlist = this.store.load(this);
          setStatus(PlaylistStatus.FRESH);
        }
    }
    catch (FileNotFoundException e)
    {
      // A missing file is reported as NOT_FOUND, separately from read errors.
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }

  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Same preference file and key that setStatus writes.
    SharedPreferences prefs = context.getSharedPreferences("com.weltavik.sdfasfawetqads.Audio282714.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS")))
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  static void setLoadedPlaylist(Playlist playlist)
  {
    loadedPlaylist = playlist;
  }

  private void savePlaylist(Playlist playlist, String filename)
  {
    // Rejects a missing playlist or an empty name before touching the store; the error broadcast
    // carries whatever filename was given, which may be null.
    if ((playlist == null) || (filename == null) || ("".equals(filename)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    this.store = new Playlist.PlaylistLoader(playlist);
    if (this.store == null)
      return;
    try
    {
      this.store.save(this, filename);
      // SAVED is stored before the broadcast, so receivers that query getStatus already see it.
      setStatus(PlaylistStatus.SAVED);
      Intent broadcast = new Intent();
      broadcast.setAction("com.weltavik.sdfasfawetqads.Audio282714.PlaylistManager.broadcast.PLAYLIST_SAVED");
      broadcast.addCategory("android.intent.category.DEFAULT");
      broadcast.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", filename);
      sendBroadcast(broadcast);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  private void setStatus(PlaylistStatus newStatus)
  {
    // Both the field and the preference are updated. commit writes synchronously, so the stored
    // value is in place before any broadcast sent afterwards.
    this.status = newStatus;
    SharedPreferences prefs = getSharedPreferences("com.weltavik.sdfasfawetqads.Audio282714.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcast = new Intent();
    broadcast.setAction("com.weltavik.sdfasfawetqads.Audio282714.PlaylistManager.broadcast.ERROR");
    broadcast.addCategory("android.intent.category.DEFAULT");
    // Receivers learn which failure happened from this status name, so setStatus must run before
    // broadcastError.
    broadcast.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      broadcast.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      broadcast.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    sendBroadcast(broadcast);
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    // EXPANDING counts as loading here and also as saving in isSaving.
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

  @Override
  public void onDestroy()
  {
    // While status is SAVING, a store in the middle of a save is left running; any other busy load
    // or save is marked cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.store != null) && ((this.store.isLoading()) || (this.store.isSaving())))
      this.store.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.weltavik.sdfasfawetqads.Audio282714.PlaylistManager.action.LOAD".equals(action))
      {
        // LOADING is stored first, so getStatus reports it while the file is read.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME");
        // If the intent gives no max age, the default is 86400000 ms, which is one day.
        long maxAge = intent.getLongExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((filename == null) || ("".equals(filename)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist playlist = loadPlaylist(filename, maxAge);
        // A cancelled store means loadPlaylist returned null without a result, so this is
        // reported as a cancelled load.
        if ((this.cancelled) || ((this.store != null) && (this.store.isBusy())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          // Cancellation wins over any result: even a loaded playlist is dropped and never stored
          // in loadedPlaylist.
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        if (playlist == null)
        {
          // The stored status tells receivers why nothing was loaded: STALE, NOT_FOUND or
          // ERROR_LOADING, or still LOADING when the store reported failure.
          Intent notLoaded = new Intent();
          notLoaded.setAction("com.weltavik.sdfasfawetqads.Audio282714.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          notLoaded.addCategory("android.intent.category.DEFAULT");
          notLoaded.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS", this.status.name());
          notLoaded.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", filename);
          sendBroadcast(notLoaded);
          return;
        }
        if (playlist != null)
        {
          Intent loaded = new Intent();
          loaded.setAction("com.weltavik.sdfasfawetqads.Audio282714.PlaylistManager.broadcast.PLAYLIST_LOADED");
          loaded.addCategory("android.intent.category.DEFAULT");
          // loadedPlaylist is set before sending, so receivers can read it through
          // getLoadedPlaylist.
          loadedPlaylist = playlist;
          loaded.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", filename);
          sendBroadcast(loaded);
          return;
        }
      }
      else if ("com.weltavik.sdfasfawetqads.Audio282714.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // A local copy of the shared playlist, so that a concurrent setLoadedPlaylist cannot
        // change it during expansion.
        Playlist current = loadedPlaylist;
        if (current != null)
        {
          String playlistId = current.id;
          int filesResId = intent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME");
          boolean noFilename = "".equals(filename);
          // A save after expanding happens only when SAVE_AFTER_EXPANDING is true and FILENAME is
          // not the empty string.
          int saveAfterExpanding = 0;
          if (!noFilename)
          {
            boolean saveRequested = intent.getBooleanExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            if (saveRequested)
              saveAfterExpanding = 1;
          }
          Playlist expanded = null;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, current.id);
            return;
          }
          else if (current != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // The expander is stored in the field before use, so a CANCEL that arrives during
              // expansion can reach it.
              this.expander = new Playlist.PlaylistExpander(current.id, current.name);
              Playlist built = null;
              if (this.expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistExpander builder = this.expander;
                // Metadata is carried from the current playlist into the new one; the four arrays
                // come from the resource IDs named in the intent.
                builder.createdAt = current.createdAt;
                builder.updatedAt = current.updatedAt;
                builder.source = current.source;
                builder.sortOrder = current.sortOrder;
                built = builder.expand(files, titles, descriptions, trackTypes).build();
              }
              expanded = built;
            }
          }
          // Cancellation is checked before the result, so a cancelled expansion reports
          // CANCELLED_EXPANDING even if a playlist was built.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (expanded != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            if (expanded != null)
            {
              Intent expandedBroadcast = new Intent();
              expandedBroadcast.setAction("com.weltavik.sdfasfawetqads.Audio282714.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedBroadcast.addCategory("android.intent.category.DEFAULT");
              // The expanded playlist replaces the shared one before the broadcast, so receivers
              // read the new version.
              loadedPlaylist = expanded;
              expandedBroadcast.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
              sendBroadcast(expandedBroadcast);
            }
            // The save runs after the EXPANDED broadcast; savePlaylist then moves the status on to
            // SAVING, and then to SAVED or ERROR_SAVING.
            if (saveAfterExpanding != 0)
              savePlaylist(expanded, filename);
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          // With no loaded playlist, EXPAND can only fail; it needs a prior LOAD or
          // setLoadedPlaylist.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.weltavik.sdfasfawetqads.Audio282714.PlaylistManager.action.SAVE".equals(action))
      {
        // Saves whatever loadedPlaylist holds; a null playlist fails with ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME");
        savePlaylist(loadedPlaylist, filename);
      }
      else if ("com.weltavik.sdfasfawetqads.Audio282714.PlaylistManager.action.CANCEL".equals(action))
      {
        // cancelling is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread while onHandleIntent may be busy on the worker, so
    // cancellation must act here. The CANCEL intent is still queued afterwards but does nothing
    // when handled.
    if ((intent != null) && ("com.weltavik.sdfasfawetqads.Audio282714.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.store != null)
        this.store.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
