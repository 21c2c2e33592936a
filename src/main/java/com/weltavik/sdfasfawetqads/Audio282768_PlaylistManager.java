/*
 * Runs playlist work on a background worker thread, one intent at a time: LOAD reads a playlist
 * file and keeps it only if it is young enough, EXPAND rebuilds the stashed playlist from four
 * string-array resources and may then save it, and SAVE writes the stashed playlist to a file.
 * Results go back through broadcasts and through the static currentPlaylist, which LOAD and EXPAND
 * set and EXPAND and SAVE read, so a LOAD or setCurrentPlaylist must come first. Each status
 * change is also written to private SharedPreferences, so the static readers can query progress
 * from any context. CANCEL is caught in onStartCommand on the calling thread and flags the running
 * loader or expander.
 */
package com.weltavik.sdfasfawetqads;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio282768_PlaylistManager extends IntentService {

    /**
     * Loader and expander of the request in progress; volatile because onStartCommand and
     * onDestroy reach them on the main thread while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by CANCEL and never cleared here, so it holds for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status; broadcastError and the PLAYLIST_NOT_LOADED broadcast put
     * its name in their extras.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives the service instance and is shared by every instance in the process.
     */
    private static volatile Playlist currentPlaylist;

    public Audio282768_PlaylistManager() {
        // Name given to the worker thread.
        super("Audio282768_PlaylistManager");

    }

    /**
     * This method returns the current loaded Playlist.
     *
     * @return loaded Playlist object
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only when the read succeeds and passes the age check; otherwise returns
     * null with status NOT_FOUND, STALE or ERROR_LOADING, or left as the caller's LOADING when the
     * loader reports cancelled or failed.
     */
    private Playlist loadPlaylist(String Filename, long maxAge) {
        Playlist playlist = null;

        // Kept in the field so CANCEL and onDestroy can flag this read while it runs.
        Playlist.PlaylistLoader file = playlistFile = new Playlist.PlaylistLoader();

        if (file != null) {
            try {
                // The time is taken before reading, so the time spent reading does not count
                // toward the age.
                long now = System.currentTimeMillis();
                file.read(this, Filename);
                if (!file.isCancelled() && !file.hasFailed()) {
                    long age = now - playlistFile.timestamp;

                    // maxAge of zero or less turns the check off; a timestamp in the future gives
                    // a negative age and counts as stale. Example: maxAge 86400000 and a file
                    // written 25 hours ago gives age 90000000, which is over the limit, so STALE.
                    if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {

                        playlist = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }

                }

            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * This static method returns the PlaylistStatus, regardless of what this service is doing.
     *
     * @param wrapper The Context
     * @return The PlaylistStatus
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        // Stays UNKNOWN when no status has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        String statusName = "";
        // Same preferences file that setStatus writes.
        SharedPreferences prefs = wrapper.getSharedPreferences("com.weltavik.sdfasfawetqads.Audio282768.PlaylistManager", ContextWrapper.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
                // constant; setStatus stores only status.name(), so stored values match.
                status = PlaylistStatus.valueOf(statusName);
            }
        }

        return status;
    }

    /**
     * Stash the Playlist in a static variable for later recall.
     *
     * @param playlist The playlist to stash.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty file name; any other input, or a write that
     * throws, ends in ERROR_SAVING and an error broadcast carrying the file name, which may be
     * null.
     */
    private void savePlaylist(Playlist playlist, String Filename) {
        boolean saved = false;
        if (playlist != null && Filename != null && !"".equals(Filename)) {

            setStatus(PlaylistStatus.SAVING);

            // Stored in playlistFile so onDestroy can see a save is underway.
            Playlist.PlaylistLoader file = playlistFile = new Playlist.PlaylistLoader(playlist);

            if (file == null) {
                return;
            }


            try {
                file.write(this, Filename);
                // Reached only if write returns without throwing.
                saved = true;
                setStatus(PlaylistStatus.SAVED);


                Intent intent = new Intent();
                intent.setAction("com.weltavik.sdfasfawetqads.Audio282768.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // Receivers learn which file was written from this extra.
                intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", Filename);

                sendBroadcast(intent);

            } catch (IOException ioe) {
                ioe.printStackTrace();

            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(Filename, null);
        }
    }

    /**
     * commit writes synchronously, so a readStatus call from another context sees the new value as
     * soon as this returns; it blocks the worker thread, not the main one.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = this.getSharedPreferences("com.weltavik.sdfasfawetqads.Audio282768.PlaylistManager", ContextWrapper.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.weltavik.sdfasfawetqads.Audio282768.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status, so callers set the error status before calling this.
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);

    }

    /**
     * This static method indicates, from the stored status, if this service is currently expanding.
     *
     * @param wrapper The Context where this service resides, typically the Activity.
     * @return true if EXPANDING, otherwise false.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        // Reads the stored value, so it reflects the last written status even after the service
        // has stopped.
        boolean expanding = (readStatus(wrapper) == PlaylistStatus.EXPANDING);

        return expanding;
    }

    /**
     * This static method indicates, from the stored status, if this service is currently loading or expanding.
     *
     * @param wrapper The Context where this service resides, typically the Activity.
     * @return true if LOADING or EXPANDING, otherwise false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {

        PlaylistStatus status = readStatus(wrapper);

        boolean lor = (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);

        return lor;

    }

    /**
     * This static method indicates, from the stored status, if this service is currently saving or expanding.
     *
     * @param wrapper The Context where this service resides, typically the Activity.
     * @return true if SAVING or EXPANDING, otherwise false.
     */
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {

        PlaylistStatus status = readStatus(wrapper);

        boolean sor = (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);

        return sor;

    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // The loader is left alone while SAVING so a write in progress can finish; the expander is
        // cancelled whatever the status.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
            playlistFile.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();
            Playlist playlist = null;
            if ("com.weltavik.sdfasfawetqads.Audio282768.PlaylistManager.action.LOAD".equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                final String Filename = intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME");

                // Default maximum age is 86400000 ms, that is 24 hours.
                long maxAge = intent.getLongExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if (Filename != null && !"".equals(Filename)) {

                    playlist = loadPlaylist(Filename, maxAge);

                    // Cancellation is checked before the result, so a playlist read just before
                    // CANCEL is dropped and not stored.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // CANCELED 
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(Filename, null);

                    } else if (playlist != null) {

                        if (playlist != null) {
                            Intent intent2 = new Intent();
                            intent2.setAction("com.weltavik.sdfasfawetqads.Audio282768.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting so receivers can fetch it through
                            // getCurrentPlaylist; status stays FRESH as set by loadPlaylist.
                            currentPlaylist = playlist;
                            intent2.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", Filename);
                            sendBroadcast(intent2);
                        }

                    } else {
                        Intent intent2 = new Intent();
                        intent2.setAction("com.weltavik.sdfasfawetqads.Audio282768.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // Tells receivers why nothing was loaded, for example STALE or NOT_FOUND.
                        intent2.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS", status.name());
                        intent2.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", Filename);
                        sendBroadcast(intent2);

                    }

                } else { //Filename NoGood
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(Filename, null);

                }

            } else if ("com.weltavik.sdfasfawetqads.Audio282768.PlaylistManager.action.EXPAND".equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Attempts to expand already loaded playlist
                playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // Callers must supply all four ids; 0 is used when an extra is missing.
                    final int filesResId = intent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String Filename = intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME");

                    boolean willSave = false;
                    // A null name is not equal to "", so willSave can be true with no file name;
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    if (!("".equals(Filename))) {
                        willSave = intent.getBooleanExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                false);
                    }

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;

                    } else if (playlist != null) {

                        Resources res = getResources();
                        if (res != null) {
                            // Keeps the loaded playlist's id, name, description, artwork, author
                            // and url; the tracks come from the four resource arrays, and the
                            // built result replaces the playlist.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                expander.description = playlist.description;
                                expander.artwork = playlist.artwork;
                                expander.author = playlist.author;
                                expander.url = playlist.url;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }

                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }

                    // Checked after expand because CANCEL or onDestroy may have cancelled the
                    // expander while it ran.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (playlist != null) {

                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            Intent intent2 = new Intent();
                            intent2.setAction("com.weltavik.sdfasfawetqads.Audio282768.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so receivers find the expanded playlist.
                            currentPlaylist = playlist;
                            intent2.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(intent2);
                        }

                        // Runs after the EXPANDED broadcast; status then moves through SAVING to
                        // SAVED or ERROR_SAVING.
                        if (willSave) {
                            savePlaylist(playlist, Filename); // may set status to SAVED or ERROR_SAVING
                        }

                    } else { //Playlist did not Expand
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);

                    }

                } else { // currentPlaylist was null
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                }

            } else if ("com.weltavik.sdfasfawetqads.Audio282768.PlaylistManager.action.SAVE".equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                String Filename = intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME");
                // With no stashed playlist, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, Filename);

            } else if ("com.weltavik.sdfasfawetqads.Audio282768.PlaylistManager.action.CANCEL".equals(action)) {
                // CANCEL is handled in onStartCommand
            }
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This method handles CANCEL only, everything else goes to onHandleIntent

        if (intent != null) {
            final String action = intent.getAction();

            // onStartCommand runs on the main thread before the intent is queued, so CANCEL can
            // reach a request the worker thread is already processing.
            if ("com.weltavik.sdfasfawetqads.Audio282768.PlaylistManager.action.CANCEL".equals(action)) {

                // Looks like user wants to cancel the LOAD or EXPAND

                cancelled = true;

                if (playlistFile != null) {
                    playlistFile.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service leads to onDestroy, which flags the loader and expander
                // again where they are still running or pending.
                this.stopSelf();

            }
        }

        // The CANCEL intent is still queued by the superclass; onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);

    }

}
