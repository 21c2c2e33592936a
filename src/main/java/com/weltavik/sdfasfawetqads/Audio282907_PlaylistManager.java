/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast with CATEGORY_DEFAULT. Loading reads a file through
 * Playlist.PlaylistLoader and keeps it only if its timestamp is within a maximum age. Expanding
 * builds a new playlist from the current one plus string-array resources and can then save it.
 * Saving writes the current playlist to a file. A loaded or expanded playlist goes into a static
 * field that other package classes read, and every step records a PlaylistStatus in a field and in
 * SharedPreferences so readStatus and the is* helpers can poll it; a CANCEL intent is intercepted
 * in onStartCommand.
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

@SuppressWarnings("WeakerAccess")
public class Audio282907_PlaylistManager extends IntentService {
    /**
     * Actions that callers put on intents sent to this service; onHandleIntent dispatches on them.
     */
    public static final String INTENT_ACTION_LOAD_PLAYLIST = "com.weltavik.sdfasfawetqads.Audio282907.PlaylistManager.action.LOAD";
    public static final String INTENT_ACTION_SAVE_PLAYLIST = "com.weltavik.sdfasfawetqads.Audio282907.PlaylistManager.action.SAVE";
    public static final String INTENT_ACTION_EXPAND_PLAYLIST = "com.weltavik.sdfasfawetqads.Audio282907.PlaylistManager.action.EXPAND";

    public static final String INTENT_ACTION_CANCEL = "com.weltavik.sdfasfawetqads.Audio282907.PlaylistManager.action.CANCEL";

    /**
     * Actions of the broadcasts this service sends back; each carries CATEGORY_DEFAULT so
     * receivers must register for that category.
     */
    public static final String INTENT_BROADCAST_PLAYLIST_LOADED = "com.weltavik.sdfasfawetqads.Audio282907.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String INTENT_BROADCAST_PLAYLIST_NOT_LOADED = "com.weltavik.sdfasfawetqads.Audio282907.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String INTENT_BROADCAST_PLAYLIST_SAVED = "com.weltavik.sdfasfawetqads.Audio282907.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String INTENT_BROADCAST_PLAYLIST_EXPANDED = "com.weltavik.sdfasfawetqads.Audio282907.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String INTENT_BROADCAST_ERROR = "com.weltavik.sdfasfawetqads.Audio282907.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys shared by request intents and result broadcasts.
     */
    public static final String INTENT_EXTRA_FILENAME = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME";
    public static final String INTENT_EXTRA_MAX_AGE_MILLISECS = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String INTENT_EXTRA_FILES_RES_ID = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILES_RES_ID";
    public static final String INTENT_EXTRA_TITLES_RES_ID = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.TITLES_RES_ID";
    public static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String INTENT_EXTRA_TRACK_TYPES_RES_ID = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String INTENT_EXTRA_PLAYLIST_ID = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.PLAYLIST_ID";
    public static final String INTENT_EXTRA_STATUS = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, used when a load request has no max-age extra;
     * the product fits in an int before widening to long.
     */
    private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 1000 * 60 * 60 * 24;

    /**
     * Preferences file holding only the last status name under CATEGORY_PROPERTY_STATUS.
     */
    private static final String PREFS_NAME = "com.weltavik.sdfasfawetqads.Audio282907.PlaylistManager";

    public static final String CATEGORY_PROPERTY_STATUS = "STATUS";


    /**
     * Static so the playlist outlives this service instance and is visible to other classes;
     * volatile because the worker thread writes it while other threads read it.
     */
    private static volatile Playlist currentPlaylist;


    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile; each request replaces the previous helper.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a CANCEL intent and never cleared in the shown code, so later load and expand
     * requests handled by this instance see it and report cancellation; saves do not check it.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    /**
     * The name passed to super names the worker thread.
     */
    public Audio282907_PlaylistManager() {
        super(Audio282907_PlaylistManager.class.getSimpleName());
    }


    /**
     * Null until a load or expand succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the playlist only when the file loads and is fresh enough, otherwise null, with the
     * reason recorded by setStatus. now is taken before load, so time spent loading does not count
     * toward the age.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        store = new Playlist.PlaylistLoader();
        if (store != null) {
            try {
                long now = System.currentTimeMillis();

                // A cancelled or failed load changes no status here and returns null.
                store.load(this, filename);
                if (!store.isCancelled() && !store.isFailed()) {
                    long age = now - store.timestamp;
                    // maxAge of zero or less turns off the age check. Otherwise a timestamp in the
                    // future (negative age) counts as stale; with the one-day default, a file
                    // stamped 90,000,000 ms before now gives age > 86,400,000, so STALE and null.
                    if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
                        playlist = store.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else {
                    // Playlist cancelled or failed
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } else {
            // Failed to instantiate store
        }

        return playlist;
    }

    /**
     * Reads the persisted status, so callers can check progress without a service instance;
     * UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(CATEGORY_PROPERTY_STATUS)) {
                // The stored string is a PlaylistStatus name written by setStatus.
                status = PlaylistStatus.valueOf(prefs.getString(CATEGORY_PROPERTY_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * On success it broadcasts SAVED with the filename and returns early; null playlist, null or
     * empty filename, or an IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing store means onDestroy sees this saving loader, but onDestroy leaves it
            // alone while the status is SAVING.
            store = new Playlist.PlaylistLoader(playlist);
            if (store != null) {
                try {
                    store.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(INTENT_BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);

                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                // Failed to instantiate store
                return;
            }
        } else {
            // Invalid input
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field first, then persists it with commit so a readStatus call made right after
     * this returns sees the new value. The field is what broadcastError and onDestroy read.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(CATEGORY_PROPERTY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The error broadcast always carries the current status name, so receivers can tell which step
     * failed or was cancelled; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(INTENT_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(INTENT_EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(broadcastIntent);
    }

    static boolean isExpanding(ContextWrapper cw) {
        return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so either check reports an
     * expansion in progress.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }


    @Override
    public void onCreate() {
        super.onCreate();

    }

    /**
     * The loader is cancelled only when no save is in progress, so a save under way is not
     * interrupted; the expander is cancelled whatever the status.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if ((store != null) && (store.isRunning() || store.isPending())) {
                store.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
            }
        }

        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Called on the worker thread with one queued intent at a time, so loads, expands and saves
     * never overlap within one instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (INTENT_ACTION_LOAD_PLAYLIST.equals(action)) {
                // Playlist loading parameters
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                // With no max-age extra the one-day default applies.
                long maxAge = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);

                if ((filename != null) && !"".equals(filename)) {
                    // Load the playlist from the given file
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Checked after loadPlaylist returns: a cancel from onStartCommand (service
                    // flag, loader or expander) discards any loaded playlist and reports
                    // CANCELLED_LOADING instead of a result.
                    if (!(cancelled) && !(store != null && store.isCancelled()) && !(expander != null && expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(INTENT_BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                Playlist fullPlaylist = playlist;
                                // The static playlist is set before the broadcast so a receiver
                                // can read it through getCurrentPlaylist.
                                setCurrentPlaylist(fullPlaylist);
                                broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(INTENT_BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is the one loadPlaylist left, such as STALE,
                            // NOT_FOUND or ERROR_LOADING, or LOADING when the loader failed.
                            broadcastIntent.putExtra(INTENT_EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Cancellation requested
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // Invalid playlist filename
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (INTENT_ACTION_EXPAND_PLAYLIST.equals(action)) {

                // Playlist parameters
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the current static playlist, so a load or setCurrentPlaylist
                // must come first or the request fails with ERROR_EXPANDING.
                Playlist aps = getCurrentPlaylist();
                if (aps != null) {
                    String playlistId = aps.id;

                    // Expander parameters
                    int filesResId = intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                    // An empty filename turns off saving; a null filename still allows it, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfter = !"".equals(filename) &&
                            intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist fullPlaylist = null;
                    if (!(cancelled)) {
                        if (aps != null) {
                            // Add static tracks from the resources
                            Resources resources = getResources();
                            if (resources != null) {
                                // The expander starts from the source playlist's id and source;
                                // the metadata copied below and the resource tracks then go into
                                // the new playlist built by build().
                                expander = new Playlist.PlaylistExpander(aps.id, aps.source);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    Playlist.PlaylistExpander playlistExpander = expander;
                                    playlistExpander.createdAt = aps.createdAt;
                                    playlistExpander.activityClass = aps.activityClass;
                                    playlistExpander.version = aps.version;
                                    playlistExpander.name = aps.name;
                                    fullPlaylist = playlistExpander
                                            .setTracks(files, titles, descriptions, trackTypes)
                                            .build();
                                } else {
                                    // Expander setup failed
                                }
                            } else {
                                // No resources available
                            }
                        } else {
                            // No playlist available to expand
                        }
                    } else {
                        // Cancellation requested before expanding
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, aps.id);
                        return;
                    }

                    // Checked after build, so a cancel arriving during expansion reports
                    // CANCELLED_EXPANDING and leaves the current playlist unchanged.
                    if ((expander != null) && (expander.isCancelled())) {
                        // Cancellation requested
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (fullPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (fullPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(INTENT_BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast,
                            // so receivers reading it get the expanded version.
                            setCurrentPlaylist(fullPlaylist);
                            broadcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, fullPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }

                        // Saving runs after the EXPANDED broadcast, moving the status on to SAVING
                        // and then SAVED or ERROR_SAVING.
                        if (saveAfter) {
                            // Save expanded playlist to the filename provided
                            savePlaylist(fullPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No playlist available
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (INTENT_ACTION_SAVE_PLAYLIST.equals(action)) {
                // Save parameters
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever static playlist is current; if none exists, savePlaylist reports
                // ERROR_SAVING.
                String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);


                // Save to the filename provided
                savePlaylist(currentPlaylist, filename);
            } else if (INTENT_ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
     * worker is busy. It flags the service and any helpers, then stopSelf leads to onDestroy. The
     * intent still goes to super, so it also reaches onHandleIntent, which does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && (INTENT_ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (store != null) {
                // Unlike onDestroy, an explicit cancel marks the loader cancelled even during a
                // save.
                store.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
