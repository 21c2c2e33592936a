/*
 * Loads, expands and saves playlists on the IntentService worker thread, and reports each outcome
 * by broadcast. CANCEL is caught in onStartCommand on the calling thread; LOAD, EXPAND and SAVE
 * run one at a time in onHandleIntent. The static currentPlaylist is shared across service
 * instances: LOAD and EXPAND replace it, and EXPAND and SAVE read it, so an EXPAND or SAVE needs a
 * playlist loaded or set first. setStatus writes each status to a field and to SharedPreferences,
 * where the static isLoading, isSaving and isExpanding helpers read it from other components.
 */
package com.weltavik.sdfasfawetqads;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio282836_PlaylistManager extends IntentService {

    /**
     * Static so the playlist outlives this service instance; EXPAND takes it as its source and
     * SAVE writes it out.
     */
    private static volatile Playlist                  currentPlaylist = null;
    /**
     * Kept as fields so onStartCommand and onDestroy, which run on the main thread, can reach the
     * job running on the worker thread; volatile makes the reassignments visible across those
     * threads.
     */
    private volatile        Playlist.PlaylistLoader   loader          = null;
    private volatile        Playlist.PlaylistExpander expander        = null;
    /**
     * Set only by CANCEL and never cleared in this class, so any later LOAD or EXPAND handled by
     * the same instance is reported as cancelled.
     */
    private volatile        boolean                   cancelled       = false;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the NOT_LOADED broadcast copy
     * its name into the STATUS extra.
     */
    private volatile        PlaylistStatus            status          = PlaylistStatus.UNKNOWN;

    public Audio282836_PlaylistManager() {
        super("Audio282836_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, while a load is marked cancelled; the expander is
        // cancelled in either case.
        if(status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
            }
        }
        if(expander != null && (expander.isRunning() || expander.isPaused())){
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancellation is handled here, before the request reaches the worker queue
        if(intent != null) {
            String action = intent.getAction();
            if(action != null) {
                // Handled here because onHandleIntent works through its queue in order and would
                // only reach a CANCEL after the current job had finished.
                if ("com.weltavik.sdfasfawetqads.Audio282836.PlaylistManager.action.CANCEL".equals(action)) {
                    cancelled = true;
                    if (loader != null)     loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
                    if (expander != null)   expander.cancel();
                    this.stopSelf();
                }
            }
        }
        // Every intent, CANCEL included, still goes to IntentService to be queued; onHandleIntent
        // ignores CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            String action = intent.getAction();
            if(action != null) {
                if ("com.weltavik.sdfasfawetqads.Audio282836.PlaylistManager.action.LOAD".equals(action)) {
                    setStatus(PlaylistStatus.LOADING);
                    String filename         = intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME");
                    // With no MAX_AGE_MILLISECS extra, a file up to one day old counts as fresh.
                    long   maxAgeMillis     = intent.getLongExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                    // A missing or empty filename fails at once with ERROR_LOADING; a null
                    // filename leaves the error broadcast without a FILENAME extra.
                    if(filename == null || "".equals(filename)){
                        setStatus(PlaylistStatus.ERROR_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // loadPlaylist sets the status itself and returns a playlist only when it
                        // ends in FRESH.
                        Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                        // A cancelled loader or expander is reported as
                        // CANCELLED_LOADING, not as an error.
                        if(cancelled
                                || (loader != null && loader.isCancelled())
                                || (expander != null && expander.isCancelled())) {
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(filename, null);
                        } else if(playlist != null) {
                            if (playlist != null) {
                                Intent in = new Intent();
                                in.setAction("com.weltavik.sdfasfawetqads.Audio282836.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                in.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(playlist);
                                in.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", filename);
                                this.sendBroadcast(in);
                            }
                        } else {
                            // The STATUS extra carries whatever loadPlaylist left, such as STALE
                            // or NOT_FOUND, so receivers can tell an old file from a missing one.
                            Intent in = new Intent();
                            in.setAction("com.weltavik.sdfasfawetqads.Audio282836.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            in.addCategory(Intent.CATEGORY_DEFAULT);
                            in.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS", status.name());
                            in.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", filename);
                            this.sendBroadcast(in);
                        }
                    }
                } else if ("com.weltavik.sdfasfawetqads.Audio282836.PlaylistManager.action.EXPAND".equals(action)) {
                    setStatus(PlaylistStatus.EXPANDING);
                    boolean saveAfterExpanding = false;
                    Playlist playlist = null;
                    String playlistId = null;
                    // Read once into a local, so a setCurrentPlaylist call made meanwhile cannot
                    // swap the source partway through.
                    Playlist source = currentPlaylist;
                    if(source != null) {
                        playlistId = source.id;
                        // Each id must name a string-array resource; the 0 default names none.
                        int filesResId = intent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILES_RES_ID", 0);
                        int titlesResId = intent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TITLES_RES_ID", 0);
                        int descriptionsResId = intent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                        int trackTypesResId = intent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                        String filename = intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME");
                        // A null filename passes this check, but savePlaylist then refuses it and
                        // reports ERROR_SAVING.
                        if(!"".equals(filename))
                            saveAfterExpanding = intent.getBooleanExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                        // A cancel that arrived before expansion starts ends the request here,
                        // reporting the source id.
                        if (cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, source.id);
                            return;
                        } else if (source != null) {
                            Resources r = this.getResources();
                            if (r != null) {
                                expander = new Playlist.PlaylistExpander(source.id, source.name);
                                if (expander != null) {
                                    String[] files = r.getStringArray(filesResId);
                                    String[] titles = r.getStringArray(titlesResId);
                                    String[] descriptions = r.getStringArray(descriptionsResId);
                                    String[] trackTypes = r.getStringArray(trackTypesResId);
                                    // The local copy keeps the metadata setup and the expand call
                                    // on one expander object, even if the field is reassigned
                                    // meanwhile.
                                    Playlist.PlaylistExpander activeExpander = expander;
                                    activeExpander.updatedAt = source.updatedAt;
                                    activeExpander.description = source.description;
                                    activeExpander.author = source.author;
                                    activeExpander.version = source.version;
                                    // updatedAt, description, author and version carry over from
                                    // the source, while the track lists come only from the four
                                    // resource arrays.
                                    playlist = activeExpander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                        // Cancellation is checked first, so a playlist built by an expander that
                        // was cancelled is discarded.
                        if (expander != null && expander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                        } else if(playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (playlist != null) {
                                Intent in = new Intent();
                                in.setAction("com.weltavik.sdfasfawetqads.Audio282836.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                in.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(playlist);
                                in.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                this.sendBroadcast(in);
                            }
                            // Saving follows the EXPANDED broadcast, so the status then moves on
                            // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }  else {
                        // With no current playlist there is neither a filename nor an id to
                        // report.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    }
                } else if ("com.weltavik.sdfasfawetqads.Audio282836.PlaylistManager.action.SAVE".equals(action)) {
                    setStatus(PlaylistStatus.SAVING);
                    String filename = intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME");
                    // Writes whatever currentPlaylist holds; when it is null, savePlaylist reports
                    // ERROR_SAVING.
                    savePlaylist(currentPlaylist, filename);
                } else if ("com.weltavik.sdfasfawetqads.Audio282836.PlaylistManager.action.CANCEL".equals(action)) {
                    // already handled in onStartCommand
                }
            }
        }
    }

    /**
     * Opens the file first to read its timestamp and loads the body only if the file is fresh. For
     * example, with maxAgeMillis 86400000 and a timestamp two days old, age 172800000 exceeds it,
     * so the status is STALE and the result is null. A timestamp in the future gives a negative
     * age and is also STALE, and a maxAgeMillis of zero or less turns the age check off.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis){
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if(loader != null){
            try{
                // Taken before open, so the time spent opening does not count toward the file's
                // age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                // A failed or cancelled open leaves the status at LOADING and returns null.
                if(loader.isFailed() || loader.isCancelled()){
                    // do nothing
                } else {
                    long age = now - loader.timestamp;
                    if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)){
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.load(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch(FileNotFoundException fnfe){
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException ioe){
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio282836_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Success broadcasts PLAYLIST_SAVED and returns early. Any other path falls through to
     * ERROR_SAVING with an error broadcast: a null playlist, a null or empty filename, or an
     * IOException. Assigning the new loader to the field lets onDestroy see the running save.
     */
    private void savePlaylist(Playlist in, String filename) {
        if (in != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(in);
            if(loader == null){
                return;
            }
            try{
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.weltavik.sdfasfawetqads.Audio282836.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", filename);
                this.sendBroadcast(intent);
                return;
            } catch(IOException ioe){
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Returns UNKNOWN when no status has ever been stored. A stored string that is not a
     * PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context){
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.weltavik.sdfasfawetqads.Audio282836.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * commit writes synchronously on the worker thread, so a readStatus call that follows sees the
     * new value.
     */
    private void setStatus(PlaylistStatus status){
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences("com.weltavik.sdfasfawetqads.Audio282836.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null){
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null){
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the status field, so callers set the status before calling this. FILENAME and
     * PLAYLIST_ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId){
        Intent in = new Intent();
        in.setAction("com.weltavik.sdfasfawetqads.Audio282836.PlaylistManager.broadcast.ERROR");
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
            in.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", filename);
        if(playlistId != null)
            in.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        this.sendBroadcast(in);
    }

    static boolean isExpanding(ContextWrapper context){
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so both report true during
     * an expansion.
     */
    static boolean isLoading(ContextWrapper context){
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context){
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

}
