/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests act at once in onStartCommand on the main thread. Each step records
 * progress through setStatus, which keeps the status in a field and in private SharedPreferences,
 * so the static isLoading, isExpanding and isSaving checks can read it from any Context. Results
 * leave as broadcasts. A loaded or expanded playlist is first stored in the static
 * currentPlaylist, which is also the input for later expand and save requests. The running loader
 * and expander sit in volatile fields so a cancel from another thread can reach them.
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

/**
 *   An IntentService that loads, expands or saves a playlist in a background thread.
 */
public class Audio282716_PlaylistManager extends IntentService {

  /**
   * Shared across instances and threads: set just before the loaded and expanded broadcasts, and
   * read by expand and save requests and by callers of getCurrentPlaylist.
   */
  private static volatile Playlist currentPlaylist;
  /**
   * Set by ACTION_CANCEL on the main thread and read by the worker; nothing resets it, so it
   * covers every later request handled by this service instance.
   */
  private volatile boolean cancelled;
  /**
   * Loader of the most recent load or save, replaced per operation and kept here so onStartCommand
   * and onDestroy can mark it cancelled.
   */
  private volatile Playlist.PlaylistLoader fileStore;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * In-memory copy of the persisted status; the error and not-loaded broadcasts copy its name into
   * EXTRA_STATUS.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio282716_PlaylistManager() {
    super(Audio282716_PlaylistManager.class.getSimpleName());
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    Audio282716_PlaylistManager.currentPlaylist = playlist;
  }

  /**
   * Gives UNKNOWN when setStatus has never stored a value; otherwise the stored string must be a
   * PlaylistStatus constant name for valueOf to accept it.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus cpStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences appPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (null != appPrefs && appPrefs.contains(PREF_STATUS)) {
      cpStatus = PlaylistStatus.valueOf(appPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return cpStatus;
  }

  /**
   * EXPANDING counts here and in isSaving, so during an expand both checks return true.
   */
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus cpStatus = getStatus(context);
    return cpStatus == PlaylistStatus.LOADING || cpStatus == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus cpStatus = getStatus(context);
    return cpStatus == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus cpStatus = getStatus(context);
    return cpStatus == PlaylistStatus.SAVING || cpStatus == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (null != intent) {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (null != fileStore) {
          fileStore.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
        }
        if (null != expander) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
    // A running load or save is marked cancelled when the service is destroyed, except while the
    // status is SAVING.
    if (status != PlaylistStatus.SAVING && null != fileStore && (fileStore.isLoading() || fileStore.isSaving())) {
      fileStore.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
    }
    if (null != expander && (expander.isPending() || expander.isExpanding())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  /**
   * @param intent the Intent object defining the operation to be performed. (getAction() is likely to be one of
   *               <ul><li>ACTION_LOAD</li>
   *               <li>ACTION_SAVE</li>
   *               <li>ACTION_EXPAND</li>
   *               <li>ACTION_CANCEL</li>
   *               </ul>
   *               )
   */
  @Override
  protected void onHandleIntent(Intent intent) {

    if (intent != null) {
      String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);

        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // Defaults to 86400000 ms, that is 24 hours; a value of zero or less turns off the age
        // check in loadPlaylist.
        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILISECS);
        Playlist pl = null;
        // setStatus runs before broadcastError because the broadcast copies the current status
        // into EXTRA_STATUS.
        if (null == fileName || "".equals(fileName)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        } else {
          pl = loadPlaylist(fileName, maxAge);

          // Ignore the loaded playlist if loading was cancelled
          boolean isCancelled = (cancelled || (null != fileStore && fileStore.isCancelled()) || (null != expander && expander.isCancelled()));
          // Cancellation wins over a result: a playlist that did load is dropped if any of the
          // three flags was raised meanwhile.
          if (isCancelled) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          } else if (pl != null) {
            broadcastPlaylistLoadedEvent(fileName, pl);
          } else {
            // Status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
            broadcastPlaylistNotLoadedEvent(fileName);
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        Playlist expandedPlaylist = null;
        // Expansion starts from whatever playlist the last load or expand left in the static
        // field; with none, the request ends as ERROR_EXPANDING with neither file name nor id.
        Playlist originalPlaylist = currentPlaylist;

        if (null != originalPlaylist) {
          String originalPlaylistId = originalPlaylist.id;

          // The four ids default to 0 and must name string-array resources, since each goes to
          // getStringArray.
          int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int typeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String fileName = intent.getStringExtra(EXTRA_FILENAME);
          // Only the empty string is rejected here, so a missing name with the flag set still
          // tries to save, and savePlaylist then reports ERROR_SAVING.
          boolean savePlaylist = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          // Skip expanding if the service was cancelled
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, originalPlaylistId);
            return;
          } else if (null != originalPlaylist) {
            Resources resources = getResources();
            if (resources != null) {
              // Stored in the field before expanding so a cancel from onStartCommand or onDestroy
              // can reach it mid-expand.
              expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
              if (null != expander) {
                String[] files = resources.getStringArray(fileResId);
                String[] titles = resources.getStringArray(titleResId);
                String[] descriptions = resources.getStringArray(descriptionResId);
                String[] types = resources.getStringArray(typeResId);

                expandedPlaylist = expander.expand(files, titles, descriptions, types).getPlaylist();
              }
            }
          }

          // Ignore the expanded playlist if expanding was cancelled
          boolean isCancelled = (null != expander && expander.isCancelled());
          if (isCancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, originalPlaylistId);
          } else if (expandedPlaylist != null) {
            // After EXPANDED is broadcast, an optional save moves the status on to SAVING and then
            // SAVED or ERROR_SAVING.
            setStatus(PlaylistStatus.EXPANDED);
            broadcastPlaylistExpandedEvent(expandedPlaylist);

            if (savePlaylist) {
              savePlaylist(expandedPlaylist, fileName);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, originalPlaylistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }

      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // Saves the shared playlist; if none has been loaded or expanded, savePlaylist reports
        // ERROR_SAVING.
        savePlaylist(currentPlaylist, fileName);
      }
    }
  }

  /**
   * Loads the playlist represented by the file with the specified name.
   */
  private Playlist loadPlaylist(String fileName, long maxAge) {
    Playlist playList = null;

    // A new loader per call, published in the field so a cancel request can reach it while load
    // runs.
    fileStore = new Playlist.PlaylistLoader();
    if (fileStore != null) {
      try {
        // Taken before load, so the age is measured from when loading began.
        long now = System.currentTimeMillis();
        fileStore.load(this, fileName);

        // Do not use a loaded playlist if loading was cancelled or failed
        if (fileStore.isCancelled() || fileStore.hasFailed()) {
          // Ignore .. this playlist has been "cancelled" by whatever cancelled it
          if (fileStore.hasFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
        } else {
          // A cancel without failure skips this branch, returns null and leaves the status at
          // LOADING for the caller's cancel check to replace.
          long age = now - fileStore.timestamp;
          // Example: with maxAge 86400000 and a file stamped 25 hours ago, age is 90000000 and the
          // result is STALE; a stamp in the future gives a negative age and is STALE too.
          if (maxAge > 0 && (age < 0 || age > maxAge)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playList = fileStore.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
      } catch (FileNotFoundException fnfe) {
        // Kept apart from other read errors so the not-loaded broadcast carries NOT_FOUND rather
        // than ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playList;
  }

  private void savePlaylist(Playlist playlist, String fileName) {
    // Success returns early; a null playlist, a null or empty name, or an IOException all fall
    // through to ERROR_SAVING and an error broadcast.
    if (null != playlist && null != fileName && !"".equals(fileName)) {

      setStatus(PlaylistStatus.SAVING);

      fileStore = new Playlist.PlaylistLoader(playlist);
      if (fileStore == null) return;

      try {
        fileStore.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSavedEvent(fileName);
        return;
      } catch (IOException ioe) {
        ioe.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  /**
   * Carries the status name plus whichever of file name and playlist id is non-null.
   */
  private void broadcastError(final String fileName, final String id) {
    Intent i = new Intent();
    i.setAction(BROADCAST_ERROR);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra(EXTRA_STATUS, status.name());

    if (null != fileName) {
      i.putExtra(EXTRA_FILENAME, fileName);
    }
    if (null != id) {
      i.putExtra(EXTRA_PLAYLIST_ID, id);
    }
    sendBroadcast(i);
  }

  private void broadcastPlaylistNotLoadedEvent(String fileName) {
    Intent i = new Intent();
    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra(EXTRA_STATUS, status.name());
    i.putExtra(EXTRA_FILENAME, fileName);
    sendBroadcast(i);
  }

  private void broadcastPlaylistLoadedEvent(String filename, Playlist playlist) {
    if (playlist != null) {
      Intent i = new Intent();
      i.setAction(BROADCAST_PLAYLIST_LOADED);
      i.addCategory(Intent.CATEGORY_DEFAULT);
      // The shared playlist is set before sending so receivers can read it through
      // getCurrentPlaylist; the intent itself carries only the file name.
      setCurrentPlaylist(playlist);
      i.putExtra(EXTRA_FILENAME, filename);
      sendBroadcast(i);
    }
  }

  private void broadcastPlaylistExpandedEvent(Playlist playlist) {
    if (playlist != null) {
      Intent i = new Intent();
      i.setAction(BROADCAST_PLAYLIST_EXPANDED);
      i.addCategory(Intent.CATEGORY_DEFAULT);
      // Stored before sending, as in the loaded event; receivers get only the playlist id.
      setCurrentPlaylist(playlist);
      i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      sendBroadcast(i);
    }
  }

  private void broadcastPlaylistSavedEvent(String filename) {
    Intent i = new Intent();
    i.setAction(BROADCAST_PLAYLIST_SAVED);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra(EXTRA_FILENAME, filename);
    sendBroadcast(i);
  }

  /**
   * commit writes synchronously, so a static status check made right after sees the new value.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences appPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (null != appPrefs) {
      SharedPreferences.Editor editor = appPrefs.edit();
      if (null != editor) {
        editor.putString(PREF_STATUS, status.name());
        editor.commit();
      }
    }
  }

  /**
   * Request actions; onHandleIntent handles LOAD, EXPAND and SAVE, and CANCEL is handled only in
   * onStartCommand.
   */
  public static final String ACTION_LOAD = "com.weltavik.sdfasfawetqads.Audio282716.PlaylistManager.action.LOAD";
  public static final String ACTION_SAVE = "com.weltavik.sdfasfawetqads.Audio282716.PlaylistManager.action.SAVE";
  public static final String ACTION_EXPAND = "com.weltavik.sdfasfawetqads.Audio282716.PlaylistManager.action.EXPAND";
  public static final String ACTION_CANCEL = "com.weltavik.sdfasfawetqads.Audio282716.PlaylistManager.action.CANCEL";

  public static final long DEFAULT_MAX_AGE_MILISECS = 86400000l;

  /**
   * Actions of the outcome broadcasts, each sent with CATEGORY_DEFAULT.
   */
  public static final String BROADCAST_PLAYLIST_LOADED = "com.weltavik.sdfasfawetqads.Audio282716.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_SAVED = "com.weltavik.sdfasfawetqads.Audio282716.PlaylistManager.broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = "com.weltavik.sdfasfawetqads.Audio282716.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.weltavik.sdfasfawetqads.Audio282716.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_ERROR = "com.weltavik.sdfasfawetqads.Audio282716.PlaylistManager.broadcast.ERROR";

  /**
   * Extra keys shared by request intents and outcome broadcasts.
   */
  public static final String EXTRA_FILENAME = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_FILES_RES_ID = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_PLAYLIST_ID = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_STATUS = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Preferences file and key under which setStatus stores the status name.
   */
  private static final String PREFS_NAME = "com.weltavik.sdfasfawetqads.Audio282716.PlaylistManager";
  private static final String PREF_STATUS = "STATUS";
}
