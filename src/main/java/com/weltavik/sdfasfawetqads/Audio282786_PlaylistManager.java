/*
 * A background service that loads, expands and saves one shared playlist, driven by the LOAD,
 * EXPAND, SAVE and CANCEL intent actions, which the IntentService base handles one at a time on
 * its worker thread. Each step records a PlaylistStatus in the volatile field and under the key
 * "STATUS" in a private SharedPreferences file, so other components can poll it through readStatus
 * and the is... helpers. Outcomes are reported as broadcasts carrying the file name, status name
 * or playlist id. The result of LOAD or EXPAND goes into the static currentPlaylist, which EXPAND
 * and SAVE read, so a playlist must be loaded or set with setCurrentPlaylist before either does
 * anything useful. CANCEL is handled in onStartCommand on the main thread, which flags the running
 * loader and expander; the worker checks those flags after each step.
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

public class Audio282786_PlaylistManager extends IntentService {

    /**
     * Static, so it is shared by every instance and by the static accessors, and it outlives any
     * one service instance within the process; volatile because the worker thread writes it and
     * other threads read it.
     */
    private static volatile Playlist currentPlaylist = null;
    /**
     * Kept in a field rather than a local so onStartCommand and onDestroy, on the main thread, can
     * reach the loader of the job in progress and flag it cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistLoader = null;
    private volatile Playlist.PlaylistExpander playlistExpander = null;
    /**
     * Set only by a CANCEL intent; nothing here resets it, so it stays true for the rest of this
     * service instance's life.
     */
    private volatile boolean cancelRequested = false;
    /**
     * In-memory copy of the last value passed to updateStatus; broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast read their STATUS extra from it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio282786_PlaylistManager() {
        // The name given to IntentService is used for its worker thread.
        super(Audio282786_PlaylistManager.class.getSimpleName());
    }

    static Playlist getCurrentPlaylist () { return currentPlaylist; }

    /**
     * Returns the playlist only when prepare succeeds, the loader is neither cancelled nor
     * finished, and the stored copy is young enough; every other path returns null. It sets STALE,
     * FRESH, NOT_FOUND or ERROR_LOADING, but leaves the caller's LOADING in place when the loader
     * reports cancelled or finished.
     */
    private Playlist loadPlaylist (String fileName, long refreshInterval) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {

            try {
                // The clock is read before prepare, so the age is measured from the moment this
                // load began.
                final long now = System.currentTimeMillis();
                playlistLoader.prepare(this, fileName);
                if (playlistLoader.isCancelled() || playlistLoader.isFinished()) {
                    // If loading was cancelled or has already finished, nothing is read.
                    playlist = null;
                }
                else {
                    long age = now - playlistLoader.timestamp;
                    // A refreshInterval of zero or less turns the age check off. Example: with the
                    // default interval of 86400000 ms and a timestamp 90000000 ms old, age exceeds
                    // the interval, so the playlist is STALE and null is returned; a timestamp in
                    // the future gives a negative age and is also treated as stale.
                    boolean loadPlaylist = refreshInterval <= 0 || (0 <= age && age <= refreshInterval);
                    if (!loadPlaylist) {
                        updateStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                    else {
                        // FRESH is written only after read returns; if read throws, the catch
                        // blocks below set the status instead.
                        playlist = playlistLoader.read(this);
                        updateStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException ex) {
                // If not found, this is fine. We just return null.
                updateStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
            } catch (IOException ex) {
                // Any IOException other than FileNotFoundException is printed and reported as
                // ERROR_LOADING.
                ex.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
                playlist = null;
            }
        }
        return playlist;
    }

    /**
     * Reads the status persisted by updateStatus, so it works from any component without a
     * reference to the service; returns UNKNOWN when the key has never been written. valueOf
     * throws IllegalArgumentException if the stored string is not an enum constant name.
     */
    static PlaylistStatus readStatus (ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.weltavik.sdfasfawetqads.Audio282786.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            String statusName = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    static void setCurrentPlaylist (Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the playlist to fileName and reports the result. A null playlist, or a null or empty
     * file name, skips straight to ERROR_SAVING and an error broadcast; a successful save goes
     * SAVING, then SAVED, then a PLAYLIST_SAVED broadcast with the file name; an IOException joins
     * the error path.
     */
    private void savePlaylist (Playlist playlist, String fileName) {

        boolean error = playlist == null || fileName == null || "".equals(fileName);

        if (!error) {
            updateStatus(PlaylistStatus.SAVING);
            // This replaces the loader field, so a cancel arriving during the save reaches this
            // loader; onDestroy skips flagging it while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader == null) { return; }
            else {
                try {
                    playlistLoader.save(this, fileName);
                    updateStatus(PlaylistStatus.SAVED);

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.weltavik.sdfasfawetqads.Audio282786.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", fileName);
                    sendBroadcast(broadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                    error = true;
                }
            }
        }

        // Shared failure path for both invalid input and a failed write.
        if (error) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Updates the field and then writes the name with commit, which returns only after the value
     * is stored, so a later readStatus sees it; all callers run on the worker thread.
     */
    private void updateStatus (PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sharedPreferences = getSharedPreferences("com.weltavik.sdfasfawetqads.Audio282786.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra always comes from the current field, so every caller sets the failure
     * status with updateStatus first; the FILENAME and PLAYLIST_ID extras are added only when the
     * argument is non-null.
     */
    private void broadcastError (String fileName, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.weltavik.sdfasfawetqads.Audio282786.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) { broadcast.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", fileName); }
        if (playlistId != null) { broadcast.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.PLAYLIST_ID", playlistId); }
        sendBroadcast(broadcast);
    }

    static boolean isExpanding (ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading.
     */
    static boolean isLoading (ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving (ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        // EXPANDING also makes this return true, as it does for isLoading.
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // A loader still running or pending is flagged cancelled, except while saving, so a save
        // in progress is allowed to finish.
        if (status != PlaylistStatus.SAVING
                && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            String action = intent.getAction();

            if ("com.weltavik.sdfasfawetqads.Audio282786.PlaylistManager.action.LOAD".equals(action)) {

                // LOADING is persisted before any work, so pollers see the load as soon as it
                // starts.
                updateStatus(PlaylistStatus.LOADING);

                String fileName = intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME");
                // Without the extra, the maximum age defaults to 86400000 ms, which is 24 hours.
                long refreshInterval = intent.getLongExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                Intent broadcast;

                if (fileName == null || "".equals(fileName)) {
                    // ABORT CONDITION : FAILED BEFORE EVEN TRYING.
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    // For an empty name the FILENAME extra is "", but a null name omits it, since
                    // broadcastError skips null arguments.
                    broadcastError(fileName, null);
                }
                else {
                    // DOING CONDITION : TRY TO LOAD
                    Playlist playlist = loadPlaylist(fileName, refreshInterval);

                    // Cancellation is checked after loadPlaylist returns and overrides whatever
                    // status it wrote; an expander left cancelled by an earlier EXPAND in this
                    // instance also counts.
                    if (cancelRequested || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        // ABORT CONDITION : USER CANCELLED.
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else if (playlist != null) {
                        // SUCCESS CONDITION : LOADED FRESH!.
                        if (playlist != null) {
                            broadcast = new Intent();
                            broadcast.setAction("com.weltavik.sdfasfawetqads.Audio282786.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast is sent, so a
                            // receiver calling getCurrentPlaylist gets the new one.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(broadcast);
                        }
                    }
                    else {
                        // FAILED.
                        broadcast = new Intent();
                        broadcast.setAction("com.weltavik.sdfasfawetqads.Audio282786.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the loader reported itself
                        // finished.
                        broadcast.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(broadcast);
                    }
                }
            }
            else if ("com.weltavik.sdfasfawetqads.Audio282786.PlaylistManager.action.EXPAND".equals(action)) {

                // EXPANDING is persisted before checking that a playlist exists, so the error
                // branches below overwrite it.
                updateStatus(PlaylistStatus.EXPANDING);

                // takes in a playlist, re-interprets all the values and resources
                // and generates a new playlist.
                Playlist playlist1 = currentPlaylist;
                Playlist playlist2 = null;
                String playlistId = null;

                if (playlist1 != null) {

                    // The id is captured here so error broadcasts can name the playlist even when
                    // expansion fails.
                    playlistId = playlist1.id;

                    // 1. Get parameters.
                    int filesResId = intent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILES_RES_ID", 0);
                    // A missing resource-id extra leaves 0, which is never a valid resource id, so
                    // the matching getStringArray call below throws Resources.NotFoundException,
                    // and nothing here catches it.
                    int titlesResId = intent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME");
                    // Saving needs both the flag extra and a file name other than ""; a null name
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Intent broadcast;

                    if (cancelRequested) {
                        // ABORT CONDITION : USER CANCELLED.
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist1.id);
                        // Returning here skips the status and broadcast handling after the
                        // expansion step.
                        return;
                    }
                    else {

                        Resources resources;

                        // 2. Get Resources.
                        if (playlist1 == null || (resources = getResources()) == null) {
                            playlist2 = null;
                        }
                        else {
                            // 3. Get Expander Object
                            playlistExpander = new Playlist.PlaylistExpander(playlist1.id, playlist1.name);

                            if (playlistExpander == null) {
                                playlist2 = null;
                            }
                            else {

                                // 4. Get Playlist Title, Desc, Files and Types String Arrays
                                String[] fileNames = resources.getStringArray(filesResId);
                                // The four arrays are handed to expand together; how entries are
                                // matched up across them is up to the expander.
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // 5. Expand Playlist.
                                playlistExpander.folder = playlist1.folder;
                                // Metadata not passed to the constructor is copied from the source
                                // playlist before expanding.
                                playlistExpander.version = playlist1.version;
                                playlistExpander.category = playlist1.category;
                                playlistExpander.url = playlist1.url;

                                // The expander is stored in a field before this call, so a CANCEL
                                // handled meanwhile on the main thread can cancel it; the check
                                // right after expansion then reports CANCELLED_EXPANDING.
                                playlist2 = playlistExpander.expand(fileNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // ABORT CONDITION : EXPANDING
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // ABORT CONDITION : USER CANCELLED.
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist2 != null) {
                        // SUCCESS CONDITION : EXPANDED.
                        updateStatus(PlaylistStatus.EXPANDED);
                        if (playlist2 != null) {
                            broadcast = new Intent();
                            broadcast.setAction("com.weltavik.sdfasfawetqads.Audio282786.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one before receivers are
                            // told, as in the LOAD branch.
                            currentPlaylist = playlist2;
                            broadcast.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.PLAYLIST_ID", playlist2.id);
                            sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding) {
                            // Saving follows the expanded broadcast, so the status moves from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(playlist2, fileName);
                        }
                    }
                    else {
                        // broadcast error.
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // broadcast error.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    // No current playlist: the error broadcast carries neither a file name nor a
                    // playlist id.
                    broadcastError(null, null);
                }
            }
            else if ("com.weltavik.sdfasfawetqads.Audio282786.PlaylistManager.action.SAVE".equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                // Saves whatever is currently shared; with no current playlist, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.weltavik.sdfasfawetqads.Audio282786.PlaylistManager.action.CANCEL".equals(action)) {
                // DO NOTHING HERE.
            }
        }
    }

    /**
     * Runs on the main thread before the intent joins the worker queue, so a CANCEL reaches the
     * job in progress instead of waiting behind it; the intent is still queued afterwards, where
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {

            if ("com.weltavik.sdfasfawetqads.Audio282786.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                // We cancel here from the main thread.
                cancelRequested = true;

                if (playlistLoader != null) {
                    playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // stopSelf with no start id stops the service even while other intents are still
                // queued, which leads to onDestroy.
                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
