/*
 * Runs playlist load, expand and save requests one at a time on a background worker, with each
 * request's intent action choosing the branch in onHandleIntent. Load, expand and save each record
 * a PlaylistStatus both in a field and in private shared preferences, so the static query helpers
 * can report progress to other components even when no service instance exists. Success broadcasts
 * carry the file name or playlist id, while failures and cancellations share one error broadcast
 * that carries the status name. The loaded or expanded playlist is kept in a static field that
 * callers read through getCurrentPlaylist, and a cancel intent, handled on the main thread before
 * it is queued, flags the running loader or expander.
 */
package com.weltavik.sdfasfawetqads;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.weltavik.sdfasfawetqads.Playlist.PlaylistExpander;
import com.weltavik.sdfasfawetqads.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio282793_PlaylistManager extends IntentService
{

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // While status is SAVING the loader is left alone, so a file write in progress is not
        // cancelled when the service is destroyed; in any other status a loader that is reading or
        // writing is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting()))
        {
            loader.cancelMode = PlaylistLoader.CancelMode.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // takes effect while onHandleIntent is still busy with an earlier request; the worker
            // thread checks cancelRequested after loading and before expanding.
            if (ACTION_CANCEL.equals(action))
            {
                cancelRequested = true;

                if (loader != null)
                {
                    loader.cancelMode = PlaylistLoader.CancelMode.CANCELLED;
                }

                if (expander != null)
                {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // The cancel intent is still passed to super and so is queued as well, where
        // onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    public Audio282793_PlaylistManager()
    {
        // The name given to IntentService is used for its worker thread.
        super("Audio282793_PlaylistManager");
    }

    /**
     * Reads the persisted status rather than the field, so it works from any component and after
     * the service is gone; with no stored value the result is UNKNOWN. valueOf throws
     * IllegalArgumentException if the stored text names no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS))
        {
            final String s = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(s);
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Like the two checks below, this reflects the last status any instance wrote; for example, a
     * load that ended STALE makes it return false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * commit writes synchronously, so once setStatus returns the new value is visible to
     * readStatus elsewhere. The field copy is what broadcastError and the not-loaded broadcast put
     * in EXTRA_STATUS, so status must be set before broadcasting.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY_IN_MILLISECS);

                Playlist playlist = null;
                // A null or empty filename is rejected before any loader is created and reported
                // as ERROR_LOADING.
                if (filename != null && !"".equals(filename))
                {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Cancellation is checked before the result, so a cancelled request reports
                // CANCELLED_LOADING even if a playlist was read.
                if (cancelRequested ||
                    (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null)
                {
                    if (playlist != null)
                    {
                        final Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast so receivers can fetch
                        // it through getCurrentPlaylist; status stays FRESH as loadPlaylist left
                        // it.
                        currentPlaylist = playlist;
                        i.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(i);
                    }
                }
                else
                {
                    final Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries whatever status loadPlaylist left, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, so receivers can tell why nothing was loaded.
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(i);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                boolean saveAfterExpanding = false;

                // Expansion works on the playlist kept by an earlier load or expand; with none it
                // ends in ERROR_EXPANDING and an error broadcast with no id.
                final Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null)
                {
                    final String playlistId = oldPlaylist.id;
                    // Resource ids missing from the intent default to 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename forces saving off; a null filename still reads the
                    // flag, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename))
                    {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    Playlist newPlaylist = null;
                    // A cancel that arrived before expansion starts ends the request here, before
                    // any resources are read.
                    if (cancelRequested)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    }
                    else if (oldPlaylist != null)
                    {
                        final Resources r = getResources();
                        if (r != null)
                        {
                            expander = new PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                            if (expander != null)
                            {
                                final String[] files = r.getStringArray(filesResId);
                                final String[] titles = r.getStringArray(titlesResId);
                                final String[] descriptions = r.getStringArray(descriptionsResId);
                                final String[] trackTypes = r.getStringArray(trackTypesResId);

                                // Metadata is copied from the old playlist so the rebuilt one
                                // keeps its description, category and artwork while tracks are
                                // added.
                                expander.description = oldPlaylist.description;
                                expander.category = oldPlaylist.category;
                                expander.artwork = oldPlaylist.artwork;

                                newPlaylist = expander.addTracks(
                                    files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked first, so a cancel during addTracks or build wins
                    // over a non-null result.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (newPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (newPlaylist != null)
                        {
                            final Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // As with loading, currentPlaylist is replaced before the broadcast,
                            // and the intent carries only the new playlist's id.
                            currentPlaylist = newPlaylist;
                            i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            sendBroadcast(i);
                        }

                        // Saving runs after the EXPANDED broadcast, so status then moves on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(newPlaylist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current; if there is none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist newPlaylist = null;
        loader = new PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // now is taken before the header is read, so time spent reading does not add to
                // the playlist's age.
                final long now = System.currentTimeMillis();
                loader.readHeader(this, filename);
                // A cancelled or failed header read leaves status unchanged here and returns null
                // without reading tracks.
                if (loader.isCancelled() || loader.hasFailed())
                {
                    // cancelled or aborted
                }
                else
                {
                    final long age = (now - loader.timestamp);
                    // A maxAgeMillis of zero or less turns the age check off. With the one-day
                    // default, a header stamped 90,000,000 ms ago gives age 90,000,000 >
                    // 86,400,000, so the playlist is STALE and not read; a timestamp in the future
                    // gives a negative age and is stale too.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        newPlaylist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return newPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist or a null or empty filename skips the write and falls through to the
        // error report at the end.
        if (playlist == null || filename == null || "".equals(filename))
        {
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            // The loader field now holds a writer for this playlist, which is the object onDestroy
            // inspects with isWriting.
            loader = new PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            try
            {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);

                final Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_SAVED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(i);

                // Only a successful write returns here; an IOException falls through to
                // ERROR_SAVING and the error broadcast.
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Receivers tell failures apart by EXTRA_STATUS, taken from the status field, so callers set
     * status first; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        final Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(i);
    }


    static final String PREFS_NAME = "com.weltavik.sdfasfawetqads.Audio282793.PlaylistManager";
    static final String PREF_STATUS = "STATUS";

    static final String ACTION_LOAD = "com.weltavik.sdfasfawetqads.Audio282793.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.weltavik.sdfasfawetqads.Audio282793.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.weltavik.sdfasfawetqads.Audio282793.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.weltavik.sdfasfawetqads.Audio282793.PlaylistManager.action.CANCEL";

    static final String BROADCAST_PLAYLIST_LOADED = "com.weltavik.sdfasfawetqads.Audio282793.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.weltavik.sdfasfawetqads.Audio282793.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.weltavik.sdfasfawetqads.Audio282793.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.weltavik.sdfasfawetqads.Audio282793.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.weltavik.sdfasfawetqads.Audio282793.PlaylistManager.broadcast.ERROR";

    static final String EXTRA_FILENAME = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 24 × 60 × 60 × 1000 ms, the default maximum age for a playlist being loaded.
     */
    static final long DAY_IN_MILLISECS = 86400000L;

    /**
     * These fields are shared between the main thread, which runs onStartCommand and onDestroy,
     * and the worker thread running onHandleIntent, hence volatile.
     */
    private volatile boolean cancelRequested;
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so the playlist outlives each service instance and is shared with other classes
     * through the static accessors.
     */
    private static volatile Playlist currentPlaylist;
}
