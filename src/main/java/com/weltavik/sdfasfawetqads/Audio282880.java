/*
 * Runs one audio playlist screen: a list of tracks plus a control bar with play, pause, previous,
 * next, shuffle, repeat, elapsed and total time, and a seek bar. The playlist is either built
 * directly from resource arrays or loaded and expanded by the Audio282880_PlaylistManager service.
 * That service reports back through broadcasts handled by PlaylistManagerReceiver. The activity
 * binds to AudioService for playback and to AudioCacheService for downloads, and
 * AudioServiceReceiver mirrors playback broadcasts into the controls. onStart binds the services
 * and registers the receivers, and onStop unbinds and unregisters them, so most handlers only act
 * while the screen is started. Shuffle and repeat choices are shared with other code through a
 * named SharedPreferences file, and the ringtone actions pass a request code and row index through
 * the write-settings and storage-permission round trips.
 */
package com.weltavik.sdfasfawetqads;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for every control-bar button, and as the row-click and
 * row-context-menu listener the PlaylistAdapter built in refreshList calls back into.
 */
public class Audio282880 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * One static checker shared by all instances; isParentReachable asks it whether the parent
     * screen can be reached, passing the string "material".
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

    private static boolean firstRun = true;

    /**
     * Holds the vibrant swatch colour last passed to onToolbarSwatchReady, which paints it as the
     * control bar background; it is not read anywhere else.
     */
    private int toolbarColor;

    /* private fields */
    private boolean retainedInstance;

    /**
     * Holds the last text given to setTrackTitle, even when no title view was found. It is saved
     * and restored across recreation, and the Stopped and now-playing handlers compare it with the
     * no_track string to decide whether to blank the title.
     */
    private String statusText;

    /**
     * Set in onServiceConnected and cleared on disconnect and in onStop; playTrack binds only when
     * this is false.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart does not
     * issue a second bind while the first is still pending.
     */
    private boolean serviceBinding = false;

    /**
     * Takes the boolean result of bindService in onStart and is set again on connect; onStop
     * unbinds the cache connection only while it is true.
     */
    private boolean cacheBound;

    /**
     * True when the resource arrays describe a playlist that the manager service must expand; it
     * decides whether onCreate loads or builds the list, whether onRestart reloads, and whether
     * onStop saves the playlist file.
     */
    private boolean playlistExpandable;
    /**
     * Controls whether onCreateOptionsMenu keeps the refresh item; it is saved in instance state
     * so a recreated screen keeps the item.
     */
    private boolean needRefresh;
    /**
     * Records a refresh-progress request made before the menu existed; onCreateOptionsMenu replays
     * it once the refresh item has been found.
     */
    private boolean startProgress;

    /**
     * Holds the menu item found under R.id.refresh, or null when the menu has not been created or
     * the item was removed; showRefreshAction and hideRefreshAction expand and collapse its action
     * view.
     */
    private MenuItem repeatMenuItem;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Toggled on each blink tick, so the elapsed-time label alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;

    /* misc. private fields */
    private final Handler handler = new Handler();

    /**
     * One Toast is reused so that a new shuffle or repeat message replaces the text of the one on
     * screen rather than queueing behind it.
     */
    private Toast toast = null;

    /**
     * -1 marks the colour as not yet resolved; onCreate fills it from AppUtils, and the share
     * fallback passes it to AppUtils.getLabel.
     */
    int accentColor = -1;
    /**
     * The starting value is replaced by applyColors, which onCreate calls with -1 and
     * onToolbarSwatchReady calls with the selected colour.
     */
    private int primaryColor = -1 ^ (1 << 29);
    /**
     * Tint for inactive indicators such as shuffle off and repeat off; applyColors sets it to
     * primaryColor and then, when the toolbar theme is found, to that theme's inactive colour.
     */
    private int secondaryColor = -1 ^ (1 << 29);

    /**
     * The list this screen shows. It is replaced by the service's own list object on connect when
     * the two are the same list, and by the manager's current playlist when a load or expand
     * broadcast arrives.
     */
    private Playlist playlist;

    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy, so most handlers
     * guard every use with a null check.
     */
    private AudioService audioService;
    /**
     * Set on cache connect and used for downloads, deletions and cached-file checks; when it is
     * null, the context menu actions fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;

    /**
     * Assigned from cacheService on connect and cleared on disconnect.
     */
    private CacheSession cacheConnection;

    /**
     * Looked up again in syncSeekBar and in the Stopped branch, because onStop sets it to null.
     */
    private SeekBar seekBar;

    /**
     * Cleared in playTrack and onStop so that the next syncSeekBar, which sets the title only
     * while this is null, writes the new track name.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Built when the instance is created, so it exists before any receiver or connection callback
     * can ask it to start or stop blinking.
     */
    private BlinkTimer blinkTimer = createBlinkTimer();
    /**
     * Built when the instance is created; syncSeekBar and the runnable itself post it on the seek
     * bar to tick once a second during playback.
     */
    private Runnable progressUpdater = createProgressUpdater();

    /**
     * A non-null value means the receiver is registered; onStart registers it only while this is
     * null, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Registered in onStart for the SetRingtoneService result actions, and unregistered and
     * cleared in onStop under the same rule as the other receivers.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Registered in onStart for the manager's loaded, not-loaded, saved, expanded and error
     * broadcasts, and cleared in onStop.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Started each time the cache service connects; onStop cancels it and sets the field to null.
     */
    private CacheStateTask cacheTask;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // view for track information dialog
    private View infoDialogView;

    /**
     * These four flags gate both which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on the ringtone, notification, alarm and share groups.
     */
    private boolean contextRingtone = true;
    private boolean contextNotification = true;
    private boolean contextAlarm = true;
    private boolean contextShare = true;

    /**
     * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar or removed
     * from the menu.
     */
    private boolean shareOption = true;

    // track info dialog fields
    int scrollY;
    /**
     * trackTitle through trackDescription hold the text shown in the track information dialog;
     * setTrackInfo fills them, onPrepareDialog reads them, and instance state carries them across
     * recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The row whose information is being fetched; it is parcelled in onSaveInstanceState so a
     * recreated screen can tell a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * The running fetch task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * Restored from and saved under the "LastBad7Html" key; hasNewHtml treats a URL equal to this
     * value as already seen and skips the metadata fetch.
     */
    volatile String lastErrorHtml;
    /**
     * True from the moment setTrackInfo opens dialog 2 until the user confirms or cancels it;
     * onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;

    /**
     * Read from the default display in onCreate; it stays -1 when no display is returned.
     */
    private int rotation = -1;
    /**
     * When true, refreshList and the service connection start track 0; onCreate sets it to false.
     */
    private boolean needsExpand;

    // set ringtone fields
    private int pendingRequestCode = -1;
    /**
     * pendingRequestCode and pendingItemIndex carry the chosen action (1, 2 or 3) and row index
     * across the permission dialogs and system screens; -1 in either means nothing is pending.
     */
    private int pendingItemIndex = -1;

    /* classes */
    private BlinkTimer createBlinkTimer()
    {
        // Shows the label when blinkVisible is true and hides it when false, then flips the flag,
        // so successive runs alternate the two states.
        Runnable blinkRunnable = new Runnable()
        {
            @Override
            public final void run()
            {
                // Does nothing until the label has been found, so a tick that comes before the
                // views exist cannot throw.
                if (currentTimeView != null)
                {
                    if (blinkVisible)
                    {
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    blinkVisible = !blinkVisible;
                }
            }
        };

        // The receivers and the service connection call startBlinking and stopBlinking on this
        // timer; stopBlinking is always followed there by forcing the label visible so it never
        // stays hidden.
        return new BlinkTimer(blinkRunnable);
    }

    /**
     * Reads the position from the service, moves the seek bar and label, and posts itself again
     * one second later while playback continues; once isPlaying returns false it stops
     * rescheduling, so syncSeekBar must post it again when playback resumes.
     */
    private Runnable createProgressUpdater()
    {
        return new Runnable()
        {
            @Override
            public final void run()
            {
                if ((audioService != null) && (seekBar != null))
                {
                    int position = audioService.getPosition();

                    // A position of -1 means the service has no position to report, so the label
                    // shows "0:00" instead of a formatted value.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // This check is the only thing that ends the tick loop; a position of 65000 ms
                    // while playing shows as formatted time and queues the next tick 1000 ms
                    // later.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        };
    }

    /* private classes */
    final class CacheStateTask extends AsyncTask
    {
        /**
         * Must be set before execute is called, because doInBackground reads the playlist and both
         * services through it; the cache connection sets it right after constructing the task.
         */
        Audio282880 audio;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Set whenever any cache entry is rewritten, so onPostExecute redraws the list only
            // when something changed.
            boolean changed = false;
            Playlist playlist = audio.playlist;
            AudioService audioService = audio.audioService;

            if ((playlist != null) && (audio.cacheService != null))
            {
                // The cache flags are read once per run, so a change made during the loop takes
                // effect on the next connection.
                boolean cacheAvailable = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownload();

                if (audioService != null)
                {
                    // When the service plays another list, the service's current item is not
                    // compared with rows here; AudioItem.placeholder() is compared instead.
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem serviceItem = (sameList ? audioService.getCurrentItem() : AudioItem.placeholder());
                    int count = playlist.size();

                    // The loop tests isCancelled on each pass, so cancelling the task in onStop
                    // ends the scan early, and onPostExecute then skips the redraw.
                    for (int j = 0; (j < count) && !isCancelled(); j++)
                    {
                        AudioItem item = playlist.getItem(j);

                        if (item != null)
                        {
                            String key = item.url;
                            boolean sameItem = item.isSameTrack(serviceItem);

                            if (audio.cacheService.hasItem(key))
                            {
                                CacheItem cacheItem = audio.cacheService.getCacheItem(key);

                                // An entry marked downloaded loses the mark when caching is turned
                                // off or the cached file is gone; with caching on and the file
                                // present the mark is kept.
                                if (cacheItem.downloaded && !(cacheAvailable && audio.cachedFileExists(key)))
                                {
                                    audio.cacheService.setDownloaded(key, false);
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // With auto-download on, a queued entry is started only when the
                                // item can be downloaded and is not a stream, so queued stream
                                // rows stay queued.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isDownloadable() && !item.type.isStream())
                                    {
                                        audio.cacheService.startDownload(item.url, false, false);
                                    }
                                }
                                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (!sameList || !sameItem))
                                {
                                    // A row still marked playing or streaming is reset to stopped
                                    // when it is not the service's current track in this list,
                                    // which clears stale state left from an earlier session.
                                    audio.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current row takes its state from the service:
                            // streaming or playing while it plays, paused while paused; when the
                            // service is stopped, the state set above is left as it is.
                            if (sameList && sameItem)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        audio.cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        audio.cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (audioService.isPaused())
                                {
                                    audio.cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Before the audio service connects, only the downloaded-file check runs,
                    // since there is no playback state to compare against.
                    int count = playlist.size();

                    for (int j = 0; (j < count) && !isCancelled(); j++)
                    {
                        AudioItem item = playlist.getItem(j);

                        if (item != null)
                        {
                            String key = item.url;

                            if (audio.cacheService.hasItem(key) && audio.cacheService.getCacheItem(key).downloaded && !(cacheAvailable && audio.cachedFileExists(key)))
                            {
                                audio.cacheService.setDownloaded(key, false);
                                changed = true;
                            }
                        }
                    }
                }
            }

            // The result is boxed because the task is a raw AsyncTask whose result type is Object;
            // onPostExecute unboxes it.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // onPostExecute runs on the main thread, so notifying the adapter here is where the
            // list picks up any changed cache states.
            boolean changed = ((Boolean)result).booleanValue();

            if (!isCancelled() && changed && (audio.recyclerView != null))
            {
                RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Runs on the main thread for the five playback actions registered in onStart; its only
     * outputs are changes to the control bar and a redraw of the list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts are ignored while the service is playing a different list, so another
            // screen's playback never drives these controls.
            if (isPlayingThisPlaylist())
            {
                if ("com.weltavik.sdfasfawetqads.broadcast.STATE_CHANGED".equals(action))
                {
                    String state = intent.getStringExtra("com.weltavik.sdfasfawetqads.extra.STATE");
                    intent.getIntExtra("com.weltavik.sdfasfawetqads.extra.PLAYER_TYPE", 0);

                    // The state extra must name a PlaybackState constant, since valueOf throws for
                    // any other name.
                    switch (AudioService.PlaybackState.valueOf(state))
                    {
                        // On Preparing the pause button is shown early, blinking stops and the
                        // elapsed time resets, so the controls look busy before audio starts.
                        case Preparing:
                            if (audioService != null)
                            {
                                setTrackTitle(audioService.getTrackName());
                            }

                            updatePlayPauseButtons(true);

                            if ((blinkTimer != null) && (currentTimeView != null))
                            {
                                blinkTimer.stopBlinking();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;
                        // The seek bar is looked up again here because onStop sets the field to
                        // null and a broadcast can arrive before syncSeekBar has run.
                        case Stopped:
                            if (seekBar == null)
                            {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }

                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);

                            if ((blinkTimer != null) && (currentTimeView != null))
                            {
                                blinkTimer.stopBlinking();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // The title is blanked on stop unless it already reads no_track, so
                            // that message survives a stop.
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // On Playing, syncSeekBar re-reads the duration and restarts the
                            // one-second progress updater that stopped rescheduling while paused.
                            syncSeekBar();

                            updatePlayPauseButtons(true);

                            if ((blinkTimer != null) && (currentTimeView != null))
                            {
                                blinkTimer.stopBlinking();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // On Paused, the elapsed-time label starts blinking; it is stopped and
                        // made visible again on Preparing, Playing or Stopped.
                        case Paused:
                            updatePlayPauseButtons(false);

                            if (blinkTimer != null)
                            {
                                blinkTimer.startBlinking();
                            }
                            break;
                        default:
                            break;
                    }

                    // Every state change redraws the rows so each row's play or pause marking
                    // matches the service.
                    RecyclerView.Adapter a = recyclerView.getAdapter();

                    if (a != null)
                    {
                        a.notifyDataSetChanged();
                    }
                }
                else if ("com.weltavik.sdfasfawetqads.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // A missing seek position defaults to 0, which shows as the start of the
                        // track.
                        int position = intent.getIntExtra("com.weltavik.sdfasfawetqads.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.weltavik.sdfasfawetqads.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    // An empty or missing text shows no_track; non-empty text is replaced by ""
                    // while the service is stopped and the current title is not no_track, which
                    // keeps a stopped player's title blank.
                    String nowPlayingText = intent.getStringExtra("com.weltavik.sdfasfawetqads.extra.NOW_PLAYING_TEXT");

                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                    {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else
                    {
                        if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            nowPlayingText = "";
                        }
                    }

                    setTrackTitle(nowPlayingText);
                }
                else if ("com.weltavik.sdfasfawetqads.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.weltavik.sdfasfawetqads.broadcast.ERROR".equals(action))
                {
                    // Error messages replace the title; a broadcast without a message text leaves
                    // the title unchanged.
                    String errorMessage = intent.getStringExtra("com.weltavik.sdfasfawetqads.extra.ERROR_MESSAGE");

                    if (errorMessage != null)
                    {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.weltavik.sdfasfawetqads.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.weltavik.sdfasfawetqads.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Reacts to the manager service: it adopts loaded or expanded playlists, asks for expansion
     * when nothing was loaded, and hides the refresh progress when expansion finishes or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.weltavik.sdfasfawetqads.Audio282880.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // isService is computed before the field is replaced, so it tests the service's
                // list against the list this screen showed until now; a service with no list also
                // counts.
                boolean isService = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)));

                // Repeat and shuffle are read from preferences before the swap so the user's saved
                // choice overrides whatever modes the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist filePlaylist = Audio282880_PlaylistManager.getCurrentPlaylist();

                if (filePlaylist != null)
                {
                    playlist = filePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist runs while the field already holds the loaded list, so
                    // inside it the parameter and the field are the same object.
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list is written straight back through the manager so the saved
                    // file carries the current modes.
                    savePlaylistFile();

                    // When isService is true, the service is handed the new object and its
                    // startIndex is reset to 0.
                    if (isService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    syncSeekBar();

                    // After the sync, a paused service that is playing this list makes the elapsed
                    // time blink, as on connect.
                    if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        if (blinkTimer != null)
                        {
                            blinkTimer.startBlinking();
                        }
                    }
                }
            }
            else if ("com.weltavik.sdfasfawetqads.Audio282880.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Nothing could be loaded, so the playlist is rebuilt from resources through
                // expansion, which ends in PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            }
            else if ("com.weltavik.sdfasfawetqads.Audio282880.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Handles the expanded list like a load, except that it does not save the file
                // here or resync the seek bar, and it ends by hiding the refresh progress.
                boolean isService = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist filePlaylist = Audio282880_PlaylistManager.getCurrentPlaylist();

                if (filePlaylist != null)
                {
                    playlist = filePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshAction();
            }
            else if ("com.weltavik.sdfasfawetqads.Audio282880.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.weltavik.sdfasfawetqads.Audio282880.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                // changes the UI, by hiding the refresh progress that expandPlaylist started.
                String statusName = intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS");

                if (statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /* private properties */
    private boolean isPlayingThisPlaylist()
    {
        // True only when both objects exist and the service's list is the same list as this
        // screen's, per Playlist.isSameAs.
        return ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
    }

    private static String getEventName()
    {
        // Lower-cases "Audio" and appends "_event", giving "audio_event".
        return (("Audio".toLowerCase() + "_event"));
    }

    /* private methods */
    private boolean hasNewHtml(String html)
    {
        // Returns true for a non-null string that differs from lastErrorHtml; it only compares and
        // does not store its argument.
        return ((html != null) && !html.equals(lastErrorHtml));
    }

    private boolean cachedFileExists(String url)
    {
        // An empty or null URL, or an unbound cache service, gives false without touching the file
        // system.
        return ((cacheService != null) && (url != null) && (url.length() > 0) && new File(cacheService.getCachedFilePath(url)).exists());
    }

    /**
     * Maps one of the three RingtoneManager types to its display label; any other type throws
     * IllegalArgumentException, so callers must pass one of the three.
     */
    private String getTypeLabel(int type)
    {
        String typeLabel;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeLabel = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeLabel;
    }

    /**
     * The preference always wins: getString defaults to "OFF", and valueOf either returns a
     * constant or throws, so the playlist and service fallbacks run only if getSharedPreferences
     * returned null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences shared = getSharedPreferences("com.weltavik.sdfasfawetqads.AudioActivity", Context.MODE_PRIVATE);

        if (shared != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(shared.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Follows the same order as getRepeatMode: the stored PLAYLIST_MODE name, with SEQUENTIAL as
     * the default, and the playlist or service mode only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences shared = getSharedPreferences("com.weltavik.sdfasfawetqads.AudioActivity", Context.MODE_PRIVATE);

        if (shared != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(shared.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Re-finds the seek bar and, when the service plays this list, enables it, sets its range to
     * the track duration, shows the position and total, restarts the progress ticks and installs a
     * user-seek listener; otherwise the bar is disabled.
     */
    private void syncSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if ((audioService != null) && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);

                // Without a track there is no duration, so only the progress is reset to 0 and the
                // previous maximum and labels are left as they were.
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is written only while the view field is null, which happens after
                    // playTrack or onStop clears it.
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getTrackName());
                    }

                    int position = audioService.getPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // A duration of -1 from the service is shown as "0:00" for the total time.
                    int duration = audioService.getDuration();

                    if (duration != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    // Syncing while playing restarts the once-a-second updater, because that
                    // runnable stops posting itself whenever playback is not active.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // The listener is installed again on each sync.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek; progress set by code arrives with fromUser false,
                        // so the one-second updates do not feed back into seekTo.
                        if (fromUser && (audioService != null))
                        {
                            if (isPlayingThisPlaylist())
                            {
                                // A drag while another list plays moves only the label, not the
                                // audio; in practice the bar is disabled in that case.
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Below API 23 there is no runtime write-settings grant, so the check passes; from 23 on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        boolean ok = true;

        if (Build.VERSION.SDK_INT >= 23)
        {
            ok = Settings.System.canWrite(this);
        }

        return ok;
    }

    /**
     * Saves the chosen action and row, then asks the user whether to open the system
     * write-settings screen; the result comes back through onActivityResult with request code 50,
     * which resumes the storage-permission step.
     */
    private void requestWriteSettings(final int requestCode, int selectedItemIndex)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = selectedItemIndex;

        // dialog strings should already be localized
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // ACTION_MANAGE_WRITE_SETTINGS with this app's package URI opens the
                        // write-settings page for this app.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        intent.setData(Uri.parse("package:com.weltavik.sdfasfawetqads"));

                        startActivityForResult(intent, 50);
                        break;
                    // Any other button clears the pending action, so a later permission result
                    // cannot apply it.
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * A device without a TelephonyManager counts as having telephony; otherwise PHONE_TYPE_NONE
     * means no phone radio, and the ringtone entry is then hidden.
     */
    private boolean hasTelephony()
    {
        boolean has = true;

        TelephonyManager telephoneManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if (telephoneManager != null)
        {
            has = (telephoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return has;
    }

    /**
     * Saves the action and row, then makes sure external storage can be written: if it is already
     * granted, the sound is set at once; otherwise a request is made, possibly after a rationale
     * dialog, and onRequestPermissionsResult finishes the job.
     */
    private void requestTrackPermission(final int requestCode, int selectedItemIndex)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = selectedItemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // The rationale dialog appears when the system says an explanation should be shown; on
            // OK the same request is made with the saved request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // dialog strings should already be localized
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code travels as the permission request code, so
                                // onRequestPermissionsResult can tell which sound type to set.
                                ActivityCompat.requestPermissions(Audio282880.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else
        {
            // request codes: 1 ringtone, 2 notification sound, 3 alarm sound
            switch (requestCode)
            {
                // Codes 1, 2 and 3 map to ringtone, notification and alarm; any other code sets
                // nothing but still clears the pending values below.
                case 1:
                    setRingtoneOrSound(selectedItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOrSound(selectedItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOrSound(selectedItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // The pending values are cleared at once here, since no asynchronous step follows.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item is not a stream, and the device has telephony when a ringtone is wanted; only then
     * does it start SetRingtoneService, and each failed check shows its own toast.
     */
    private void setRingtoneOrSound(int selectedItemIndex, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                // An index that fails isValidIndex gives a null item, which leads to the
                // could-not-get-item toast rather than an exception.
                AudioItem item = (playlist.isValidIndex(selectedItemIndex) ? playlist.getItem(selectedItemIndex) : null);

                if (item != null)
                {
                    if (item.type.isStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The service receives the item, the playlist's folder and the ringtone
                        // type; its result comes back as the RINGTONE_SET or ERROR broadcast.
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.weltavik.sdfasfawetqads.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.weltavik.sdfasfawetqads.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.weltavik.sdfasfawetqads.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the first fully visible row, the playlist's player state and its current index in
     * this activity's preferences; refreshList later scrolls back to listIndex.
     */
    private void savePosition()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            // -1 means no row is fully visible, for example while the list is empty, and is stored
            // as row 0.
            if (index == -1)
            {
                index = 0;
            }

            // getPreferences uses this activity's own preferences file, which is separate from the
            // named file that holds the shuffle and repeat modes.
            SharedPreferences shared = getPreferences(0);

            if (shared != null)
            {
                SharedPreferences.Editor editor = shared.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener serves OK and Cancel and tells them apart by the button constant; the
        // cancel listener covers back-press and outside touches.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it sets startProgress
     * so onCreateOptionsMenu does it later.
     */
    private void showRefreshAction()
    {
        if (repeatMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(repeatMenuItem);
            startProgress = false;
        }
        else
        {
            startProgress = true;
        }
    }

    /**
     * Collapses the action view when the item exists and always clears startProgress, so a
     * recreated menu does not start the progress again.
     */
    private void hideRefreshAction()
    {
        if (repeatMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(repeatMenuItem);
        }

        startProgress = false;
    }

    /**
     * Asks the manager service to load the saved playlist file, passing maxage in milliseconds as
     * the largest acceptable age; 1 * 24 * 60 * 60 * 1000 gives 86,400,000 for one day, and 0 is
     * also passed.
     */
    private void loadPlaylist(long maxage)
    {
        Intent intent = new Intent("com.weltavik.sdfasfawetqads.Audio282880.PlaylistManager.action.LOAD", null, this, Audio282880_PlaylistManager.class);

        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", "Audio282880_playlist.json");
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.MAX_AGE_MILLISECS", maxage);

        startService(intent);
    }

    /**
     * Builds an empty playlist with this screen's id, source and current modes, hands it to the
     * manager through setCurrentPlaylist, and starts expansion from the four resource arrays with
     * saving afterwards; progress shows until PLAYLIST_EXPANDED or ERROR arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.weltavik.sdfasfawetqads.Audio282880.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio282880_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.id = "Audio282880/playlist_768761_703316_282880";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClass = this.getClass().getName();
        Playlist list = builder.build();

        // The playlist travels to the manager through this static setter, not through the intent,
        // so it is set before the service is started.
        Audio282880_PlaylistManager.setCurrentPlaylist(list);

        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILES_RES_ID", R.array.Audio282880_track_files);
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio282880_track_titles);
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio282880_track_descriptions);
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio282880_track_types);

        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", "Audio282880_playlist.json");
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * Gives the service a playlist, moving the list's current index onto the track the service is
     * playing when the lists match, and copies the service's state into it. When the service holds
     * a list that does not match either the old or the new one, it returns without changing the
     * service.
     */
    private void syncServicePlaylist(Playlist playlist)
    {
        if ((audioService != null) && (playlist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            // A service with no list yet skips all matching and just takes this playlist.
            if (servicePlaylist != null)
            {
                Playlist.prepare();

                // The parameter shadows the field here. matches compares the service's list with
                // the field (the list this screen showed before), while isSameAs and the index
                // lookups below use the incoming parameter.
                if (!servicePlaylist.matches((Object)this.playlist))
                {
                    // If the service's list matches neither the old field nor the new list, the
                    // method returns early, so the service keeps the list it is playing.
                    if (!servicePlaylist.isSameAs(playlist))
                    {
                        return;
                    }

                    // The service list's own index is trusted only when it points at the service's
                    // current item; otherwise the item is looked up in the new list by identity
                    // and then by URL, and -1 means not found.
                    int index = servicePlaylist.getIndex();

                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null)
                        {
                            index = playlist.indexOf(item);

                            if (index == -1)
                            {
                                index = playlist.indexOfUrl(item.url);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // A -1 or otherwise invalid index leaves the new list's index where it was.
                    if (playlist.isValidIndex(index))
                    {
                        playlist.setIndex(index);
                    }
                }

                // The state is copied when the service has a list, even when the match test
                // passed, so rows show the service's play state.
                playlist.playerState = audioService.getState();
            }

            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Publishes the current playlist to the manager and asks it to save the playlist file; the
     * manager answers with PLAYLIST_SAVED, which this screen ignores.
     */
    private void savePlaylistFile()
    {
        Intent intent = new Intent("com.weltavik.sdfasfawetqads.Audio282880.PlaylistManager.action.SAVE", null, this, Audio282880_PlaylistManager.class);

        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", "Audio282880_playlist.json");

        Audio282880_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * The argument is kept only when the service plays this list, so for another list the play
     * button always shows; when both buttons are found, exactly one is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        if (isPlaying && isPlayingThisPlaylist())
        {
            isPlaying = true;
        }
        else
        {
            isPlaying = false;
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Moves the playlist to the row, hands the playlist to the service and sends the play action
     * with TRACK_INDEX. It binds when not yet bound, or resyncs the seek bar when bound. Nothing
     * happens if the adapter has no item at that row or the service is not connected.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setIndex(trackIndex);
        }

        // recyclerView is set in onCreate, and the item is read from the adapter rather than the
        // playlist, so both must hold the same list.
        PlaylistAdapter defAdapter = (PlaylistAdapter)recyclerView.getAdapter();

        AudioItem item = (defAdapter != null ? (AudioItem)defAdapter.getItem(trackIndex) : null);

        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                // Autoplay is turned off before the play action is sent.
                audioService.setAutoPlay(false);

                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                startIntent.putExtra("com.weltavik.sdfasfawetqads.extra.TRACK_INDEX", trackIndex);

                startService(startIntent);

                trackTitleView = null;

                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    syncSeekBar();
                }
            }
        }
    }

    /**
     * Applies the mode to this screen's list and to the service's list, reshuffling the service's
     * list only when its order differs from the one just shuffled here, so a shared object is not
     * shuffled twice. It then updates the icon, stores the mode and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // When playlist and servicePlaylist are the same object, hasSameOrder is expected
                // to be true, and the single shuffle above is all that happens.
                if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist))
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences shared = getSharedPreferences("com.weltavik.sdfasfawetqads.AudioActivity", Context.MODE_PRIVATE);

        if (shared != null)
        {
            SharedPreferences.Editor editor = shared.edit();

            if (editor != null)
            {
                // commit writes synchronously, so getShuffleMode read right after, for example by
                // onPrepareOptionsMenu, sees the new value.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL and any unlisted mode show the shuffle drawable in the inactive colour; SHUFFLE
     * only changes the tint to primaryColor and keeps the current drawable.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleImage = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleImage != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service and the playlist, whichever exist, then updates the icon,
     * stores the mode in preferences and shows the optional toast; it works before the service
     * connects because the stored value is read back on connect.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences shared = getSharedPreferences("com.weltavik.sdfasfawetqads.AudioActivity", Context.MODE_PRIVATE);

        if (shared != null)
        {
            SharedPreferences.Editor editor = shared.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * OFF uses the repeat drawable in the inactive colour, ONE_TRACK the repeat-one drawable in
     * the primary colour, and ALL_TRACKS the repeat drawable in the primary colour; unlisted modes
     * fall back to the OFF look.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatImage != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));

                    repeatImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The label is looked up lazily and cached in the field; before the layout is present the call
     * does nothing.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * -1 means no colour was chosen, so the primary colour comes from the toolbar theme when one
     * resolves, and stays as it was when none does; any other value is used as given. The inactive
     * colour is then derived from that theme and the primary colour.
     */
    private void applyColors(int toolbarSelectedColor)
    {
        if (toolbarSelectedColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0)
            {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarTheme));
            }
        }
        else
        {
            primaryColor = toolbarSelectedColor;
        }

        // Without a toolbar theme, active and inactive parts share one colour.
        secondaryColor = primaryColor;

        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0)
        {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, toolbarTheme), primaryColor);
        }

        // The buttons, title and time labels take the primary colour; the shuffle and repeat
        // indicators take the inactive one, and updateShuffleIcon and updateRepeatIcon re-tint
        // them once a mode is known.
        ImageView playIcon = (ImageView)findViewById(R.id.play);

        if (playIcon != null)
        {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);

        if (pauseIcon != null)
        {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackText = (TextView)findViewById(R.id.track_title);

        if (trackText != null)
        {
            trackText.setTextColor(primaryColor);
        }

        TextView currentTimeText = (TextView)findViewById(R.id.time_current);

        if (currentTimeText != null)
        {
            currentTimeText.setTextColor(primaryColor);
        }

        ImageView prevIcon = (ImageView)findViewById(R.id.prev);

        if (prevIcon != null)
        {
            prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView)findViewById(R.id.next);

        if (nextIcon != null)
        {
            nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);

        if (shuffleIcon != null)
        {
            shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatIcon != null)
        {
            repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView)findViewById(R.id.time_total);

        if (totalTimeText != null)
        {
            totalTimeText.setTextColor(primaryColor);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Passes this activity and "material" to the shared checker and returns its answer.
        return helper.check(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio282880_activity_title);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        // Inflates audio_main; onCreate looks up its views right after super.onCreate.
        setContentView(R.layout.audio_main);
    }

    /* overridden properties */

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Ticks the submenu entries that match the stored modes each time the menu is shown, so
        // choices made with the indicator buttons also show in the menu.
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);

        if (shuffleModeMenu != null)
        {
            SubMenu shuffleSub = shuffleModeMenu.getSubMenu();

            if (shuffleSub != null)
            {
                // Any mode other than SEQUENTIAL ticks the shuffle-on entry.
                MenuItem shuffleMenu = shuffleSub.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on));

                if (shuffleMenu != null)
                {
                    shuffleMenu.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);

        if (repeatModeMenu != null)
        {
            SubMenu repeatSub = repeatModeMenu.getSubMenu();

            if (repeatSub != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Starts at the off entry, so an unlisted mode ticks repeat off.
                int repeatID = R.id.repeat_mode_off;

                switch (repeatMode)
                {
                    case OFF:
                        repeatID = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatID = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatID = R.id.repeat_mode_off;
                        break;
                }

                MenuItem repeatMenu = repeatSub.findItem(repeatID);

                if (repeatMenu != null)
                {
                    repeatMenu.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflates the options menu, then keeps and pins the share action or removes it, keeps or
        // removes the refresh item, and replays a refresh progress request made before the menu
        // existed.
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOption)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept in repeatMenuItem only when a refresh is possible; otherwise
        // the field is nulled so the progress helpers act only on startProgress.
        if (needRefresh)
        {
            repeatMenuItem = menu.findItem(R.id.refresh);

            // This replays a progress request made while the menu did not yet exist, for example
            // by expandPlaylist during onCreate.
            if (startProgress)
            {
                showRefreshAction();
            }
        }
        else
        {
            repeatMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class gets the inflater too and false as its third argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id holds the row index, set in onCreateItemContextMenu, and the group id holds
        // the action; an id of -1 or an unknown group goes to the base class.
        boolean handled = false;

        int selectedItemIndex = item.getItemId();

        if (selectedItemIndex != -1)
        {
            int groupId = item.getGroupId();

            switch (groupId)
            {
                case 1: // ringtone
                    if (contextRingtone)
                    {
                        // Write-settings access is checked first; only with it does the flow go on
                        // to storage permission, otherwise it detours through the system settings
                        // screen and resumes from onActivityResult.
                        if (canWriteSettings())
                        {
                            requestTrackPermission(1, selectedItemIndex);
                        }
                        else
                        {
                            requestWriteSettings(1, selectedItemIndex);
                        }
                    }
                    break;
                case 2: // notification sound
                    if (contextNotification)
                    {
                        if (canWriteSettings())
                        {
                            requestTrackPermission(2, selectedItemIndex);
                        }
                        else
                        {
                            requestWriteSettings(2, selectedItemIndex);
                        }
                    }
                    break;
                case 3: // alarm sound
                    if (contextAlarm)
                    {
                        if (canWriteSettings())
                        {
                            requestTrackPermission(3, selectedItemIndex);
                        }
                        else
                        {
                            requestWriteSettings(3, selectedItemIndex);
                        }
                    }
                    break;
                case 4: // share
                    if (contextShare)
                    {
                        Intent shareIntent = null;

                        if (playlist != null)
                        {
                            AudioItem currentItem = playlist.getItem(selectedItemIndex);

                            if (currentItem != null)
                            {
                                // describeItem already wraps the text in listening_to; when it
                                // returns "" the app label is shared instead.
                                String message = describeItem(currentItem);

                                if (message.length() == 0)
                                {
                                    message = getString(R.string.listening_to, AppUtils.getLabel(this, accentColor));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6: // track info
                {
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(selectedItemIndex);

                        if (trackItem != null)
                        {
                            pendingItem = trackItem;

                            // Shows the progress dialog; onPrepareDialog for id 3 then starts the
                            // fetch for pendingItem and, when it finishes, setTrackInfo swaps in
                            // dialog 2.
                            showDialog(3);
                        }
                    }
                }
                break;
                // Download-and-play and download (group 12) differ only in the autoplay flag, true
                // here; the bound cache service is called directly, otherwise the intent asks
                // AudioCacheService to download.
                case 11: // download and play
                    if (playlist != null)
                    {
                        AudioItem downloadItem = playlist.getItem(selectedItemIndex);

                        // Streams and items that cannot be downloaded are skipped silently.
                        if ((downloadItem != null) && downloadItem.isDownloadable() && !downloadItem.type.isStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.startDownload(downloadItem.url, false, true);
                            }
                            else
                            {
                                Intent startIntent = new Intent("com.weltavik.sdfasfawetqads.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                startIntent.putExtra("com.weltavik.sdfasfawetqads.extra.FROM_URI", downloadItem.url);
                                startIntent.putExtra("com.weltavik.sdfasfawetqads.extra.AUTOPLAY", true);

                                startService(startIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12: // download
                    if (playlist != null)
                    {
                        AudioItem downloadItem = playlist.getItem(selectedItemIndex);

                        if ((downloadItem != null) && downloadItem.isDownloadable() && !downloadItem.type.isStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.startDownload(downloadItem.url, false, false);
                            }
                            else
                            {
                                Intent startIntent = new Intent("com.weltavik.sdfasfawetqads.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                startIntent.putExtra("com.weltavik.sdfasfawetqads.extra.FROM_URI", downloadItem.url);
                                startIntent.putExtra("com.weltavik.sdfasfawetqads.extra.AUTOPLAY", false);

                                startService(startIntent);
                            }
                        }
                    }
                    break;
                case 13: // stop download
                {
                    // Stopping a download needs the bound cache service; there is no intent
                    // fallback here.
                    if ((playlist != null) && (cacheService != null))
                    {
                        AudioItem downloadItem = playlist.getItem(selectedItemIndex);

                        if (downloadItem != null)
                        {
                            cacheService.cancelDownload(downloadItem.url);
                        }
                    }
                }
                break;
                // Groups 14 and 15 both play the chosen row through playTrack.
                case 14:
                case 15: // play
                    playTrack(selectedItemIndex);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: // pause
                    // Pause and stop act only when the service is playing this list and the row
                    // can be selected; otherwise the action is ignored but still reported as
                    // handled.
                    if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.canSelect(selectedItemIndex))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17: // stop
                    if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.canSelect(selectedItemIndex))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // For the playing list this seeks to the start and zeroes the saved cache
                // progress; for another list only the cache progress is zeroed, and without a
                // cache service nothing changes and the rows are not redrawn.
                case 18: // restart from the beginning
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean didModify;

                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.canSelect(selectedItemIndex))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getUri(selectedItemIndex), 0);
                            }

                            didModify = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(selectedItemIndex), 0);
                            didModify = true;
                        }
                        else
                        {
                            didModify = false;
                        }

                        if (didModify)
                        {
                            RecyclerView.Adapter a = recyclerView.getAdapter();

                            if (a != null)
                            {
                                a.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the row's cached file through the bound service, or asks
                // AudioCacheService to delete it with an intent when the service is not bound.
                case 19: // delete cached file
                {
                    if (playlist != null)
                    {
                        AudioItem deleteItem = playlist.getItem(selectedItemIndex);

                        if (deleteItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteCachedFile(deleteItem.url);
                            }
                            else
                            {
                                Intent startIntent = new Intent("com.weltavik.sdfasfawetqads.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                                startIntent.putExtra("com.weltavik.sdfasfawetqads.extra.FROM_URI", deleteItem.url);

                                startService(startIntent);
                            }
                        }
                    }
                }
                break;
                default:
                    return super.onContextItemSelected(item);
            }

            // Every recognised group counts as handled, even when its flag or checks led to no
            // action.
            handled = true;
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handles the toolbar and overflow items and returns true for those it handled; any
        // unhandled item, including the shuffle entries, is also passed to the base class.
        boolean handled = false;

        int itemID = item.getItemId();

        switch (itemID)
        {
            // goto_current_track only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh saves the scroll position first so the list can return to it after
            // expandPlaylist replaces the list.
            case R.id.refresh:
                savePosition();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.share:
            {
                String message = "";

                // For a playing track, the text is the listening-to line for its name, then a
                // space and the URL when the item shows its URL; a track named "Song" with URL
                // shown gives the listening-to text for "Song" followed by the URL.
                if ((audioService != null) && audioService.hasTrack())
                {
                    String trackName = audioService.getTrackName();

                    if ((trackName != null) && (trackName.length() > 0) && !trackName.equals(getString(R.string.no_track)))
                    {
                        message = getString(R.string.listening_to, trackName);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if ((currentItem != null) && currentItem.showsUrl())
                    {
                        if (message.length() > 0)
                        {
                            message += " ";
                        }

                        message += currentItem.url;
                    }
                }
                else if ((playlist != null) && (playlist.getIndex() != -1))
                {
                    message = describeItem(playlist.getCurrentItem());
                }

                // With nothing to describe, the app's own label fills the listening-to text, so
                // the share text is never empty.
                if (message.length() == 0)
                {
                    message = getString(R.string.listening_to, AppUtils.getLabel(this, accentColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);

                startActivity(shareIntent);
            }
            handled = true;
            break;
            // The shuffle entries leave handled false, so the base class also sees them after the
            // mode is set.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat entries apply only while a playlist exists; without one they fall
                // through to the base class.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int viewId = v.getId();

            if (viewId == R.id.play)
            {
                // Play hands this list to the service and starts it at the playlist's current
                // index, or at 0 without a playlist, with player type 0.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    startIntent.putExtra("com.weltavik.sdfasfawetqads.extra.TRACK_INDEX", (playlist != null ? playlist.getIndex() : 0));
                    startIntent.putExtra("com.weltavik.sdfasfawetqads.extra.PLAYER_TYPE", 0);

                    startService(startIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.prev)
            {
                // While another list plays, previous only moves this list's current index and
                // redraws the rows; nothing is sent to the service.
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter a = recyclerView.getAdapter();

                        if (a != null)
                        {
                            a.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else
                {
                    // Likewise next advances this list locally with reason MANUAL and redraws the
                    // rows.
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter a = recyclerView.getAdapter();

                        if (a != null)
                        {
                            a.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE based on the stored
                // mode, with a toast naming the new state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat)
            {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; for
                // example, starting from ONE_TRACK, one click selects ALL_TRACKS and shows the
                // repeating-all message.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Empty and null messages are ignored; otherwise the one shared Toast is created once and its
     * text replaced.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantSwatchColor, int selectedColor)
    {
        if (vibrantSwatchColor != -1)
        {
            toolbarColor = vibrantSwatchColor;

            LinearLayout controlBar = (LinearLayout)findViewById(R.id.music_controls);

            if (controlBar != null)
            {
                controlBar.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(selectedColor);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        // dialog 2 shows the track information, dialog 3 the progress while fetching it
        switch (id)
        {
            case 2:
            {
                // The inflated view is kept in infoDialogView so onPrepareDialog and
                // onSaveInstanceState can reach its text views and scroll view.
                infoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

                dialog = builder.setCancelable(true).setView(infoDialogView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // Both OK and cancel clear showingTrackInfo, so the dialog is not refilled
                        // or saved as open afterwards.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
            }
            break;
            case 3:
            {
                ProgressDialog progress = new ProgressDialog(this);

                dialog = progress;

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and drops the dialog, but only
                // while a task exists; setTrackInfo clears pendingTask when the fetch is done.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            // The text is filled only while showingTrackInfo is set, which setTrackInfo does just
            // before showing the dialog.
            if (showingTrackInfo && (infoDialogView != null))
            {
                TextView titleText = (TextView)infoDialogView.findViewById(R.id.title_text);

                if (titleText != null)
                {
                    // An empty title shows track_has_no_title rather than a blank line.
                    if ((trackTitle != null) && (trackTitle.length() > 0))
                    {
                        titleText.setText(trackTitle);
                    }
                    else
                    {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = infoDialogView.findViewById(R.id.artist_heading);
                View artistLine = infoDialogView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)infoDialogView.findViewById(R.id.artist_text);

                // Each optional section has a heading, a divider and a text view that are shown or
                // hidden together, so an empty field leaves no empty heading; album, year, stream
                // status and description below follow the same pattern.
                if ((trackArtist != null) && (trackArtist.length() > 0))
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null)
                    {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = infoDialogView.findViewById(R.id.album_heading);
                View albumLine = infoDialogView.findViewById(R.id.album_line);
                TextView albumText = (TextView)infoDialogView.findViewById(R.id.album_text);

                if ((trackAlbum != null) && (trackAlbum.length() > 0))
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null)
                    {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = infoDialogView.findViewById(R.id.year_heading);
                View yearLine = infoDialogView.findViewById(R.id.year_line);
                TextView yearText = (TextView)infoDialogView.findViewById(R.id.year_text);

                if ((trackYear != null) && (trackYear.length() > 0))
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null)
                    {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = infoDialogView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = infoDialogView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)infoDialogView.findViewById(R.id.shoutcast_text);

                if ((trackShoutcast != null) && (trackShoutcast.length() > 0))
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = infoDialogView.findViewById(R.id.description_heading);
                View descriptionLine = infoDialogView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)infoDialogView.findViewById(R.id.description_text);

                if ((trackDescription != null) && (trackDescription.length() > 0))
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the text has been laid out; it
                        // restores the offset saved in onSaveInstanceState, or 0 for a fresh
                        // dialog.
                        final ScrollView scrollView = (ScrollView)infoDialogView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, scrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // Takes pendingItem once so the runnables below refer to the same item even after the
            // field is cleared.
            final AudioItem targetItem = pendingItem;

            if (targetItem != null)
            {
                // Streams get server metadata through MetadataTask when hasNewHtml accepts the
                // URL; an accepted URL is fetched, and a rejected one shows the dialog with empty
                // info at once.
                if (targetItem.type.isStream())
                {
                    String metadataUrl = targetItem.url;

                    if (hasNewHtml(metadataUrl))
                    {
                        pendingItem = targetItem;

                        MetadataTask metadataTask = new MetadataTask(new Audio282880FetchListener(this, targetItem));
                        pendingTask = metadataTask;
                        metadataTask.execute(new String[] { metadataUrl });
                    }
                    else
                    {
                        setTrackInfo(targetItem, TrackInfo2.empty());
                    }
                }
                else
                {
                    pendingItem = targetItem;

                    TrackInfoListener infoHandler = new Audio282880TrackInfoListener(this, targetItem);

                    // Bundled assets are read through a file descriptor; other items go to
                    // RemoteInfoTask with the item's URL.
                    if (targetItem.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(infoHandler);
                        pendingTask = assetTask;

                        try
                        {
                            String assetFilename = targetItem.url;
                            String folder = (playlist != null ? playlist.folder : null);

                            // A non-empty playlist folder prefixes the asset name, so folder
                            // "sounds" and file "a.mp3" open "sounds/a.mp3".
                            if ((folder != null) && !"".equals(folder))
                            {
                                assetFilename = folder + "/" + assetFilename;
                            }

                            AssetFileDescriptor fd = getAssets().openFd(assetFilename);

                            assetTask.execute(new AssetFileDescriptor[] { fd });
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        setTrackInfo(targetItem, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(infoHandler);
                        pendingTask = remoteTask;
                        remoteTask.execute(new String[] { targetItem.url });
                    }
                }
            }
            else
            {
                // With no item there is nothing to fetch; the progress dialog is removed in a
                // posted runnable rather than during the prepare call.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Called when a fetch finishes, from the listener objects or from the branches above: it
     * clears the pending fetch, then on the main thread drops the progress dialog, fills the track
     * fields and shows dialog 2.
     */
    void setTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        pendingTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);

                    // The empty marker is compared by identity, so only the exact
                    // TrackInfo2.empty() object counts as no information.
                    boolean hasInfo = ((info != null) && (info != TrackInfo2.empty()));

                    if (hasInfo)
                    {
                        String newLine = System.getProperty("line.separator");

                        if (info.getDescription().length() > 0)
                        {
                            // A non-empty server description is added under the item title after a
                            // blank line.
                            trackTitle = item.title + newLine + newLine + info.getDescription();
                        }
                        else
                        {
                            trackTitle = item.title;
                        }

                        StringBuilder shoutcast = new StringBuilder();

                        // The status block lists online state, current and unique listeners, peak,
                        // maximum and bitrate, one per line; a zero online value reads as offline.
                        shoutcast.append(info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
                        shoutcast.append(newLine);
                        shoutcast.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                        shoutcast.append(newLine);
                        shoutcast.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        shoutcast.append(newLine);
                        shoutcast.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        shoutcast.append(newLine);
                        shoutcast.append(getString(R.string.metadata_bitrate, info.bitrate));

                        trackShoutcast = shoutcast.toString();
                    }
                    else
                    {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }

                    // Artist, album and year are always blank here, so those sections stay hidden;
                    // the description comes from the playlist item, not the server.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;

                    // A freshly opened dialog starts at the top; only onSaveInstanceState stores a
                    // different offset.
                    scrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewHtml(item.url);
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Code 50 is the write-settings screen started by requestWriteSettings; with the grant in
        // place the saved action resumes at the storage-permission step, otherwise the saved
        // values are cleared.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((pendingRequestCode != -1) && (pendingItemIndex != -1))
                {
                    requestTrackPermission(pendingRequestCode, pendingItemIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        // The base class sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending values are cleared after every result, including codes passed to the base
        // class.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The base class inflates the content view, so all view lookups must come after this call.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio282880_activity_title);

        // The control bar comes from a ViewStub; with View.NO_ID the inflated view keeps the id
        // from its own layout instead of taking the stub's.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);

        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);

        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // The list and its layout manager are set up before any playlist work, because refreshList
        // and the receivers use recyclerView without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
        {
            accentColor = AppUtils.getAccentColor(this);
        }

        boolean restoringTrackInfo;

        // Restores the track information dialog state, the status text and the refresh flags saved
        // by onSaveInstanceState, using the same keys.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            // True when a fetch was under way or the dialog was open, which makes the playlist
            // load below accept only a fresh file.
            restoringTrackInfo = ((pendingItem != null) || showingTrackInfo);

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        needsExpand = false;

        // When the manager is not already loading, an expandable playlist is loaded from its saved
        // file and a fixed one is built directly from the resource arrays.
        if (!Audio282880_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio282880_track_types, R.array.Audio282880_track_files);

            if (playlistExpandable)
            {
                needRefresh = true;

                // The maximum age is 0 while track information is being shown or restored,
                // otherwise one day: 1 * 24 * 60 * 60 * 1000 = 86,400,000 ms.
                long maxage = ((showingTrackInfo || restoringTrackInfo) ? 0 : (long)1 * 24 * 60 * 60 * 1000);
                loadPlaylist(maxage);
            }
            else
            {
                // A fixed playlist is built here from the files, titles, descriptions and types
                // arrays and shown at once, with no service round trip.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

                builder.id = "Audio282880/playlist_768761_703316_282880";

                builder = builder.fromResources(this, R.array.Audio282880_track_files, R.array.Audio282880_track_titles, R.array.Audio282880_track_descriptions, R.array.Audio282880_track_types);

                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClass = this.getClass().getName();

                playlist = builder.build();

                refreshList();
            }
        }
        else
        {
            // While the manager is loading, only a fresh start recomputes the refresh flags, since
            // recreation restored them, and the progress is shown again if expansion is running.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio282880_track_types, R.array.Audio282880_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio282880_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadInto(this, contentAdLayout);

        WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null)
        {
            rotation = display.getRotation();
        }

        // Colours are applied first with -1, meaning theme colours; onToolbarSwatchReady applies
        // them again once a swatch is known.
        applyColors(-1);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        savePosition();

        retainedInstance = false;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio282880_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist((long)1 * 24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration change is retaining this instance; onPause sets the flag back
        // to false.
        retainedInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Reading the live scroll offset here lets the reopened dialog return to the same place
        // through scrollY.
        if (showingTrackInfo && (infoDialogView != null))
        {
            View scrollView = infoDialogView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                scrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The bind is skipped while a bind is already pending or connected, which avoids two
        // connections after fast stop and start cycles.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            Intent intent = new Intent("com.weltavik.sdfasfawetqads.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.weltavik.sdfasfawetqads.extra.PLAYER_TYPE", 0);

            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            // cacheBound takes bindService's return value, so a failed bind is not unbound later
            // in onStop.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.weltavik.sdfasfawetqads.broadcast.STATE_CHANGED");

            filter.addAction("com.weltavik.sdfasfawetqads.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.weltavik.sdfasfawetqads.broadcast.POSITION_CHANGED");
            filter.addAction("com.weltavik.sdfasfawetqads.broadcast.TRACK_CHANGED");
            filter.addAction("com.weltavik.sdfasfawetqads.broadcast.ERROR");
            // Each filter also adds CATEGORY_DEFAULT.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.weltavik.sdfasfawetqads.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.weltavik.sdfasfawetqads.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.weltavik.sdfasfawetqads.Audio282880.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.weltavik.sdfasfawetqads.Audio282880.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.weltavik.sdfasfawetqads.Audio282880.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.weltavik.sdfasfawetqads.Audio282880.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.weltavik.sdfasfawetqads.Audio282880.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            registerReceiver(playlistReceiver, filter);
        }

        // When the service is not connected yet, this disables the seek bar, and
        // onServiceConnected syncs it again.
        syncSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio282880_PlaylistManager.isSaving(this))
        {
            savePlaylistFile();
        }

        // The cache scan is cancelled before unbinding, so its loop ends at its next isCancelled
        // check.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        // Unbinding applies once a bind was made, connected or still pending. Both flags are reset
        // so onStart binds again.
        if (serviceBound || serviceBinding)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Each receiver is unregistered and nulled so onStart can register a new one.
        if (audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these view references makes the next sync look the views up again.
        trackTitleView = null;
        seekBar = null;

        // Blinking is stopped and the label forced visible, so a stopped screen never comes back
        // with the time hidden.
        if (blinkTimer != null)
        {
            blinkTimer.stopBlinking();
        }
        if (currentTimeView != null)
        {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Creates the adapter on first use, or swaps the playlist into the existing one, then scrolls
     * to the row saved by savePosition; when needsExpand is set, it starts track 0 if the service
     * is idle.
     */
    private void refreshList()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                PlaylistAdapter.ItemClickListener itemListener = this;
                PlaylistAdapter.ContextMenuListener contextMenuListener = this;
                int resId = R.layout.audio_list_row_audio282880;

                PlaylistAdapter a = new PlaylistAdapter(this, itemListener, contextMenuListener, playlist, resId);
                recyclerView.setAdapter(a);
            }
            else
            {
                PlaylistAdapter defAdapter = (PlaylistAdapter)recyclerView.getAdapter();

                if (defAdapter != null)
                {
                    defAdapter.setPlaylist(playlist);
                }
            }

            // The saved row defaults to 0, so a first run starts at the top.
            SharedPreferences mPrefs = getPreferences(MODE_PRIVATE);

            if (mPrefs != null)
            {
                int listIndex = mPrefs.getInt("listIndex", 0);

                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (needsExpand && (playlist != null) && (audioService != null))
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                // && binds tighter than ||, so playback starts when the service is stopped, or
                // when it is paused on a different list; a paused service on this same list is
                // left alone.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                {
                    playTrack(0);
                }

                needsExpand = false;
            }
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions are ignored; any other position is passed to playTrack.
        if (position >= 0)
        {
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int selectedItemIndex)
    {
        if ((playlist != null) && playlist.isValidIndex(selectedItemIndex))
        {
            AudioItem item = playlist.getItem(selectedItemIndex);

            // menu groups: 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, selectedItemIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, so it is hidden on devices without a phone
            // radio.
            if (contextRingtone && hasTelephony())
            {
                menu.add(1, selectedItemIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (contextNotification)
            {
                menu.add(2, selectedItemIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (contextAlarm)
            {
                menu.add(3, selectedItemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (contextShare)
            {
                menu.add(4, selectedItemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds the share text as title, then artist, album and year in parentheses, then the URL
     * when shown. Title "Song", artist "A" and album "B" give "Song (A, B)". An untitled item
     * falls back to its URL. The result is wrapped in the listening-to string, or is "" when the
     * item has neither title nor URL.
     */
    private String describeItem(AudioItem audioItem)
    {
        String message = "";

        if ((audioItem != null) && (audioItem.title != null) && (audioItem.title.length() > 0))
        {
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;

            boolean hasArtist = ((artist != null) && (artist.length() > 0));
            boolean hasAlbum = ((album != null) && (album.length() > 0));
            boolean hasYear = ((year != null) && (year.length() > 0));

            message = audioItem.title;

            // When only a year is present the suffix is just that year, so "Song" with year "1999"
            // gives "Song (1999)".
            if (hasArtist || hasAlbum || hasYear)
            {
                message += " (";

                if (hasArtist)
                {
                    message += artist;

                    if (hasAlbum)
                    {
                        message += ", " + album;
                    }

                    if (hasYear)
                    {
                        message += ", " + year;
                    }
                }
                else if (hasAlbum)
                {
                    message += album;

                    if (hasYear)
                    {
                        message += ", " + year;
                    }
                }
                else
                {
                    if (hasYear)
                    {
                        message += year;
                    }
                }

                message += ")";
            }

            if (audioItem.showsUrl())
            {
                if (message.length() > 0)
                {
                    message += " ";
                }

                message += audioItem.url;
            }
        }
        else if ((audioItem != null) && (audioItem.url != null) && (audioItem.url.length() > 0))
        {
            message = audioItem.url;
        }

        message = (message.length() > 0) ? getString(R.string.listening_to, message) : "";

        return message;
    }

    /**
     * statusText is updated even when the title view cannot be found, so the text survives in
     * saved state and later comparisons.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * On connect it takes the service, syncs the seek bar and icons, resumes blinking for a paused
     * track of this list, and either adopts the service's list or hands the service this one;
     * disconnect clears only the bound flag.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder is expected to be a ServiceBinder whose serviceRef points at the running
            // service.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();

            serviceBound = true;

            syncSeekBar();

            // A paused track of this list makes the time blink, just as the Paused broadcast
            // would.
            if ((audioService.getState() == AudioService.PlaybackState.Paused) && isPlayingThisPlaylist())
            {
                if (blinkTimer != null)
                {
                    blinkTimer.startBlinking();
                }
            }

            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // When the service holds a non-empty matching list, this screen adopts that very
                // object, so index and order changes are shared; a non-empty list that does not
                // match is left untouched.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter defAdapter = (PlaylistAdapter)recyclerView.getAdapter();

                        if (defAdapter != null)
                        {
                            defAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                if (needsExpand)
                {
                    playTrack(0);
                    needsExpand = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();

            cacheBound = true;

            // The cache file is selected before the scan starts, since the task reads cache
            // entries right away.
            cacheService.selectCache("Audio282880_cache.dat");
            cacheConnection = cacheService;
            cacheTask = new CacheStateTask();
            cacheTask.audio = Audio282880.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Clearing the flag stops onStop from unbinding a connection that has already dropped.
            cacheBound = false;
            cacheConnection = null;
        }
    };
}
