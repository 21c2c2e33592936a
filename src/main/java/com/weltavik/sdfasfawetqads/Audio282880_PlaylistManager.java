/*
 * Runs playlist work on the IntentService worker thread. A LOAD intent reads a saved playlist from
 * a file and checks its age. An EXPAND intent fills the current playlist's tracks from four
 * string-array resources and can then save the result, and a SAVE intent writes the current
 * playlist to a file. Each outcome is reported by a broadcast, and each status change is also
 * written to a private shared-preferences file so that the static isLoading, isSaving and
 * getStatus helpers can read it from any context. A cancel intent is seen in onStartCommand on the
 * main thread and sets flags that the worker checks.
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
 * Audio282880_PlaylistManager is responsible for loading playlists from persistent
 * storage, expanding the playlists' track lists from string array resources, and saving
 * expanded playlists back to persistent storage.
 * <p>
 * This work is done on a worker thread (this is an {@link android.app.IntentService IntentService},
 * after all).  The app and this service communicate with each other by sending and receiving
 * {@link android.content.Intent} messages.  The current status is also kept in shared
 * preferences so that it can be queried statically.
 *
 * @see Playlist
 */
public class Audio282880_PlaylistManager extends IntentService {
    
    /**
     * Static so the playlist outlives the service instance, which IntentService stops once its
     * queue is empty; volatile because the worker thread writes it while other threads read it.
     */
    private static volatile Playlist currentPlaylist = null;

    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Replaced by each load and each save, and read from the main thread by onStartCommand and
     * onDestroy to cancel it, hence volatile.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by a cancel intent and never reset on this instance, so later LOAD and EXPAND requests
     * handled by it report a cancelled status.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status; broadcasts put this value in EXTRA_STATUS, while
     * getStatus reads the persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Returns the stored playlist only when the read succeeded and the playlist is fresh enough;
     * otherwise returns null and leaves the reason in status (STALE, NOT_FOUND or ERROR_LOADING).
     * If the loader reports cancelled or failed without throwing, status stays LOADING. Example:
     * with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now, age exceeds the limit
     * and the result is STALE. A timestamp later than now gives a negative age, which is also
     * STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        
        Playlist _playlist = null;
        store = new Playlist.PlaylistLoader();

        if (store != null) {

            try {
                // Taken before reading, so the time spent reading does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                store.read(this, filename);
                if (!store.isCancelled() && !store.hasFailed()) {
                    long age = now - store.timestamp;
                    // a non-positive maximum age means the saved playlist never goes stale
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        _playlist = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return _playlist;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the persisted status and returns UNKNOWN when the key was never written. The file name
     * and the "STATUS" key must match PLAYLIST_MANAGER_SETTINGS_FILE and PREF_STATUS, which
     * setStatus writes. valueOf throws IllegalArgumentException if the stored string is not a
     * PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PACKAGE_NAME + ".Audio282880.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains("STATUS")) {
                status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Prefix for every action, extra, broadcast and the preferences file name.
     */
    static final String PACKAGE_NAME = "com.weltavik.sdfasfawetqads";

    private static final String ACTION_LOAD =
            PACKAGE_NAME + ".Audio282880.PlaylistManager.action.LOAD";

    private static final String ACTION_EXPAND =
            PACKAGE_NAME + ".Audio282880.PlaylistManager.action.EXPAND";

    private static final String ACTION_SAVE =
            PACKAGE_NAME + ".Audio282880.PlaylistManager.action.SAVE";

    private static final String ACTION_CANCEL =
            PACKAGE_NAME + ".Audio282880.PlaylistManager.action.CANCEL";


    /**
     * Extras use a shorter prefix without ".Audio282880", unlike the actions and broadcasts, so
     * senders and receivers should use these constants rather than rebuild the strings.
     */
    public static final String EXTRA_FILENAME =
            PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";

    public static final String EXTRA_FILES_RES_ID =
            PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID =
            PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID =
            PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_STATUS =
            PACKAGE_NAME + ".PlaylistManager.extra.STATUS";

    public static final String EXTRA_PLAYLIST_ID =
            PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";

    public static final String EXTRA_MAX_AGE_MILLISECS =
            PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";


    public static final String BROADCAST_ERROR =
            PACKAGE_NAME + ".Audio282880.PlaylistManager.broadcast.ERROR";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            PACKAGE_NAME + ".Audio282880.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED =
            PACKAGE_NAME + ".Audio282880.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED =
            PACKAGE_NAME + ".Audio282880.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_PLAYLIST_LOADED =
            PACKAGE_NAME + ".Audio282880.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Used when a LOAD intent carries no max-age extra; a zero or negative value sent instead
     * turns the staleness check off.
     */
    public static final long MAX_AGE_MILLISECS_DEFAULT = 1000L * 60L * 60L * 24L;   // milliseconds * seconds * minutes * hours => 1 day

    private static final String PLAYLIST_MANAGER_SETTINGS_FILE = PACKAGE_NAME + ".Audio282880.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";

    public Audio282880_PlaylistManager() {
        super("Audio282880_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader working while status is SAVING is left running; only a running or pending read
        // is told to cancel.
        if (status != PlaylistStatus.SAVING && store != null && (store.isRunning() || store.isPending())) {
            store.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (store != null) {
                    store.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_DEFAULT);
                // A null or empty filename skips reading and reports ERROR_LOADING; a null
                // filename leaves the filename extra out of the error broadcast.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // The result is reported only if no cancel was seen; the expander check also
                    // catches a cancelled expand from earlier on this instance.
                    if (!cancelled && (store == null || !store.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            currentPlaylist = playlist;
                            broadcastLoadedIntent(filename);
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the reason left by loadPlaylist: STALE, NOT_FOUND,
                            // ERROR_LOADING, or LOADING if the loader failed without throwing.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Local copy, so the whole expand works on one playlist even if another thread
                // calls setCurrentPlaylist meanwhile.
                Playlist currentPlaylist_ = currentPlaylist;
                if (currentPlaylist_ != null) {
                    String playlistId = currentPlaylist_.id;
                    
                    // Missing extras default to resource id 0; all four arrays are read, so all
                    // four ids need to be sent.
                    final int mediaFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int mediaTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int mediaDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int mediaTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is requested only when the flag is true and the filename is not
                    // empty. A null filename passes this test, but savePlaylist then reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding  =
                        !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist_.id);
                        return;
                    } else if (
                        currentPlaylist_ != null
                    ) {
                            
                        Resources res = getResources();
        
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(currentPlaylist_.id, currentPlaylist_.name);
                            if (expander != null) {
                                String[] mediaFileNames = res.getStringArray(mediaFilesResId);
                                String[] mediaTitles = res.getStringArray(mediaTitlesResId);
                                String[] mediaDescriptions = res.getStringArray(mediaDescriptionsResId);
                                String[] mediaTypes = res.getStringArray(mediaTypesResId);
                                expander.source = currentPlaylist_.source;
                                expander.category = currentPlaylist_.category;
                                playlist = expander
                                    .setTracks(mediaFileNames, mediaTitles, mediaDescriptions, mediaTypes)
                                    .expand();
                            }
                        }
                    }
                    
                    // A cancel during expansion takes precedence over any playlist it returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (playlist != null) {
                                currentPlaylist = playlist;
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                sendBroadcast(broadcastIntent);
                            }
                            // The save runs after the EXPANDED broadcast, so receivers see
                            // EXPANDED first and then SAVED or an error.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Writes whatever currentPlaylist holds; with no playlist, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Reads the status field for EXTRA_STATUS, so callers set the status first. A null filename or
     * playlist id leaves that extra out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio282880_PlaylistManager.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audio282880_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(Audio282880_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(Audio282880_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    private void broadcastLoadedIntent(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(broadcastIntent);
    }
    
    /**
     * A null playlist, a null or empty filename, or an IOException from the write all fall through
     * to ERROR_SAVING and an error broadcast; only a successful write returns early with SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
           
            setStatus(PlaylistStatus.SAVING);
            store = new Playlist.PlaylistLoader(playlist);

            if (store == null) {

                return;

            }

            try {

                store.write(this, filename);

                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);
                return;

            } catch (IOException ioe) {

                ioe.printStackTrace();

            }

        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and the preferences together. commit writes synchronously on the worker
     * thread, so a getStatus call made afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus status_) {
        status = status_;
        SharedPreferences settings =
            getSharedPreferences(PLAYLIST_MANAGER_SETTINGS_FILE, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status_.name());
                editor.commit();
            }
        }
    }
}
