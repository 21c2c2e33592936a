/*
 * Runs playlist load, expand and save jobs in the background as an IntentService, picking the job
 * from the intent action and reporting each outcome by broadcast. The jobs share one static
 * playlist: LOAD fills it from a file, EXPAND builds a fuller playlist from it plus string-array
 * resources and replaces it, and SAVE writes it out. The current phase is kept in a field and also
 * committed to SharedPreferences, so the static helpers can read it from any context. Queued
 * intents are handled one at a time on the worker thread, while CANCEL is caught earlier in
 * onStartCommand.
 */
package com.weltavik.sdfasfawetqads;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

// Playlist loading/saving functions
public class Audio282803_PlaylistManager extends IntentService {

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * changes these fields on the worker thread.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared, so every later job handled by this same
     * service instance also reports itself cancelled.
     */
    private volatile boolean cancelled;

    public Audio282803_PlaylistManager() {
        super("Audio282803_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Returns the playlist only when the load succeeds and the data is young enough, and sets
     * FRESH in that case. A too-old file sets STALE, a missing file sets NOT_FOUND and other I/O
     * errors set ERROR_LOADING, all returning null. A cancelled or failed loader returns null and
     * leaves the status as LOADING.
     */
    private Playlist loadPlaylist(String path, long maxAgeMillis) {
        Playlist playlist = null;
        if ((loader = new Playlist.PlaylistLoader()) != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, path);
                // The loader field is kept so a CANCEL arriving on the main thread can reach the
                // load in progress.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A maxAgeMillis of zero or less turns off the age check. Otherwise, with the
                    // default 86400000 ms (24 h), a timestamp 1 h before now gives age 3600000 and
                    // is fresh, while one 25 h old is stale. A timestamp later than now gives a
                    // negative age and is also treated as stale.
                    if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the committed status rather than the service field, so callers need no reference to
     * the running service; if nothing has been stored yet it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences("com.weltavik.sdfasfawetqads.Audio282803.PlaylistManager", MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains("STATUS")) {
                String statusValue = sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                // Enum.valueOf throws IllegalArgumentException if the stored text matches no
                // PlaylistStatus constant.
                status = PlaylistStatus.valueOf(statusValue);
            }
        }
        return status;
    }

    /**
     * Static so other components can read the result after a LOAD or EXPAND broadcast. LOAD and
     * EXPAND write it, and EXPAND and SAVE read it as their input.
     */
    private static volatile Playlist loadedPlaylist1;

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist1;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist1 = playlist;
    }

    /**
     * A null playlist, a null or empty path, or an IOException all end in ERROR_SAVING plus an
     * error broadcast. Only a completed save sends PLAYLIST_SAVED with the path.
     */
    private void savePlaylist(Playlist playlist, String path) {
        boolean err = true;
        if ((playlist != null) && (path != null) && !"".equals(path)) {
            // SAVING is set before the write so that onDestroy, which checks this status, does not
            // cancel the loader while it is saving.
            setStatus(PlaylistStatus.SAVING);
            if ((loader = new Playlist.PlaylistLoader(playlist)) != null) {
                try {
                    loader.save(this, path);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.weltavik.sdfasfawetqads.Audio282803.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", path);
                    sendBroadcast(broadcastIntent);
                    err = false;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // err starts true and is cleared only after the save broadcast is sent, so every exit path
        // other than success reaches this branch.
        if (err) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(path, null);
        }
    }

    /**
     * The status is kept in memory and also written with commit(), which writes synchronously. A
     * reader calling getStatus right after this returns therefore sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPrefs = getSharedPreferences("com.weltavik.sdfasfawetqads.Audio282803.PlaylistManager", MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status name, so each caller sets the error or cancel
     * status first; the file name and playlist id are added only when they are non-null.
     */
    private void broadcastError(String path, String forPlaylistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.weltavik.sdfasfawetqads.Audio282803.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS", status.name());
        if (path != null) {
            broadcastIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", path);
        }
        if (forPlaylistId != null) {
            broadcastIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.PLAYLIST_ID", forPlaylistId);
        }
        sendBroadcast(broadcastIntent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Both helpers read the persisted status, so they reflect the last phase this service
     * recorded, even after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader that is still pending or running is cancelled on destroy unless a save is in
        // progress; the expander is cancelled in either case.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.weltavik.sdfasfawetqads.Audio282803.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is committed before the path is checked, so an empty or null path still
                // moves through LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String path = intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME");
                final long maxAgeMillis;
                // The maximum age defaults to one day when the intent leaves it out.
                maxAgeMillis = intent.getLongExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (path == null || "".equals(path)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(path, null);
                } else {
                    Playlist playlist = loadPlaylist(path, maxAgeMillis);
                    // This check runs after loading, so a cancel that arrives mid-load is reported
                    // as CANCELLED_LOADING even if a playlist was returned, and that playlist is
                    // then dropped.
                    if ((cancelled) || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(path, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.weltavik.sdfasfawetqads.Audio282803.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is stored before the broadcast is sent, so
                                // receivers of PLAYLIST_LOADED can fetch it with
                                // getLoadedPlaylist.
                                loadedPlaylist1 = playlist;
                                broadcastIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", path);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // A null result carries the status left by loadPlaylist, such as
                            // STALE, NOT_FOUND, ERROR_LOADING or LOADING, so receivers can tell
                            // why nothing was loaded.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.weltavik.sdfasfawetqads.Audio282803.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", path);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if ("com.weltavik.sdfasfawetqads.Audio282803.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist, expandedPlaylist;
                final String path;
                final boolean savePlaylist;
                // EXPAND works on whatever LOAD or an earlier EXPAND left in the shared playlist;
                // if that is null, it ends with ERROR_EXPANDING and an error broadcast with no
                // file name or id.
                playlist = loadedPlaylist1;
                if (playlist != null) {
                    path = playlist.id;
                    final int filesResId, titlesResId, descriptionsResId, typesResId;
                    filesResId = intent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    typesResId = intent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME");
                    // A null file name passes the empty-string test, so with the flag set,
                    // savePlaylist is still called and then reports ERROR_SAVING for the null
                    // path.
                    savePlaylist = (!"".equals(filename)) && intent.getBooleanExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A cancel received before expansion starts stops the job here without
                    // building an expander.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist == null) {
                            expandedPlaylist = null;
                        } else {
                            final Resources resources1 = getResources();
                            if (resources1 == null) {
                                expandedPlaylist = null;
                            } else {
                                // The expander is stored in a field before it runs so that
                                // onStartCommand and onDestroy can cancel it. Identity, author,
                                // category, description and source are copied from the loaded
                                // playlist.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                if (expander != null) {
                                    final String[] filePaths = resources1.getStringArray(filesResId);
                                    final String[] titles = resources1.getStringArray(titlesResId);
                                    final String[] descriptions = resources1.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources1.getStringArray(typesResId);
                                    expander.author = playlist.author;
                                    expander.category = playlist.category;
                                    expander.description = playlist.description;
                                    expander.source = playlist.source;
                                    // The four arrays come from the resource ids in the intent. A
                                    // missing extra gives id 0, and getStringArray throws
                                    // Resources.NotFoundException for an id that names no
                                    // resource.
                                    expandedPlaylist = expander.expand(filePaths, titles, descriptions, trackTypes).getPlaylist();
                                } else {
                                    expandedPlaylist = null;
                                }
                            }
                        }
                    }
                    // Cancellation is checked before the result is used, so an expansion cancelled
                    // midway is reported as CANCELLED_EXPANDING with the source playlist id, and
                    // the shared playlist is left unchanged.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, path);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (expandedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.weltavik.sdfasfawetqads.Audio282803.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the shared one before
                                // PLAYLIST_EXPANDED is sent, so a later SAVE writes the expanded
                                // version.
                                loadedPlaylist1 = expandedPlaylist;
                                broadcastIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                sendBroadcast(broadcastIntent);
                            }
                            // The optional save runs after EXPANDED has been broadcast, so
                            // receivers get the expanded notice first and then PLAYLIST_SAVED or
                            // an error.
                            if (savePlaylist) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, path);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.weltavik.sdfasfawetqads.Audio282803.PlaylistManager.action.SAVE".equals(action)) {
                // This status is set here and set again inside savePlaylist; either way the result
                // ends as SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME");
                savePlaylist(loadedPlaylist1, filename);
            } else if ("com.weltavik.sdfasfawetqads.Audio282803.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel can
        // reach a job already running on the worker thread instead of waiting behind it.
        if ((intent != null) && "com.weltavik.sdfasfawetqads.Audio282803.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf leads to onDestroy, which cancels any loader or expander that is still
            // pending or running.
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued. When onHandleIntent reaches it later,
        // it matches no job and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
