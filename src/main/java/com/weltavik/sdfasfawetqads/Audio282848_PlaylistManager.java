/*
 * Runs playlist work on the IntentService worker thread, one intent at a time. A LOAD intent reads
 * a stored playlist and checks its age. An EXPAND intent builds a new playlist from the current
 * one plus string-array resources, and a SAVE intent writes the current playlist to a file.
 * Results leave the service only as broadcasts, and a loaded or expanded playlist is kept in a
 * static field that other classes read through the static accessors. Each step records a
 * PlaylistStatus both in a field and in private shared preferences, so the static readStatus
 * helpers can report progress without a service instance. A CANCEL intent is acted on in
 * onStartCommand on the main thread, setting flags that the worker checks after loading or
 * expanding.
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

public class Audio282848_PlaylistManager extends IntentService {
    /**
     * Shared across instances and threads, and replaced only after a successful load or expansion
     * or through setCurrentPlaylist. SAVE and EXPAND read it, so EXPAND ends with ERROR_EXPANDING
     * while it is null.
     */
    private static volatile Playlist currentPlaylist;
    /**
     * Loader of the latest load or save, reassigned by each loadPlaylist and savePlaylist call. It
     * is also read from the main thread in onStartCommand and onDestroy to flag cancellation.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a CANCEL intent and never cleared in this instance. Once set, every later LOAD, and
     * every later EXPAND that has a current playlist, handled by the same instance ends as
     * cancelled.
     */
    private volatile boolean cancelRequested;
    /**
     * In-memory copy of the last status written by setStatus, used for the STATUS extra of
     * broadcasts; the constructor's UNKNOWN is not persisted.
     */
    private volatile PlaylistStatus status;

    public Audio282848_PlaylistManager() {
        super("Audio282848_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status rather than the field, so any context can query it; a missing key
     * gives UNKNOWN. valueOf throws IllegalArgumentException if the stored string is not a
     * constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.weltavik.sdfasfawetqads.Audio282848.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Only a pending or running load is flagged here; while the status is SAVING the store is
        // left alone so a write under way is not interrupted.
        if (this.status != PlaylistStatus.SAVING && this.playlistStore != null && (this.playlistStore.isPending() || this.playlistStore.isRunning())) {
            this.playlistStore.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here on the main thread because onHandleIntent runs queued intents one
        // at a time, so a queued CANCEL would only be seen after the work it should stop. stopSelf
        // then ends the service, which runs the cancellation in onDestroy as well.
        if (intent != null && "com.weltavik.sdfasfawetqads.Audio282848.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelRequested = true;
            if (this.playlistStore != null) {
                this.playlistStore.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            stopSelf();
        }
        // Every intent, CANCEL included, is still handed to super and so queued for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String intentAction = intent.getAction();
            if ("com.weltavik.sdfasfawetqads.Audio282848.PlaylistManager.action.LOAD".equals(intentAction)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME");
                // The default maximum age is 86,400,000 ms, that is 24 hours; a value of 0 or less
                // turns off the age check in loadPlaylist.
                long maxAgeMillisecs = intent.getLongExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                Intent intent2;
                // A null or empty name fails before any loader is created; when the name is null
                // the error broadcast carries no FILENAME extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself, and the
                // not-loaded broadcast below reports that status.
                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation takes priority over a result: even a playlist that loaded is
                // dropped, and currentPlaylist is left unchanged.
                if (this.cancelRequested || ((this.playlistStore != null && this.playlistStore.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        intent2 = new Intent();
                        intent2.setAction("com.weltavik.sdfasfawetqads.Audio282848.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        intent2.addCategory("android.intent.category.DEFAULT");
                        // Published before the broadcast is sent so receivers can read it through
                        // getCurrentPlaylist; the status stays FRESH from loadPlaylist.
                        currentPlaylist = loadedPlaylist;
                        intent2.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(intent2);
                    }
                } else {
                    // The status extra gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                    intent2 = new Intent();
                    intent2.setAction("com.weltavik.sdfasfawetqads.Audio282848.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    intent2.addCategory("android.intent.category.DEFAULT");
                    intent2.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS", this.status.name());
                    intent2.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(intent2);
                }
            } else if ("com.weltavik.sdfasfawetqads.Audio282848.PlaylistManager.action.EXPAND".equals(intentAction)) {
                int filesResId;
                int titlesResId;
                int descriptionsResId;
                int trackTypesResId;
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a local copy of the shared playlist so the rest of this branch works on
                // one value.
                Playlist loadedPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                boolean saveAfterExpanding = false;
                String filename2 = "";
                if (loadedPlaylist != null) {
                    String playlistId = loadedPlaylist.id;
                    // Each resource id defaults to 0, which is never a valid resource id, so a
                    // missing extra makes getStringArray below throw Resources.NotFoundException.
                    filesResId = intent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename2 = intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME");
                    // A null FILENAME passes this test, so a save can still be requested and
                    // savePlaylist then reports ERROR_SAVING. An empty name leaves
                    // saveAfterExpanding false, so no save happens.
                    if (!"".equals(filename2)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    // Checked before any resources are read, so a cancel that arrived earlier
                    // skips the expansion entirely.
                    if (this.cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else if (loadedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the current playlist's id, name and
                            // metadata, then adds the tracks from the four arrays named by the
                            // extras, and build returns the result.
                            this.playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
                            if (this.playlistExpander != null) {
                                this.playlistExpander.description = loadedPlaylist.description;
                                this.playlistExpander.url = loadedPlaylist.url;
                                this.playlistExpander.author = loadedPlaylist.author;
                                expandedPlaylist = this.playlistExpander.addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId), resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId)).build();
                            }
                        }
                    }
                    // Checked before the result, so a cancel during expansion discards any
                    // playlist that was built.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent intent2 = new Intent();
                            intent2.setAction("com.weltavik.sdfasfawetqads.Audio282848.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent2.addCategory("android.intent.category.DEFAULT");
                            // Published before the broadcast is sent so receivers see the expanded
                            // playlist through getCurrentPlaylist.
                            currentPlaylist = expandedPlaylist;
                            intent2.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(intent2);
                        }
                        // Saving starts only after the EXPANDED broadcast, and savePlaylist moves
                        // the status on to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename2);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist the error carries neither a filename nor a playlist
                    // id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.weltavik.sdfasfawetqads.Audio282848.PlaylistManager.action.SAVE".equals(intentAction)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current when this intent runs; with none,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME"));
            } else if ("com.weltavik.sdfasfawetqads.Audio282848.PlaylistManager.action.CANCEL".equals(intentAction)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * commit writes synchronously on the worker thread, so readStatus from another component sees
     * the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences("com.weltavik.sdfasfawetqads.Audio282848.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }

    /**
     * Every failure and cancellation uses this one action; receivers tell them apart by the STATUS
     * extra, and FILENAME and PLAYLIST_ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.weltavik.sdfasfawetqads.Audio282848.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * Returns the playlist only when it is FRESH, otherwise null with the status set to the
     * reason. On cancel the status is left unchanged and the caller detects the cancel itself.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        this.playlistStore = new Playlist.PlaylistLoader();
        if (this.playlistStore != null) {
            try {
                // The time is taken before loading, so the time spent reading does not count
                // toward the file's age.
                long currentTime = System.currentTimeMillis();
                this.playlistStore.load(this, filename);
                if (this.playlistStore.isCancelled() || this.playlistStore.hasFailed()) {
                    if (this.playlistStore.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // With the default 24-hour limit, a timestamp 25 hours old gives 90,000,000 ms,
                // which is more than 86,400,000, so the playlist is STALE. A timestamp later than
                // now gives a negative age and is also STALE unless the check is off.
                long fileAgeMillisecs = currentTime - this.playlistStore.timestamp;
                if (maxAgeMillisecs <= 0 || (fileAgeMillisecs >= 0 && fileAgeMillisecs <= maxAgeMillisecs)) {
                    Playlist playlist = this.playlistStore.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    return playlist;
                }
                setStatus(PlaylistStatus.STALE);
                return null;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                return null;
            } catch (IOException e2) {
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
        }
        return null;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The store now wraps the playlist being saved, so a later CANCEL or onDestroy acts on
        // this loader rather than on an earlier load.
        this.playlistStore = new Playlist.PlaylistLoader(playlist);
        if (this.playlistStore != null) {
            try {
                // SAVED and its broadcast follow only when save returns normally; an IOException
                // goes to ERROR_SAVING and an error broadcast instead.
                this.playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.weltavik.sdfasfawetqads.Audio282848.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }
}
