/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread,
 * and reports each outcome as a broadcast with the default category. Status is held in a volatile
 * field and also committed to private SharedPreferences, so the static readStatus helpers can
 * report progress to other components without a service instance. The resulting playlist lives in
 * a static field shared through getCurrentPlaylist and setCurrentPlaylist, and a save always
 * writes whatever that field holds. A cancel intent is caught in onStartCommand on the main
 * thread: it sets a flag, cancels the live loader or expander and stops the service, and
 * onHandleIntent checks these afterwards. Expanding needs a playlist already in the static field,
 * from an earlier load or setCurrentPlaylist.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio282718_PlaylistManager extends IntentService {
    /**
     * Package-visible, unlike the load, save and expand actions, and acted on in onStartCommand
     * rather than onHandleIntent.
     */
    static final String ACTION_CANCEL =
            "com.weltavik.sdfasfawetqads.Audio282718.PlaylistManager.action.CANCEL";
    private static final String ACTION_LOAD =
            "com.weltavik.sdfasfawetqads.Audio282718.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE =
            "com.weltavik.sdfasfawetqads.Audio282718.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND =
            "com.weltavik.sdfasfawetqads.Audio282718.PlaylistManager.action.EXPAND";

    /**
     * Loaded carries the filename, not-loaded carries the filename and status, expanded carries
     * the playlist id, and error carries the status plus whichever of filename or id is known.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.weltavik.sdfasfawetqads.Audio282718.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED =
            "com.weltavik.sdfasfawetqads.Audio282718.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.weltavik.sdfasfawetqads.Audio282718.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.weltavik.sdfasfawetqads.Audio282718.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_ERROR =
            "com.weltavik.sdfasfawetqads.Audio282718.PlaylistManager.broadcast.ERROR";

    static final String EXTRA_FILENAME =
            "com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID =
            "com.weltavik.sdfasfawetqads.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            "com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS";
    /**
     * Read as a long; when absent, ACTION_LOAD uses 86400000 ms (24 hours), and a value of zero or
     * less turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.weltavik.sdfasfawetqads.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            "com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.weltavik.sdfasfawetqads.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.weltavik.sdfasfawetqads.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.weltavik.sdfasfawetqads.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.weltavik.sdfasfawetqads.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Name of the preferences file; the status enum's name() is stored in it under
     * PREF_PLAYLIST_STATUS.
     */
    private static final String PREFERENCES_KEY =
            "com.weltavik.sdfasfawetqads.Audio282718.PlaylistManager";
    private static final String PREF_PLAYLIST_STATUS = "STATUS";

    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives each service instance and can be read by callers while no
     * service runs.
     */
    private static volatile Playlist currentPlaylist;

    /**
     * Set by the worker thread, and read in onStartCommand and onDestroy so they can cancel the
     * running job.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Nothing shown resets this, so once a cancel arrives, every later load or expand handled by
     * the same instance is reported as cancelled.
     */
    private volatile boolean cancelRequested;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status rather than the field, so it works from any ContextWrapper with
     * no service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * A missing key gives UNKNOWN; otherwise the stored name is turned back into the enum with
     * valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_PLAYLIST_STATUS)) {
            return PlaylistStatus.valueOf(preferences.getString(PREF_PLAYLIST_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        else { return PlaylistStatus.UNKNOWN; }
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns null whenever no usable playlist results. A stale, missing or unreadable file sets
     * STALE, NOT_FOUND or ERROR_LOADING. A load that fails without throwing also sets
     * ERROR_LOADING. A cancelled load returns null and leaves the status as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxDiff) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load runs. Example: with maxDiff 86400000 and
                // loader.timestamp 25 hours before now, diff is 90000000, which is above maxDiff,
                // so the status is STALE.
                long now = System.currentTimeMillis();
                loader.load(Audio282718_PlaylistManager.this,
                        filename);
                // A cancelled load matches neither branch, so the status is left unchanged.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long diff = now - loader.timestamp;
                    // A negative diff means a timestamp later than now, and it is also treated as
                    // STALE.
                    if (maxDiff > 0 && (diff < 0 || diff > maxDiff)) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                    else {
                        playlist = loader.toPlaylist(Audio282718_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                playlist = null;
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    public Audio282718_PlaylistManager() {
        super("Audio282718_PlaylistManager");
    }

    /**
     * A null playlist, or a null or empty filename, skips the save and falls through to
     * ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent playlistSaved = new Intent();
                    playlistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
                    playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistSaved.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(playlistSaved);
                    // Returning here keeps a successful save from reaching the error path below;
                    // an IOException falls through to it.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * The field is set before the preference is written. commit() writes synchronously, so
     * readStatus in another component sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_STATUS, status.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onDestroy() {
        // The loader is not cancelled while the status is SAVING.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading()
                || loader.isSaving())) {
            loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its worker thread, one queued intent at a time.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86400000 ms is 24 hours.
                long maxDiff = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxDiff);
                    // Any one of the three signals counts as a cancel, because cancelRequested can
                    // be set on the main thread while the load is still running.
                    if (!cancelRequested
                            && (loader == null || !loader.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            Intent playlistLoaded = new Intent();
                            playlistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                            playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is set before sendBroadcast, so receivers that
                            // call getCurrentPlaylist see the new one.
                            setCurrentPlaylist(playlist);
                            playlistLoaded.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(playlistLoaded);
                        }
                        else {
                            Intent playlistNotLoaded = new Intent();
                            playlistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                            playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
                            playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(playlistNotLoaded);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    // A missing or empty filename gives ERROR_LOADING without trying to load.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves the shared static playlist; if none is set, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), filename);
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist newPlaylist = null;
                Playlist currentPlaylist = getCurrentPlaylist();
                String playlistId = null;
                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;
                    // All four array resource IDs are required. The default of 0 is never a valid
                    // resource ID, and getStringArray throws Resources.NotFoundException for an
                    // invalid ID.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, but savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    boolean savePlaylistAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that is already pending stops the work before any resources are
                    // read.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else if (currentPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The new expander is stored in the field so onStartCommand and
                            // onDestroy can cancel it while expand runs.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id,
                                    currentPlaylist.source);
                            if (expander != null) {
                                String[] filenames = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The metadata is copied from the current playlist so the expanded
                                // playlist keeps it.
                                expander.version = currentPlaylist.version;
                                expander.description = currentPlaylist.description;
                                expander.author = currentPlaylist.author;
                                expander.name = currentPlaylist.name;
                                newPlaylist = expander.expand(filenames, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                        else { newPlaylist = null; }
                    }

                    // A cancel is checked after expand returns and overrides any playlist that was
                    // built, which is then discarded.
                    if (expander != null && expander.isCancelled()) {
                        newPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (newPlaylist != null) {
                            Intent playlistExpanded = new Intent();
                            playlistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast, so receivers
                            // read the expanded one.
                            setCurrentPlaylist(newPlaylist);
                            playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            sendBroadcast(playlistExpanded);
                        }
                        if (savePlaylistAfterExpanding) {
                            // savePlaylist sends its own saved or error broadcast, after the
                            // expanded broadcast.
                            savePlaylist(newPlaylist, filename); // broadcast on saved
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    newPlaylist = null;
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Sends whatever status the field holds when called, so every caller sets the status first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction(BROADCAST_PLAYLIST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) { error.putExtra(EXTRA_FILENAME, filename); }
        if (playlistId != null) { error.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
        sendBroadcast(error);
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect during the
     * current job instead of waiting behind it. super is still called, so the cancel intent is
     * also queued and reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelRequested = true;
            if (loader != null) {
                loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf leads to onDestroy, which repeats the cancellation checks.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
