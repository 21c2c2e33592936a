/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, chosen
 * by the intent action, and reports outcomes as broadcasts carrying the file name, playlist id or
 * status name as extras. Progress goes through setStatus into both an instance field and shared
 * preferences, so the static isLoading, isExpanding and isBusy checks can read it from any
 * context. The last loaded or expanded playlist is kept in a static field that EXPAND and SAVE
 * work on, set by a successful LOAD or EXPAND or through setCurrentPlaylist. A CANCEL intent is
 * acted on when it is delivered: it flags the service, cancels the running loader or expander and
 * stops the service.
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
 * <p/>
 */
public class Audio282752_PlaylistManager extends IntentService {
    //Intent actions
    public static final String ACTION_LOAD="com.weltavik.sdfasfawetqads.Audio282752.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND="com.weltavik.sdfasfawetqads.Audio282752.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE="com.weltavik.sdfasfawetqads.Audio282752.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL="com.weltavik.sdfasfawetqads.Audio282752.PlaylistManager.action.CANCEL";

    //Intent extras
    public static final String EXTRA_FILENAME="com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME";
    /**
     * Read with getLongExtra as milliseconds; when absent, LOAD falls back to 86400000, which is
     * one day.
     */
    public static final String EXTRA_MAX_AGE="com.weltavik.sdfasfawetqads.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS="com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID="com.weltavik.sdfasfawetqads.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * The four resource id extras name string-array resources that EXPAND reads through
     * getResources and passes to the expander in files, titles, descriptions, track types order.
     */
    public static final String EXTRA_FILES_RES_ID="com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID="com.weltavik.sdfasfawetqads.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID="com.weltavik.sdfasfawetqads.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID="com.weltavik.sdfasfawetqads.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Only read when EXTRA_FILENAME is not the empty string, and the save then goes to that file
     * name.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING="com.weltavik.sdfasfawetqads.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    //Intent broadcasts
    public static final String BROADCAST_PLAYLIST_LOADED="com.weltavik.sdfasfawetqads.Audio282752.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED="com.weltavik.sdfasfawetqads.Audio282752.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED="com.weltavik.sdfasfawetqads.Audio282752.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED="com.weltavik.sdfasfawetqads.Audio282752.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR="com.weltavik.sdfasfawetqads.Audio282752.PlaylistManager.broadcast.ERROR";

    /**
     * Preferences file and key that hold the last status name, so the state outlives this service
     * instance and the static checks can read it.
     */
    private static final String PREFERENCES = "com.weltavik.sdfasfawetqads.Audio282752.PlaylistManager";
    private static final String PREFERENCES_STATUS = "STATUS";

    /**
     * Set only by a CANCEL in onStartCommand on the main thread and read on the worker thread,
     * hence volatile; nothing clears it, so it holds for every later intent this instance handles.
     */
    private volatile boolean cancelled;
    /**
     * Mirror of the last value written by setStatus; broadcastError and the NOT_LOADED broadcast
     * read it, so setStatus has to run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on each load or save so onStartCommand and onDestroy can reach whichever operation
     * is running.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static, so it is shared by every instance and stays set after the service stops, for as long
     * as the process lives.
     */
    private static volatile Playlist currentPlaylist;

    public Audio282752_PlaylistManager() {
        super("Audio282752_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null when the loader is cancelled or failed, the file is stale, or reading fails.
     * maxAge <= 0 turns the age check off.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        long now;
        long lastModifiedDiff;
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before load runs, so the age is measured from when the request started
                // rather than from when loading finished.
                now = System.currentTimeMillis();
                playlistLoader.load(this, fileName);

                // A failed load sets ERROR_LOADING, but a cancelled one leaves status at LOADING
                // for onHandleIntent to replace with CANCELLED_LOADING.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    playlist = null;
                    if (!playlistLoader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Example: now 10000 and timestamp 4000 give 6000; with maxAge 5000 that is
                    // STALE, and so is any negative difference, meaning a timestamp later than
                    // now.
                    lastModifiedDiff = now - playlistLoader.timestamp;
                    if (maxAge > 0 && (lastModifiedDiff < 0 || lastModifiedDiff > maxAge)) {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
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

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREFERENCES_STATUS)) {
            // valueOf throws IllegalArgumentException for a stored string that is not a
            // PlaylistStatus name; setStatus only ever writes name() values.
            status = PlaylistStatus.valueOf(preferences.getString(PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a new loader and broadcasts SAVED with the file name; a null
     * playlist, a null or empty name, or an IOException instead ends in ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);

            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                sendBroadcast(broadcastIntent);               
                return;
            } catch (IOException e) {
                e.printStackTrace();            
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences preferences = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREFERENCES_STATUS, status.name());
                // commit writes synchronously, so a getStatus call from another context right
                // after sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status field, so callers set the failure status first; a null file name
     * or playlist id is left out of the extras.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(broadcastIntent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);            
    }
    
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);            
    }

    /**
     * isLoading counts LOADING and EXPANDING and isBusy counts SAVING and EXPANDING, so only an
     * expand makes both true.
     */
    static boolean isBusy(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);            
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A running save is left alone so the file write can complete; a load is only marked
        // cancelled through cancelMode, while an expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);            
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000);

            Playlist playlist = null;
            // A null or empty file name skips loading and is reported as ERROR_LOADING through the
            // error broadcast.
            if (filename != null && !"".equals(filename)) {
                playlist = loadPlaylist(filename, maxAge);
                // Treated as cancelled when the cancel flag is set, the loader is cancelled,
                // or an expander left from an earlier EXPAND was cancelled.
                if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled())
                        && (playlistExpander == null || !playlistExpander.isCancelled())) {
                    if (playlist != null) {
                        Intent broadcastIntent = null;

                        if (playlist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is sent so receivers that call
                            // getCurrentPlaylist get the new playlist; the EXPAND branch keeps the
                            // same order.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // This is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist. It is
                        // ERROR_LOADING when the loader failed.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Replaces whatever status loadPlaylist left, even FRESH when the file was
                    // read before the cancel was seen.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);            
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            
            Playlist currentPlaylist = getCurrentPlaylist();
            Playlist expandedPlaylist = null;
            if (currentPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);            
                broadcastError(null, null);
            } else {
                // Captured up front so the error broadcasts below still carry the id of the
                // playlist being expanded.
                String playlistId = currentPlaylist.id;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Comparing against the literal is null-safe: a missing file name still lets the
                // flag be read, and savePlaylist then ends in ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename)) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

                // A cancel that arrived before the expander was created ends here without reading
                // any resources.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else if (currentPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Metadata the expander constructor does not take is copied from the
                            // current playlist so the built playlist keeps it.
                            playlistExpander.updatedAt = currentPlaylist.updatedAt;
                            playlistExpander.url = currentPlaylist.url;
                            playlistExpander.description = currentPlaylist.description;
                            playlistExpander.category = currentPlaylist.category;

                            expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation is checked before the null result, so a cancelled expand reports
                // CANCELLED_EXPANDING whatever build returned.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);            
                    broadcastError(null, playlistId);
                } else {
                    setStatus(PlaylistStatus.EXPANDED);
                    Intent broadcastIntent = null;

                    if (expandedPlaylist != null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(expandedPlaylist);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        sendBroadcast(broadcastIntent);
                    }   

                    // Runs after the EXPANDED broadcast; savePlaylist then moves status on to
                    // SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Uses the static current playlist, so a save with no prior load or expand ends in
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {   
            // Cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when the intent arrives rather than in queue order, so it can
        // stop work still running in onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (playlistLoader != null) {
                playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            stopSelf();
        }
        // The CANCEL intent is still passed to super, which queues it for onHandleIntent, where it
        // has no effect.
        return super.onStartCommand(intent, flags, startId);
    }
}
