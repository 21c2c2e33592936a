/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step's status is kept in a field and also persisted to shared preferences, so other
 * components can poll it through readStatus and the is* helpers. onHandleIntent dispatches on the
 * action: LOAD goes through loadPlaylist, EXPAND builds a PlaylistExpander from resource arrays
 * and may chain into savePlaylist, and SAVE calls savePlaylist directly. Successful loads and
 * expansions replace the static currentPlaylist, which EXPAND and SAVE read, so one of those must
 * have set it first. CANCEL is acted on in onStartCommand on the main thread, where it flags the
 * running loader or expander and stops the service.
 */
package com.weltavik.sdfasfawetqads;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

// Loads, expands and saves playlists on a background worker thread and
// reports the outcome through broadcasts and a persisted status.
public class Audio282738_PlaylistManager extends IntentService
{
  /**
   * Static, so it outlives each service instance between intents and serves as the input to EXPAND
   * and SAVE.
   */
  private static volatile Playlist currentPlaylist;
  /**
   * Volatile because onStartCommand and onDestroy read these on the main thread while the worker
   * thread assigns them.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set only by a CANCEL intent and never reset, so once set, every later LOAD or EXPAND handled
   * by this instance is reported as cancelled.
   */
  private volatile boolean cancelled;
  /**
   * In-memory copy of the last status passed to setStatus; broadcasts read it for their STATUS
   * extra and onDestroy checks it.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio282738_PlaylistManager()
  {
    super(Audio282738_PlaylistManager.class.getSimpleName());
  } // end constructor

  static final Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  } // end getCurrentPlaylist

  static final void setCurrentPlaylist(Playlist newCurrentPlaylist)
  {
    currentPlaylist = newCurrentPlaylist;
  } // end setCurrentPlaylist

  /**
   * Reads the persisted status, so callers outside the service see the last step even after the
   * service has stopped; returns UNKNOWN when nothing was stored, and valueOf throws
   * IllegalArgumentException if the stored string names no constant.
   */
  static final PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;

    SharedPreferences settings =
      context.getSharedPreferences(
        "com.weltavik.sdfasfawetqads.Audio282738.PlaylistManager", 0);

    if (settings != null)
    {
      if (settings.contains("STATUS"))
      {
        result =
          PlaylistStatus.valueOf(settings.getString(
            "STATUS", PlaylistStatus.UNKNOWN.name()));
      } // end if
    } // end if

    return result;
  } // end readStatus

  static final boolean isExpanding(ContextWrapper context)
  {
    return (PlaylistStatus.EXPANDING == readStatus(context));
  } // end isExpanding

  /**
   * EXPANDING counts as loading here and as saving in isSaving, so a caller polling either one
   * sees an expansion in progress.
   */
  static final boolean isLoading(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);

    return ((PlaylistStatus.LOADING == status) ||
      (PlaylistStatus.EXPANDING == status));
  } // end isLoading

  static final boolean isSaving(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);

    return ((PlaylistStatus.SAVING == status) ||
      (PlaylistStatus.EXPANDING == status));
  } // end isSaving

  @Override
  public void onCreate()
  {
    super.onCreate();
  } // end onCreate

  @Override
  public void onDestroy()
  {
    // A loader that is writing a playlist is not flagged, so a save under way when the service is
    // destroyed is left to run; other loaders and expanders are flagged only while running or
    // pending.
    if (PlaylistStatus.SAVING != status)
    {
      if (null != loader)
      {
        if (loader.isRunning() || loader.isPending())
          loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
      } // end if
    } // end if

    if (null != expander)
    {
      if (expander.isRunning() || expander.isPending())
        expander.cancel();
    } // end if

    super.onDestroy();
  } // end onDestroy

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (null != intent)
    {
      final String action = intent.getAction();

      // LOAD needs a non-empty filename extra; the maximum age defaults to 86400000 ms, which is
      // 24 hours.
      if ("com.weltavik.sdfasfawetqads.Audio282738.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);

        String filename =
          intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME");
        long playlistMaxAgeMillisecs =
          intent.getLongExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.MAX_AGE_MILLISECS",
            86400000L);

        if (null != filename && !"".equals(filename))
        {
          // Perform a synchronous load operation.
          Playlist playlist =
            loadPlaylist(filename, playlistMaxAgeMillisecs);

          // Checked after the blocking load returns, so a cancel that arrives mid-load discards
          // any playlist that was read and reports an error instead.
          if (cancelled ||
            (null != this.loader && this.loader.isCancelled()) ||
            (null != this.expander && this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);

            broadcastError(filename, null);
          } // end if
          else
          {
            if (null != playlist)
            {
              if (null != playlist)
              {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction("com.weltavik.sdfasfawetqads.Audio282738.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Assigned before the broadcast so receivers that call getCurrentPlaylist see the
                // new playlist.
                currentPlaylist = playlist;

                loadedIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", filename);

                sendBroadcast(loadedIntent);
              } // end if
            } // end if
            else
            {
              // loadPlaylist returned null; the STATUS extra carries the status it set, such as
              // STALE or NOT_FOUND, or LOADING if it set none.
              Intent loadedIntent = new Intent();
              loadedIntent.setAction("com.weltavik.sdfasfawetqads.Audio282738.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

              loadedIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS", status.name());
              loadedIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", filename);

              sendBroadcast(loadedIntent);
            } // end else
          } // end else
        } // end if
        else
        {
          // An empty or missing filename means no load is attempted.
          setStatus(PlaylistStatus.ERROR_LOADING);

          broadcastError(filename, null);
        } // end else
      } // end if
      else if ("com.weltavik.sdfasfawetqads.Audio282738.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);

        // Read once into a local so the rest of this branch works on one playlist even if
        // setCurrentPlaylist is called meanwhile.
        Playlist playlist = currentPlaylist;

        if (null != playlist)
        {
          String playlistId = playlist.id;

          // These ids must name string-array resources; an absent extra gives 0, for which the
          // getStringArray lookups below find no resource.
          int filesResourceId =
            intent.getIntExtra(
              "com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResourceId =
            intent.getIntExtra(
              "com.weltavik.sdfasfawetqads.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResourceId =
            intent.getIntExtra(
              "com.weltavik.sdfasfawetqads.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResourceId =
            intent.getIntExtra(
              "com.weltavik.sdfasfawetqads.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

          String filename =
            intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME");

          // Saving is skipped for an empty filename, but a null filename still honours the flag,
          // and savePlaylist then reports ERROR_SAVING.
          final boolean saveAfterExpanding =
            (("".equals(filename)) ? false :
            intent.getBooleanExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            false));

          Playlist expandedPlaylist = null;

          // Only a cancel that arrived before this point returns early; one that arrives during
          // expand() is detected through the expander below.
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);

            broadcastError(null, playlist.id);
            return;
          } // end if
          else
          {
            if (null != playlist)
            {
              Resources resources = getResources();

              if (null != resources)
              {
                // Stored in the field before expanding so a CANCEL handled on the main thread can
                // reach it.
                expander =
                  new Playlist.PlaylistExpander(playlist.id,
                    playlist.name);

                if (null != expander)
                {
                  String[] filesArray =
                    resources.getStringArray(filesResourceId);

                  String[] titlesArray =
                    resources.getStringArray(titlesResourceId);

                  String[] descriptionsArray =
                    resources.getStringArray(descriptionsResourceId);

                  String[] trackTypesArray =
                    resources.getStringArray(trackTypesResourceId);

                  // Metadata carries over from the current playlist; only the tracks come from the
                  // resource arrays.
                  expander.author = playlist.author;
                  expander.version = playlist.version;
                  expander.description = playlist.description;
                  expander.createdAt = playlist.createdAt;

                  // The chained call blocks this worker thread until expand() returns the new
                  // playlist or null.
                  expandedPlaylist = expander.withTracks(filesArray,
                    titlesArray, descriptionsArray, trackTypesArray).expand();
                } // end if
              } // end if
            } // end if
          } // end else

          // Checked before the result, so a cancelled expansion is reported as CANCELLED_EXPANDING
          // even if it produced a playlist.
          if ((null != expander) && expander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);

            broadcastError(null, playlistId);
          } // end if
          else
          {
            if (null != expandedPlaylist)
            {
              // EXPANDED is broadcast before any save; a save then moves the status on to SAVED or
              // ERROR_SAVING.
              setStatus(PlaylistStatus.EXPANDED);

              if (null != expandedPlaylist)
              {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.weltavik.sdfasfawetqads.Audio282738.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                currentPlaylist = expandedPlaylist;

                broadcastIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.PLAYLIST_ID",
                  expandedPlaylist.id);

                sendBroadcast(broadcastIntent);
              } // end if

              if (saveAfterExpanding)
              {
                savePlaylist(expandedPlaylist, filename);
              } // end if
            } // end if
            else
            {
              setStatus(PlaylistStatus.ERROR_EXPANDING);

              broadcastError(null, playlistId);
            } // end else
          } // end else
        } // end if
        else
        {
          // No current playlist, so EXPAND needs a prior successful LOAD or a setCurrentPlaylist
          // call.
          setStatus(PlaylistStatus.ERROR_EXPANDING);

          broadcastError(null, null);
        } // end else
      } // end else if
      else if ("com.weltavik.sdfasfawetqads.Audio282738.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);

        // SAVE writes whatever currentPlaylist holds; a null playlist or an empty filename ends in
        // ERROR_SAVING inside savePlaylist.
        Playlist playlist = currentPlaylist;

        String filename =
          intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME");

        savePlaylist(playlist, filename);
      } // end else if
      else if ("com.weltavik.sdfasfawetqads.Audio282738.PlaylistManager.action.CANCEL".equals(action))
      {
        // Cancel requests are handled in onStartCommand.
      } // end else if
    } // end if
  } // end onHandleIntent

  /**
   * Returns the playlist only when the loader opened the file without cancel or failure and its
   * timestamp is within the maximum age; otherwise returns null with STALE, NOT_FOUND or
   * ERROR_LOADING set, or with LOADING still set when the open was cancelled or failed.
   */
  private Playlist loadPlaylist(String filename,
    long playlistMaxAgeMillisecs)
  {
    Playlist result = null;

    loader = new Playlist.PlaylistLoader();

    if (null != loader)
    {
      try
      {
        long timestampMillisecs = System.currentTimeMillis();

        loader.open(this, filename);

        if (!loader.isCancelled() && !loader.isFailed())
        {
          // For example, a file stamped 25 hours ago gives 90000000 ms, which exceeds the 86400000
          // default, so it is STALE; a timestamp in the future gives a negative age and is also
          // STALE.
          long ageMillisecs = timestampMillisecs - loader.timestamp;

          // A non-positive maximum age disables the staleness check.
          if (playlistMaxAgeMillisecs > 0L &&
            (ageMillisecs < 0L || ageMillisecs > playlistMaxAgeMillisecs))
          {
            setStatus(PlaylistStatus.STALE);
          } // end if
          else
          {
            result = loader.readPlaylist(this);

            setStatus(PlaylistStatus.FRESH);
          } // end else
        } // end if
      } // end try
      catch (FileNotFoundException e)
      {
        // This catch must stay before the IOException one, because FileNotFoundException is a
        // subclass of IOException.
        setStatus(PlaylistStatus.NOT_FOUND);
      } // end catch
      catch (IOException e)
      {
        e.printStackTrace();

        setStatus(PlaylistStatus.ERROR_LOADING);
      } // end catch
    } // end if

    return result;
  } // end loadPlaylist

  /**
   * Puts the writer in the loader field, where onStartCommand's cancel can still flag it, while
   * the SAVING status keeps onDestroy from doing so. Success returns right after the SAVED
   * broadcast; invalid arguments or an IOException fall through to ERROR_SAVING and an error
   * broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if (null != playlist && null != filename && !"".equals(filename))
    {
      setStatus(PlaylistStatus.SAVING);

      loader = new Playlist.PlaylistLoader(playlist);

      if (null != loader)
      {
        try
        {
          loader.save(this, filename);

          setStatus(PlaylistStatus.SAVED);

          final Intent savedIntent = new Intent();
          savedIntent.setAction("com.weltavik.sdfasfawetqads.Audio282738.PlaylistManager.broadcast.PLAYLIST_SAVED");
          savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

          savedIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", filename);

          sendBroadcast(savedIntent);

          return;
        } // end try
        catch (IOException e)
        {
          e.printStackTrace();
        } // end catch
      } // end if
      else
      {
        return;
      } // end else
    } // end if

    setStatus(PlaylistStatus.ERROR_SAVING);

    broadcastError(filename, null);
  } // end savePlaylist

  /**
   * Sets the field before persisting, and commit() writes synchronously, so readStatus elsewhere
   * sees the value once this returns; it must run before broadcastError, which reads the field.
   */
  private void setStatus(final PlaylistStatus status)
  {
    this.status = status;

    SharedPreferences settings =
      this.getSharedPreferences(
        "com.weltavik.sdfasfawetqads.Audio282738.PlaylistManager", 0);

    if (null != settings)
    {
      SharedPreferences.Editor editor = settings.edit();

      if (null != editor)
      {
        editor.putString("STATUS", status.name());

        editor.commit();
      } // end if
    } // end if
  } // end setStatus

  /**
   * Takes the STATUS extra from the field, so callers set the status first; a null filename or id
   * is left out of the intent.
   */
  private void broadcastError(String filename, String currentPlaylistId)
  {
    final Intent errorIntent = new Intent();
    errorIntent.setAction("com.weltavik.sdfasfawetqads.Audio282738.PlaylistManager.broadcast.ERROR");
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS", status.name());

    if (null != filename)
    {
      errorIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", filename);
    } // end if

    if (null != currentPlaylistId)
    {
      errorIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.PLAYLIST_ID", currentPlaylistId);
    } // end if

    sendBroadcast(errorIntent);
  } // end broadcastError

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (null != intent)
    {
      final String action = intent.getAction();

      // Runs on the main thread as the intent arrives, so it can reach a load or expansion that is
      // blocking the worker; the intent still goes to super and is queued, and onHandleIntent
      // ignores it.
      if ("com.weltavik.sdfasfawetqads.Audio282738.PlaylistManager.action.CANCEL".equals(action))
      {
        cancelled = true;

        if (null != this.loader)
        {
          this.loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
        } // end if

        if (null != this.expander)
        {
          this.expander.cancel();
        } // end if

        stopSelf();
      } // end if
    } // end if

    return super.onStartCommand(intent, flags, startId);
  } // end onStartCommand
} // end class Audio282738_PlaylistManager
