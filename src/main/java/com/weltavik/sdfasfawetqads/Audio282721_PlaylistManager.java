/*
 * Runs playlist work on a background worker: it loads a playlist from a file, expands the current
 * playlist with tracks taken from string-array resources, and saves a playlist to a file. Each
 * request arrives as an intent action, and onHandleIntent handles these one at a time. A CANCEL
 * action is caught earlier, in onStartCommand, so it can reach the loader or expander that is
 * running. The result is kept in a static current playlist shared with other classes and announced
 * by broadcast. Each step's status is also copied into shared preferences, so the static helpers
 * can query it from any context.
 */
package com.weltavik.sdfasfawetqads;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio282721_PlaylistManager extends IntentService {
    /**
     * Static, so the loaded or expanded playlist outlives this service instance and can be read or
     * replaced by other classes through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static volatile Playlist currentPlaylist;

    /**
     * The volatile fields below are written on the worker thread in onHandleIntent and read or
     * changed on the main thread by onStartCommand and onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio282721_PlaylistManager() {
        super("Audio282721_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish, because the loader is marked cancelled only when the
        // status is not SAVING. A running or pending expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // CANCEL is checked here, on the main thread, because onHandleIntent processes intents
            // one after another and would not see it until the current work ended. The intent
            // still goes to super, but no branch in onHandleIntent matches it.
            if ("com.weltavik.sdfasfawetqads.Audio282721.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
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
            if ("com.weltavik.sdfasfawetqads.Audio282721.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME");
                // Defaults to 86400000 ms, which is one day. A value of zero or less turns off the
                // staleness check in loadPlaylist.
                long maxAgeMillisecs = intent.getLongExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is tested before the result, so a cancelled request reports
                    // CANCELLED_LOADING through an ERROR broadcast even if a playlist came back.
                    // loadPlaylist sets no status on cancellation, so it is set here.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent notificationIntent = null;
                        if (playlist != null) {
                            notificationIntent = new Intent();
                            notificationIntent.setAction("com.weltavik.sdfasfawetqads.Audio282721.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced only after a load that succeeded and
                            // was not cancelled.
                            currentPlaylist = playlist;
                            notificationIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", filename);
                        }

                        if (notificationIntent != null) {
                            sendBroadcast(notificationIntent);
                        }
                    } else {
                        // A null playlist without cancellation carries the status loadPlaylist
                        // set, such as NOT_FOUND, STALE or ERROR_LOADING, so receivers can tell a
                        // stale file from a missing one.
                        Intent notificationIntent = new Intent();
                        notificationIntent.setAction("com.weltavik.sdfasfawetqads.Audio282721.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notificationIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS", status.name());
                        notificationIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(notificationIntent);
                    }
                } else {
                    // A null or empty filename fails at once, before any loader is created.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.weltavik.sdfasfawetqads.Audio282721.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy of the static field, so the whole expansion works on one playlist
                // even if setCurrentPlaylist is called meanwhile.
                Playlist currentPlaylist = Audio282721_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    String playlistId = currentPlaylist.id;
                    // All four array ids are expected. A missing extra yields 0, which is passed
                    // straight to getStringArray.
                    int fileArrayResId = intent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesArrayResId = intent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsArrayResId = intent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesArrayResId = intent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String expandedPlaylistFilename = intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME");
                    // Only an empty string turns off saving here. A null filename passes this
                    // check, and savePlaylist then reports ERROR_SAVING.
                    boolean saveExpandedPlaylist = !"".equals(expandedPlaylistFilename) && intent.getBooleanExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist playlist = null;
                    // A CANCEL received before this point stops the expansion before any expander
                    // is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (expander != null) {
                                final String[] fileArray = res.getStringArray(fileArrayResId);
                                final String[] titlesArray = res.getStringArray(titlesArrayResId);
                                final String[] descriptionsArray = res.getStringArray(descriptionsArrayResId);
                                final String[] trackTypesArray = res.getStringArray(trackTypesArrayResId);

                                // The expander carries over the current playlist's metadata, so
                                // the built playlist keeps it alongside the added tracks.
                                expander.description = currentPlaylist.description;
                                expander.artwork = currentPlaylist.artwork;
                                expander.author = currentPlaylist.author;
                                expander.url = currentPlaylist.url;

                                playlist = expander.addTracks(fileArray, titlesArray, descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }

                    // Cancellation during addTracks or build takes precedence over any playlist
                    // that was returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        Intent notificationIntent = null;
                        if (playlist != null) {
                            notificationIntent = new Intent();
                            notificationIntent.setAction("com.weltavik.sdfasfawetqads.Audio282721.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the static one before the broadcast
                            // is sent, so receivers that call getCurrentPlaylist see it.
                            Audio282721_PlaylistManager.currentPlaylist = playlist;
                            notificationIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        }
                        if (notificationIntent != null) {
                            sendBroadcast(notificationIntent);
                        }

                        // Saving runs after the PLAYLIST_EXPANDED broadcast on the same worker
                        // thread and sends its own PLAYLIST_SAVED or ERROR broadcast.
                        if (saveExpandedPlaylist) {
                            savePlaylist(playlist, expandedPlaylistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There is no current playlist to expand, so the error carries neither a
                    // filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if ("com.weltavik.sdfasfawetqads.Audio282721.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist checks the playlist and the filename, so a missing current playlist
                // or filename ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME"));
            }
        }
    }

    /**
     * Attempts to load a playlist in the background.
     *
     * @param filename        Name of the file holding the playlist.
     * @param maxAgeMillisecs Maximum age in milliseconds that the loaded version of the playlist can be in order to avoid
     *                        being considered stale.
     * @return An instance of the playlist as read from the file specified by the incoming filename, or null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist loadedPlaylist = null;

        // The new loader is stored in the field before loading, so onStartCommand and onDestroy
        // can mark it cancelled while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age compares the file's timestamp with
                // the moment the request started.
                final long now = System.currentTimeMillis();

                loader.load(this, filename);
                // A cancelled load sets no status here; onHandleIntent sets CANCELLED_LOADING
                // after it checks the loader.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // loading was cancelled or failed
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Example with the default limit of 86400000: a timestamp two days old gives
                    // an age of 172800000, which is above the limit, so the playlist is STALE. A
                    // timestamp later than now gives a negative age and is also stale. With a
                    // limit of 0 nothing is stale.
                    boolean isStale = maxAgeMillisecs > 0
                            ? (now - loader.timestamp > maxAgeMillisecs || now - loader.timestamp < 0)
                            : false;
                    if (isStale) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only a fresh result builds a playlist. A stale one returns null with
                        // status STALE.
                        loadedPlaylist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException ex) {
                // Caught before IOException, because FileNotFoundException is a subclass of it, so
                // a missing file gets its own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    /**
     * Saves a playlist to persistent storage in the background.
     *
     * @param playlist A Playlist instance to be saved to persistent storage.
     * @param filename Filename of the file to save the playlist to.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Every failure path, including a null playlist or a null or empty filename, ends in the
        // single ERROR_SAVING broadcast below.
        boolean error = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // This saving loader replaces the loader field while the status is SAVING, so
            // onDestroy leaves it running instead of marking it cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    // The status becomes SAVED and PLAYLIST_SAVED is sent only when save returns
                    // without an IOException.
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    final Intent notificationIntent = new Intent();
                    notificationIntent.setAction("com.weltavik.sdfasfawetqads.Audio282721.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notificationIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(notificationIntent);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    error = true;
                }
            } else {
                error = true;
            }
        } else {
            error = true;
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The status is kept in two places: the field, which broadcastError reads, and shared
     * preferences, which the static queries read. commit writes synchronously, so a query made
     * right after sees the new value. Call this before broadcastError, which reports the field.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sharedPreferencesPlaylistManager = getSharedPreferences("com.weltavik.sdfasfawetqads.Audio282721.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferencesPlaylistManager != null) {
            final SharedPreferences.Editor editor = sharedPreferencesPlaylistManager.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN until a status has been stored. The stored name is turned back into the enum
     * with valueOf.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus localStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferencesPlaylistManager = ctx.getSharedPreferences("com.weltavik.sdfasfawetqads.Audio282721.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferencesPlaylistManager != null && sharedPreferencesPlaylistManager.contains("STATUS")) {
            localStatus = PlaylistStatus.valueOf(sharedPreferencesPlaylistManager.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return localStatus;
    }

    static boolean isLoading(ContextWrapper ctx) {
        final PlaylistStatus localStatus = getStatus(ctx);
        // EXPANDING counts as loading, as well as LOADING itself.
        return localStatus == PlaylistStatus.LOADING || localStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper ctx) {
        final PlaylistStatus localStatus = getStatus(ctx);
        // EXPANDING counts as saving, as does SAVING; SAVED does not.
        return localStatus == PlaylistStatus.SAVING || localStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        final PlaylistStatus localStatus = getStatus(ctx);
        return localStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Reports the current status field, so setStatus must come first. The filename and playlist id
     * are added only when they are not null, so a receiver must treat both as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent notificationIntent = new Intent();
        notificationIntent.setAction("com.weltavik.sdfasfawetqads.Audio282721.PlaylistManager.broadcast.ERROR");
        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notificationIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            notificationIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            notificationIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        sendBroadcast(notificationIntent);
    }
}
