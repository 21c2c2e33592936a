/*
 * Runs playlist jobs (load, expand, save) one at a time on an IntentService worker thread and
 * reports each outcome by broadcast. Every step records a PlaylistStatus both in a field and in
 * private shared preferences, so other components can poll progress through the static read
 * helpers. The static currentPlaylist links the jobs: a fresh load or a finished expansion stores
 * its result there, and EXPAND and SAVE read their input from it, so one of those must have set it
 * first. CANCEL is caught in onStartCommand on the main thread, which flags the running loader or
 * expander while a job is still in progress.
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

public class Audio282878_PlaylistManager extends IntentService {
    /**
     * Static, so it is shared by every instance of the service and by callers of the static
     * accessors; volatile because it is written on the worker thread and read elsewhere.
     */
    private static volatile Playlist currentPlaylist = null;
    /**
     * Replaced by each load or save, so onDestroy and CANCEL only ever reach the most recent
     * loader.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set in onStartCommand on the main thread and read in onHandleIntent on the worker thread,
     * hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast report this value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when the key is absent; stored values come only from setStatus writing enum
     * names, so valueOf gets back a valid constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.weltavik.sdfasfawetqads.Audio282878.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and also as saving in isSaving.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    public Audio282878_PlaylistManager() {
        super("Audio282878_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While saving, a running write is not flagged as cancelled; in any other status a pending
        // or running loader is.
        if (this.status != PlaylistStatus.SAVING) { // the store is left alone while saving
            if ((this.store != null) && (this.store.isPending() || this.store.isRunning())) {
                this.store.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
            }
        }
        if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Resources resources;
        Playlist playlist;
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.weltavik.sdfasfawetqads.Audio282878.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME");
                // Defaults to 86400000 ms, that is 24 hours, when the caller sends no maximum age.
                long maxAgeMillisecs = intent.getLongExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((filename != null) && !"".equals(filename)) {
                    playlist = this.loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a cancelled load reports
                    // CANCELLED_LOADING even if a playlist was returned.
                    if (this.cancelled || ((this.store != null) && this.store.isCancelled()) || ((this.expander != null) && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                    else if (playlist != null) { // load has been successful
                        if (playlist != null) { // and the playlist loaded and up to date (not expired)
                            Intent intent2 = new Intent(); // broadcast PLAYLIST_LOADED and store the playlist in currentPlaylist
                            intent2.setAction("com.weltavik.sdfasfawetqads.Audio282878.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio282878_PlaylistManager.setCurrentPlaylist(playlist);
                            intent2.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", filename);
                            this.sendBroadcast(intent2);
                        }
                    }
                    else {
                        Intent intent2 = new Intent(); // broadcast PLAYLIST_NOT_LOADED
                        intent2.setAction("com.weltavik.sdfasfawetqads.Audio282878.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left, e.g. STALE when the file is older
                        // than the maximum age, NOT_FOUND, ERROR_LOADING, or still LOADING if the
                        // loader failed without an exception.
                        intent2.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS", status.name());
                        intent2.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", filename);
                        this.sendBroadcast(intent2);
                    }
                }
                else {
                    // A null or empty filename ends the load before any file access.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            }
            else if ("com.weltavik.sdfasfawetqads.Audio282878.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Kept outside the branches so the error broadcasts below can still name the
                // playlist after the playlist variable has been replaced or cleared.
                String playlistID = null;
                playlist = Audio282878_PlaylistManager.getCurrentPlaylist(); // input
                if (playlist != null) {
                    playlistID = playlist.id;
                    int filesResID = intent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResID = intent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResID = intent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResID = intent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String outputFilename = intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test; savePlaylist then rejects it
                    // and reports ERROR_SAVING after the expansion broadcast.
                    boolean saveAfterExpanding = !"".equals(outputFilename) && intent.getBooleanExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A CANCEL that arrived before this point stops the job before any resources
                    // are read.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) { // playlist to expand
                        resources = this.getResources();
                        if (resources != null) { // needed resources
                            // The expander is kept in a field so that onStartCommand and onDestroy
                            // can cancel it while expand runs.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (this.expander != null) { // playlist expander created
                                // The four arrays come from the resource IDs sent as extras, and
                                // expand receives them side by side.
                                String[] urls = resources.getStringArray(filesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descriptions = resources.getStringArray(descriptionsResID);
                                String[] trackTypes = resources.getStringArray(trackTypesResID);
                                // Metadata is copied from the input playlist so the expanded
                                // playlist keeps its author, url, description and artwork.
                                this.expander.author = playlist.author;
                                this.expander.url = playlist.url;
                                this.expander.description = playlist.description;
                                this.expander.artwork = playlist.artwork;
                                playlist = this.expander.expand(urls, titles, descriptions, trackTypes).build();
                            }
                            else { // playlist expander not created
                                playlist = null;
                            }
                        }
                        else { // needed resources not available
                            playlist = null;
                        }
                    }
                    else { // no playlist to expand
                        playlist = null;
                    }
                    // Cancellation is checked before success, so an expander cancelled mid-run
                    // reports CANCELLED_EXPANDING with the original playlist ID.
                    if ((this.expander != null) && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistID);
                    }
                    else if (playlist != null) { // expanding completed
                        this.setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) { // and the expanded playlist is ready
                            Intent intent2 = new Intent(); // broadcast PLAYLIST_EXPANDED and store the expanded playlist in currentPlaylist
                            intent2.setAction("com.weltavik.sdfasfawetqads.Audio282878.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the input in currentPlaylist, so a
                            // later SAVE writes the expanded version.
                            Audio282878_PlaylistManager.setCurrentPlaylist(playlist);
                            intent2.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.sendBroadcast(intent2);
                        }
                        // When this runs, the status moves from EXPANDED to SAVING and then to
                        // SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            this.savePlaylist(playlist, outputFilename);
                        }
                    }
                    else { // expanding failed
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistID);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistID);
                }
            }
            else if ("com.weltavik.sdfasfawetqads.Audio282878.PlaylistManager.action.SAVE".equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                playlist = Audio282878_PlaylistManager.getCurrentPlaylist();
                // A missing current playlist or filename goes to savePlaylist's error branch,
                // which reports ERROR_SAVING.
                this.savePlaylist(playlist, intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.weltavik.sdfasfawetqads.Audio282878.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ("com.weltavik.sdfasfawetqads.Audio282878.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.store != null) {
                this.store.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf ends the service, and onDestroy then repeats the cancel checks on the
            // loader and expander.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the file reads without cancellation or failure and its
     * timestamp is within maxAgeMillisecs; otherwise returns null with the status set to STALE,
     * NOT_FOUND, ERROR_LOADING, or left unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        store = new Playlist.PlaylistLoader();
        if (store != null) {
            try {
                // The time is taken before the read, so the time spent reading does not count
                // toward the file's age.
                long currentTime = System.currentTimeMillis();
                store.read(this, filename);
                if (!store.isCancelled() && !store.hasFailed()) {
                    long timeDifference = currentTime - store.timestamp;
                    // A maximum age of zero or less turns the age check off, and a timestamp later
                    // than now counts as stale. Example: maximum 86400000, timestamp 10800000 ms
                    // earlier gives a difference of 10800000, so the playlist is FRESH.
                    if ((maxAgeMillisecs <= 0) || ((timeDifference >= 0) && (timeDifference <= maxAgeMillisecs))) {
                        result = store.toPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Both null and empty filenames are rejected, and the error broadcast carries whatever
     * filename was given.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Stored in the field so that onDestroy sees a loader while the status is SAVING and
            // leaves the write alone.
            this.store = new Playlist.PlaylistLoader(playlist);
            if (this.store != null) {
                try {
                    this.store.write(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent(); // broadcast PLAYLIST_SAVED
                    intent.setAction("com.weltavik.sdfasfawetqads.Audio282878.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", filename);
                    this.sendBroadcast(intent);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    this.setStatus(PlaylistStatus.ERROR_SAVING);
                    this.broadcastError(filename, null);
                }
            }
        }
        else {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so a readStatus call made after this returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status; // remember the current status
        SharedPreferences prefs = this.getSharedPreferences("com.weltavik.sdfasfawetqads.Audio282878.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) { // also store it into the preferences
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Reports the status field, so callers must call setStatus before this; filename and ID extras
     * are added only when non-null.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent(); // broadcast ERROR
        intent.setAction("com.weltavik.sdfasfawetqads.Audio282878.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", filename);
        }
        if (id != null) {
            intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        this.sendBroadcast(intent);
    }
}
