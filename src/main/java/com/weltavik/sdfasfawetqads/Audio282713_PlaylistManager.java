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
 * An {@link IntentService} subclass for loading, expanding and saving playlists.
 */
public class Audio282713_PlaylistManager extends IntentService {
    /**
     * Volatile because onStartCommand sets these to cancelled on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Mirrored to SharedPreferences by setStatus. This in-memory copy supplies the STATUS extra of
     * every error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it is shared by every instance of the service in the process. It lives in memory
     * only and is not restored after the process dies.
     */
    static private volatile Playlist currentPlaylist;
    /**
     * Set only by a CANCEL in onStartCommand and never reset, so it holds for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;

    public Audio282713_PlaylistManager() {
        super("Audio282713_PlaylistManager");
    }

    /**
     * Returns the currently loaded or expanded playlist.
     * 
     * @return The current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return Audio282713_PlaylistManager.currentPlaylist;
    }
    
    /**
     * Helper method to load a Playlist from a file.
     * 
     * @param filename The name of the file to load.
     * @param maxAge The maximum age of the data, in milliseconds. If the
     * data is older than maxAge, the Playlist is not loaded. A "maxAge" less
     * than or equal to zero disables the age check.
     * 
     * @return The Playlist object that was loaded, or null.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist p = null;
        playlistFile = new Playlist.PlaylistLoader();
        
        if (null != playlistFile) {
            try {
                // The time is taken before the header is read, so the read time does not add to
                // the file's age. Example: a timestamp 1,000 ms before now gives fileAge 1,000,
                // which is fresh under the default maxAge of 86,400,000.
                long now = System.currentTimeMillis();
                playlistFile.readHeader(this, filename);
                // A cancelled header read leaves p null and keeps whatever status the caller set.
                // A failed one leaves p null and records ERROR_LOADING.
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long fileAge = now - playlistFile.timestamp;
                    // A negative age, meaning a timestamp later than now, counts as stale unless
                    // maxAge <= 0.
                    if (maxAge <= 0 || (fileAge >= 0 && fileAge <= maxAge)) {
                        p = playlistFile.readPlaylist(this);
                        // FRESH is set only after readPlaylist returns. If it throws, the catch
                        // below records ERROR_LOADING instead.
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e2) {
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return p;
    }
    
    /**
     * Returns the current status of PlaylistManager.
     * 
     * @param context Any ContextWrapper. Classes like Activity or Service subclass
     * ContextWrapper.
     * 
     * @return The current PlaylistStatus. If there has never been a status saved,
     * returns PlaylistStatus.UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
        
        // The preferences name and the "STATUS" key must match the ones setStatus writes.
        SharedPreferences prefs = context.getSharedPreferences("com.weltavik.sdfasfawetqads.Audio282713.PlaylistManager", Context.MODE_PRIVATE);
        if (null != prefs && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
            // constant.
            retVal = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        
        return retVal;
    }

    /**
     * Sets the currently loaded or expanded playlist.
     * 
     * @param p The current playlist.
     */
    static void setCurrentPlaylist(Playlist p) {
        Audio282713_PlaylistManager.currentPlaylist = p;
    }
    
    /**
     * Helper method to save a playlist to a file.
     * 
     * @param p The playlist to save.
     * @param filename The name of the file to write.
     */
    private void savePlaylist(Playlist p, String filename) {
        // A null or empty filename is reported the same way as a missing playlist. A null filename
        // is simply left out of the broadcast.
        if (null == p || null == filename || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            playlistFile = new Playlist.PlaylistLoader(p);
            if (null == playlistFile) {
                return;
            }
            
            try {
                playlistFile.write(this, filename);
                
                // SAVED is stored before the broadcast, so a receiver that calls readStatus sees
                // it.
                setStatus(PlaylistStatus.SAVED);
                Intent saved = new Intent();
                saved.setAction("com.weltavik.sdfasfawetqads.Audio282713.PlaylistManager.broadcast.PLAYLIST_SAVED");
                saved.addCategory(Intent.CATEGORY_DEFAULT);
                saved.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(saved);
            } catch (IOException e1) {
                e1.printStackTrace();

                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Stores the status in SharedPreferences
     * 
     * @param s The new status.
     */
    private void setStatus(PlaylistStatus s) {
        // The field is set first because broadcastError reads it. commit() writes synchronously,
        // which is acceptable on the worker thread and lets readStatus see the value at once.
        status = s;
        
        SharedPreferences prefs = getSharedPreferences("com.weltavik.sdfasfawetqads.Audio282713.PlaylistManager", Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("STATUS", s.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Broadcasts a message that an error occurred.
     * 
     * @param filename The name of the file. May be null if not applicable.
     * @param playlistId The id of the playlist. May be null if not applicable. 
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction("com.weltavik.sdfasfawetqads.Audio282713.PlaylistManager.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS", status.name());
        if (null != filename) {
            error.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", filename);
        }
        if (null != playlistId) {
            error.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(error);
    }
    
    /**
     * Returns whether the PlaylistManager service is currently in the
     * PlaylistStatus.EXPANDING state. Reads the value saved in SharedPreferences, so this can be called independently of the
     * currently running process.
     * 
     * @param context Any ContextWrapper. Classes like Activity or Service subclass
     * ContextWrapper.
     * 
     * @return True if the service is in the PlaylistStatus.EXPANDING state.
     * False otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {
        // This reads the persisted status, so a status left by a process that died stays until the
        // next setStatus.
        PlaylistStatus s = readStatus(context);
        return (PlaylistStatus.EXPANDING == s);
    }

    /**
     * Returns whether the PlaylistManager service is currently in the
     * PlaylistStatus.LOADING or PlaylistStatus.EXPANDING state. Reads the value saved in SharedPreferences, so this can be called independently of the
     * currently running process.
     * 
     * @param context Any ContextWrapper. Classes like Activity or Service subclass
     * ContextWrapper.
     * 
     * @return True if the service is in the PlaylistStatus.LOADING or
     * PlaylistStatus.EXPANDING state. False otherwise.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        // EXPANDING counts as loading here, and isSaving counts it as saving too.
        return (PlaylistStatus.LOADING == s || PlaylistStatus.EXPANDING == s);
    }

    /**
     * Returns whether the PlaylistManager service is currently in the
     * PlaylistStatus.SAVING or PlaylistStatus.EXPANDING state. Reads the value saved in SharedPreferences, so this can be called independently of the
     * currently running process.
     * 
     * @param context Any ContextWrapper. Classes like Activity or Service subclass
     * ContextWrapper.
     * 
     * @return True if the service is in the PlaylistStatus.SAVING or
     * PlaylistStatus.EXPANDING state. False otherwise.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return (PlaylistStatus.SAVING == s || PlaylistStatus.EXPANDING == s);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is not interrupted. A running loader is marked CANCELLED directly,
        // and a running expander is always cancelled.
        if (PlaylistStatus.SAVING != status) {
            if (null != playlistFile && (playlistFile.isStarted() || playlistFile.isRunning())) {
                Playlist.PlaylistLoader.CancelMode s = Playlist.PlaylistLoader.CancelMode.CANCELLED;
                playlistFile.cancelMode = s;
            }
        }
        
        if (null != playlistExpander && (playlistExpander.isStarted() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        
        super.onDestroy();
    }
    
    @Override
    /**
     * The primary driver for the Service. Processes the LOAD, EXPAND and
     * SAVE actions.
     */
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (null != intent) {
            final String action = intent.getAction();
            if ("com.weltavik.sdfasfawetqads.Audio282713.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME");
                // The default is 86,400,000 ms, which is 24 hours. A value <= 0 disables the age
                // check.
                final long maxAge = intent.getLongExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                
                /* Load playlist from file */
                if (null != filename && !"".equals(filename)) {
                    Playlist p = loadPlaylist(filename, maxAge);
                    
                    // Cancellation is checked first, so a playlist that loaded before the cancel
                    // arrived is discarded and not published.
                    if (cancelled || (null != playlistFile && playlistFile.isCancelled())
                            || (null != playlistExpander && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (null == p){
                        Intent failed = new Intent();
                        failed.setAction("com.weltavik.sdfasfawetqads.Audio282713.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        failed.addCategory(Intent.CATEGORY_DEFAULT);
                        failed.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS", status.name());
                        failed.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(failed);
                    } else if (null != p){
                        Intent done = new Intent();
                        done.setAction("com.weltavik.sdfasfawetqads.Audio282713.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        done.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is published before the broadcast, so receivers can read it
                        // through getCurrentPlaylist. On success the status stays FRESH.
                        setCurrentPlaylist(p);
                        done.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(done);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.weltavik.sdfasfawetqads.Audio282713.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist p = null;
                // EXPAND works on the current playlist. Without one it ends in ERROR_EXPANDING
                // with no playlist id.
                final Playlist currentList = getCurrentPlaylist();
                String id = null;
                int filesArrayId = 0;
                int titlesArrayId = 0;
                int descriptionsArrayId = 0;
                int trackTypesArrayId = 0;
                String filename = null;
                boolean save = false;

                if (null != currentList) {
                    id = currentList.id;
                    // All four ids must name string-array resources. getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, including the
                    // default 0.
                    filesArrayId = intent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesArrayId = intent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsArrayId = intent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesArrayId = intent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME");
                    // Saving is only considered when the filename is not empty. A null filename
                    // passes this check and then makes savePlaylist report ERROR_SAVING.
                    if (!"".equals(filename)) {
                        save = intent.getBooleanExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    // A cancel that arrives before expansion starts skips the work entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentList.id);
                        return;
                    } else if (null != currentList) {
                        Resources resources = getResources();
                        if (null != resources) {
                            playlistExpander = new Playlist.PlaylistExpander(currentList.id, currentList.name);
                            if (null != playlistExpander) {
                                String[] filesArray = resources.getStringArray(filesArrayId);
                                String[] titlesArray = resources.getStringArray(titlesArrayId);
                                String[] descriptionsArray = resources.getStringArray(descriptionsArrayId);
                                String[] trackTypesArray = resources.getStringArray(trackTypesArrayId);

                                // The metadata is copied so the expanded playlist keeps it. The id
                                // and name were already passed to the constructor.
                                playlistExpander.description = currentList.description;
                                playlistExpander.author = currentList.author;
                                playlistExpander.category = currentList.category;
                                playlistExpander.createdAt = currentList.createdAt;
                                p = playlistExpander.setTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }

                    // Cancellation takes precedence even when a playlist was built.
                    if (null != playlistExpander && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (null != p) {
                        setStatus(PlaylistStatus.EXPANDED);
                        Intent done = new Intent();
                        done.setAction("com.weltavik.sdfasfawetqads.Audio282713.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        done.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(p);
                        done.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.PLAYLIST_ID", p.id);
                        sendBroadcast(done);

                        // Saving happens after the EXPANDED broadcast, so the status then moves on
                        // to SAVING and then SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(p, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.weltavik.sdfasfawetqads.Audio282713.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist makes savePlaylist report ERROR_SAVING.
                Playlist p = getCurrentPlaylist();
                String filename = intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME");
                savePlaylist(p, filename);
            } else if ("com.weltavik.sdfasfawetqads.Audio282713.PlaylistManager.action.CANCEL".equals(action)) {
                /* Ignore the CANCEL action if it is processed from the Intent
                 * queue. */
            }
        }
    }
    
    @Override
    /* onStartCommand is overridden so that we can interrupt LOAD and EXPAND
     * operations with a CANCEL action.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        /* Process CANCEL events */
        if (null != intent && "com.weltavik.sdfasfawetqads.Audio282713.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // This runs on the main thread, so it takes effect while onHandleIntent is still busy
            // with an earlier intent, instead of waiting in the queue behind it.
            cancelled = true;
            
            if (null != playlistFile) {
                playlistFile.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
            }
            if (null != playlistExpander) {
                playlistExpander.cancel();
            }
            
            // Requests that the service stop; onDestroy then cancels any loader or expander that
            // is still running.
            stopSelf();
        }
        
        /* Let IntentService.onStartCommand() do the rest */
        return super.onStartCommand(intent, flags, startId);
    }
}
