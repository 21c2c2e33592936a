package com.weltavik.sdfasfawetqads;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE one intent at a time on the IntentService worker thread. Each status
 * change is also written to SharedPreferences, so the static getStatus helpers can read it from
 * any component.
 */
public class Audio282714_PlaylistManager extends IntentService
{
  /**
   * These fields are volatile because onStartCommand and onDestroy run on the main thread while
   * onHandleIntent runs on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader store;
  /**
   * LOAD and EXPAND replace this playlist. EXPAND and SAVE read it, so they do nothing useful
   * before a LOAD has succeeded.
   */
  private static volatile Playlist loadedPlaylist;

  public Audio282714_PlaylistManager()
  {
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
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    Playlist localPlaylist = null;
    this.store = new Playlist.PlaylistLoader();
    if (this.store != null)
    try
    {
      long l = System.currentTimeMillis();
      this.store.open(this, paramString);
      if ((!this.store.isBusy()) && (!this.store.hasFailed()))
        if ((paramLong > 0L) && ((l - this.store.timestamp < 0L) || (l - this.store.timestamp > paramLong)))
        {
          setStatus(PlaylistStatus.STALE);
        }
        else
        {
          localPlaylist = this.store.load(this);
          setStatus(PlaylistStatus.FRESH);
        }
    }
    catch (FileNotFoundException localFileNotFoundException)
    {
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return localPlaylist;
  }

  static PlaylistStatus getStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    // The stored name must match a PlaylistStatus constant, or valueOf throws. Renaming a constant
    // breaks values that were saved earlier. A missing key gives UNKNOWN.
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.weltavik.sdfasfawetqads.Audio282714.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return localPlaylistStatus;
  }

  static void setLoadedPlaylist(Playlist paramPlaylist)
  {
    loadedPlaylist = paramPlaylist;
  }

  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    // A null playlist or a null or empty filename is reported as ERROR_SAVING and is never passed
    // to the store.
    if ((paramPlaylist == null) || (paramString == null) || ("".equals(paramString)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(paramString, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    this.store = new Playlist.PlaylistLoader(paramPlaylist);
    if (this.store == null)
      return;
    try
    {
      this.store.save(this, paramString);
      setStatus(PlaylistStatus.SAVED);
      Intent localIntent = new Intent();
      localIntent.setAction("com.weltavik.sdfasfawetqads.Audio282714.PlaylistManager.broadcast.PLAYLIST_SAVED");
      localIntent.addCategory("android.intent.category.DEFAULT");
      localIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", paramString);
      sendBroadcast(localIntent);
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(paramString, null);
    }
  }

  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    SharedPreferences localSharedPreferences = getSharedPreferences("com.weltavik.sdfasfawetqads.Audio282714.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("STATUS", paramPlaylistStatus.name());
        // commit() writes synchronously, so a receiver that calls getStatus after the following
        // broadcast sees this status.
        localEditor.commit();
      }
    }
  }

  /**
   * The STATUS extra is read from the current field, so setStatus must run before this call. The
   * filename and playlist id extras are optional.
   */
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.weltavik.sdfasfawetqads.Audio282714.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null)
      localIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", paramString1);
    if (paramString2 != null)
      localIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    sendBroadcast(localIntent);
  }

  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return getStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    // EXPANDING counts as loading here and as saving in isSaving.
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
  }

  @Override
  public void onDestroy()
  {
    // While the status is SAVING the loader is left running. Load or save work under any other
    // status is marked cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.store != null) && ((this.store.isLoading()) || (this.store.isSaving())))
      this.store.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent != null)
    {
      String str1 = paramIntent.getAction();
      if ("com.weltavik.sdfasfawetqads.Audio282714.PlaylistManager.action.LOAD".equals(str1))
      {
        setStatus(PlaylistStatus.LOADING);
        String str4 = paramIntent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME");
        // The default maximum age is 86400000 ms, which is 24 hours.
        long l = paramIntent.getLongExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((str4 == null) || ("".equals(str4)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(str4, null);
          return;
        }
        Playlist localPlaylist = loadPlaylist(str4, l);
        // A cancelled store means loadPlaylist returned null without a result, so this is
        // reported as a cancelled load.
        if ((this.cancelled) || ((this.store != null) && (this.store.isBusy())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(str4, null);
          return;
        }
        if (localPlaylist == null)
        {
          Intent localIntent3 = new Intent();
          localIntent3.setAction("com.weltavik.sdfasfawetqads.Audio282714.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          localIntent3.addCategory("android.intent.category.DEFAULT");
          // The status tells receivers why nothing was loaded, for example STALE, NOT_FOUND or
          // ERROR_LOADING.
          localIntent3.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS", this.status.name());
          localIntent3.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", str4);
          sendBroadcast(localIntent3);
          return;
        }
        if (localPlaylist != null)
        {
          Intent localIntent4 = new Intent();
          localIntent4.setAction("com.weltavik.sdfasfawetqads.Audio282714.PlaylistManager.broadcast.PLAYLIST_LOADED");
          localIntent4.addCategory("android.intent.category.DEFAULT");
          // The static playlist is set before the broadcast, so receivers that call
          // getLoadedPlaylist get the new playlist.
          loadedPlaylist = localPlaylist;
          localIntent4.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", str4);
          sendBroadcast(localIntent4);
          return;
        }
      }
      else if ("com.weltavik.sdfasfawetqads.Audio282714.PlaylistManager.action.EXPAND".equals(str1))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist localPlaylist1 = loadedPlaylist;
        if (localPlaylist1 != null)
        {
          String str5 = localPlaylist1.id;
          // All four ids must name string-array resources. They default to 0 when the extra is
          // absent.
          int i = paramIntent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILES_RES_ID", 0);
          int j = paramIntent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TITLES_RES_ID", 0);
          int k = paramIntent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int m = paramIntent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String str6 = paramIntent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME");
          // A save follows only when the flag is set and the filename is not "". A missing (null)
          // filename still reaches savePlaylist, which reports ERROR_SAVING.
          boolean bool = "".equals(str6);
          int n = 0;
          if (!bool)
          {
            boolean bool2 = paramIntent.getBooleanExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            if (bool2)
              n = 1;
          }
          Playlist localPlaylist2 = null;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, localPlaylist1.id);
            return;
          }
          else if (localPlaylist1 != null)
          {
            Resources localResources = getResources();
            if (localResources != null)
            {
              this.expander = new Playlist.PlaylistExpander(localPlaylist1.id, localPlaylist1.name);
              Playlist localPlaylist3 = null;
              if (this.expander != null)
              {
                String[] arrayOfString2 = localResources.getStringArray(i);
                String[] arrayOfString3 = localResources.getStringArray(j);
                String[] arrayOfString4 = localResources.getStringArray(k);
                String[] arrayOfString5 = localResources.getStringArray(m);
                Playlist.PlaylistExpander localPlaylistExpander = this.expander;
                // The expanded playlist keeps the id, name, timestamps, source and sort order of
                // the loaded one.
                localPlaylistExpander.createdAt = localPlaylist1.createdAt;
                localPlaylistExpander.updatedAt = localPlaylist1.updatedAt;
                localPlaylistExpander.source = localPlaylist1.source;
                localPlaylistExpander.sortOrder = localPlaylist1.sortOrder;
                localPlaylist3 = localPlaylistExpander.expand(arrayOfString2, arrayOfString3, arrayOfString4, arrayOfString5).build();
              }
              localPlaylist2 = localPlaylist3;
            }
          }
          // A cancel during expansion takes precedence over any result that expand produced.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, str5);
          }
          else if (localPlaylist2 != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            if (localPlaylist2 != null)
            {
              Intent localIntent2 = new Intent();
              localIntent2.setAction("com.weltavik.sdfasfawetqads.Audio282714.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              localIntent2.addCategory("android.intent.category.DEFAULT");
              // The expanded playlist replaces the loaded one before the broadcast, and SAVE then
              // uses this expanded version.
              loadedPlaylist = localPlaylist2;
              localIntent2.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.PLAYLIST_ID", localPlaylist2.id);
              sendBroadcast(localIntent2);
            }
            if (n != 0)
              savePlaylist(localPlaylist2, str6);
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, str5);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.weltavik.sdfasfawetqads.Audio282714.PlaylistManager.action.SAVE".equals(str1))
      {
        setStatus(PlaylistStatus.SAVING);
        String str3 = paramIntent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME");
        savePlaylist(loadedPlaylist, str3);
      }
      else if ("com.weltavik.sdfasfawetqads.Audio282714.PlaylistManager.action.CANCEL".equals(str1))
      {
        // cancelling is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // CANCEL is handled here because onHandleIntent would see it only after the queued work has
    // finished. The flag is never cleared, so the rest of this instance's queue is treated as
    // cancelled.
    if ((paramIntent != null) && ("com.weltavik.sdfasfawetqads.Audio282714.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.store != null)
        this.store.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
