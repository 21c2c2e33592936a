/*
 * Runs a screen that lists one playlist of audio tracks, drives playback through a bound
 * AudioService and mirrors the service's state in a control panel. The panel has a seek bar, play
 * and pause buttons, shuffle and repeat indicators, and a time label that blinks while paused.
 * onStart binds the player and cache services and registers three broadcast receivers; onStop
 * releases each of them, so every bind or register is matched once per start and stop cycle. The
 * playlist is either built straight from resource arrays or, when Playlist.isExpandable allows it,
 * loaded, expanded and saved through Audio282823_PlaylistManager, whose broadcasts install the
 * result and hand it to the service. Per-track context menus cover playback, caching, track-info
 * dialogs and setting a track as ringtone, notification or alarm sound after the needed permission
 * steps. Shuffle and repeat choices live in a shared preferences file and are read again on each
 * use.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Audio282823 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it about
     * the "material" parent on each call.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
    /**
     * A value of -1 means not yet resolved; onCreate fills it from AppUtils.getThemeColor, and the
     * share actions pass it to AppUtils.getIconStyleName for their fallback text.
     */
    int iconStyle = -1;

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    /**
     * Last text given to setTrackTitle. It is saved under "StatusText" so a recreated screen shows
     * the same title, and it is compared with the no_track string before the title is blanked.
     */
    private String statusText;
    /**
     * Set in playerConnection.onServiceConnected and cleared only in onDestroy, not on unbind, so
     * almost every use first tests it for null.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects. CacheRefreshTask reads it from its background thread
     * through the owner reference.
     */
    private AudioCacheService cacheService;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Overwritten from PodcastPreferences in every onStart, so STREAM only holds before the first
     * start.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * A single Toast is reused so that a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * Both colours hold a placeholder until applyThemeColors sets them from the toolbar theme or
     * swatch; the shuffle and repeat indicators tint with one or the other to show on or off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * View references are looked up lazily and cached; onStop clears titleView and seekBar, and
     * playTrackAt clears titleView, so the next use finds them again.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Background colour for the music controls, taken from onToolbarSwatchReady when it reports a
     * colour other than -1.
     */
    private int toolbarColor;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * At most one task per cache connection; onStop cancels it before the cache service is
     * unbound, because the task reads that service.
     */
    private CacheRefreshTask cacheTask;

    /**
     * Content view of the track-info dialog. onCreateDialog inflates it, onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    private static boolean firstLaunch = true;

    /**
     * The list this screen shows. It is replaced by PlaylistManager broadcasts, and by the
     * service's own instance when the two lists are the same, so that both sides share one current
     * index.
     */
    private Playlist playlist;
    /**
     * Alias of cacheService, set when the cache connects and cleared when it disconnects.
     */
    private CacheSession playlistStore;

    /**
     * needRefresh keeps the refresh item in the options menu. refreshSpinning records that a
     * spinner was requested before the menu item existed. refreshPending, when set, makes the next
     * refreshList or service connection start track 0; onCreate sets it to false.
     */
    private boolean needRefresh;
    private boolean refreshSpinning;
    private boolean refreshPending;
    /**
     * Track whose details are being fetched. It is saved as "GettingTrackInfo", so a screen
     * recreated mid-fetch shows the progress dialog again and restarts the fetch.
     */
    AudioItem pendingTrackItem;

    /**
     * The track-info dialog's contents live in these fields rather than only in views, so
     * onSaveInstanceState can store them and onPrepareDialog can rebuild the dialog after
     * recreation.
     */
    boolean showingTrackInfo;
    TrackInfoTask metadataTask;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private MenuItem refreshMenuItem;

    /**
     * True from onRetainCustomNonConfigurationInstance, which runs during a configuration change,
     * until the next onPause resets it.
     */
    private boolean configChanging;

    /**
     * Volatile because it may be read off the main thread. isNewBadHtml compares each live-stream
     * url with it, and it round-trips through the saved instance state.
     */
    volatile String lastBad7Html;

    /**
     * Whether the playlist goes through the PlaylistManager service; onStop and onRestart act only
     * when it is true.
     */
    private boolean playlistExpandable;

    /**
     * Codes 1 to 3 are used both as runtime-permission request codes and as switch keys that map
     * to a ringtone type. Code 50 marks the return from the system write-settings screen and is
     * kept apart from them.
     */
    private static final int REQUEST_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_ALARM_PERMISSION = 3;
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Ids passed to showDialog; onCreateDialog and onPrepareDialog switch on them.
     */
    private static final int DIALOG_SHOW_METADATA = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context-menu group ids. onContextItemSelected switches on the group id, while the item id of
     * each entry carries the playlist position.
     */
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_SET_AS_RINGTONE = 1;
    private static final int CONTEXT_MENU_SET_AS_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_SET_AS_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_PLAY_WHEN_CACHED = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_REWIND = 18;
    private static final int CONTEXT_MENU_CACHE = 11;
    private static final int CONTEXT_MENU_ENQUEUE_CACHE = 12;
    private static final int CONTEXT_MENU_STOP_CACHE_SERVICE = 13;
    private static final int CONTEXT_MENU_DELETE_CACHE = 19;

    /**
     * The sound-type request code and track index waiting on a permission step; -1 in both means
     * nothing is waiting. Every grant, denial or cancel path resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStop unbinds if either is set, so a bind whose callback has not yet come is still
     * released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Holds the return value of bindService, so a bind that failed at once is never unbound.
     */
    private boolean cacheBound;

    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Phase of the blink: each tick applies the current phase and then flips it.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so runnables posted from the fetch listeners run on the main
     * thread where dialogs and views may be touched.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Rotation of the default display when the screen was created; -1 if no display was returned.
     */
    private int displayRotation = -1;

    // Toggles the current time label while the blinker runs
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // When blinkOn is true the label is shown, then the flag flips so the next tick
                // hides it; the stops in onStop and in the receiver set VISIBLE afterwards so the
                // label is not left hidden.
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved first, unless a save is already running, while the list and
        // service state are still intact.
        if (playlistExpandable && !Audio282823_PlaylistManager.isSaving(this)) {
            savePlaylistFile();
        }

        // The task is cancelled before the cache service is unbound because its doInBackground
        // keeps calling that service until it sees the cancel.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unbinds whether the connection arrived or is still pending, and clears both flags so
        // onStart binds afresh.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = serviceBinding = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views are dropped so they are looked up again after a restart; clearing seekBar also
        // ends the progressUpdater loop, which checks it each second.
        titleView = null;
        seekBar = null;
        if (blinker != null)
            blinker.stop();
        if (currentTimeView != null)
            currentTimeView.setVisibility(View.VISIBLE);

        hideRefreshAction();
    }

    /**
     * Receives fetched stream details, possibly off the main thread. It drops the task and pending
     * item at once, then posts the UI work. A null info or the TrackInfo2.empty() instance,
     * compared by identity, gives a title-only dialog. Otherwise a non-empty stream name is added
     * after a blank gap: title "Radio" and stream "Jazz" give "Radio", two line breaks, "Jazz".
     */
    void showTrackInfoFor(final AudioItem wrTrack, final TrackInfo2 wrInfo) {
        metadataTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {

                @Override
                public void run() {

                    // The progress dialog is removed, not just dismissed, so the next showDialog
                    // for it builds a fresh one and runs onPrepareDialog again.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    if (wrInfo == null || wrInfo == TrackInfo2.empty()) {
                        trackInfoTitle = wrTrack.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        final String newline = System.getProperty("line.separator");
                        if (wrInfo.getStreamName().length() > 0) {
                            trackInfoTitle = wrTrack.title + newline + newline + wrInfo.getStreamName();
                        }
                        else {
                            trackInfoTitle = wrTrack.title;
                        }

                        // Five lines follow: online or offline status, current and unique
                        // listeners, peak, maximum and bitrate, each filled from a format string
                        // resource.
                        trackInfoShoutcast = (wrInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                                + newline +
                                getString(R.string.metadata_current_listeners, wrInfo.currentListeners, wrInfo.uniqueListeners)
                                + newline +
                                getString(R.string.metadata_peak_listeners, wrInfo.peakListeners)
                                + newline +
                                getString(R.string.metadata_max_listeners, wrInfo.maxListeners)
                                + newline +
                                getString(R.string.metadata_bitrate, wrInfo.bitrate);
                    }

                    // Stream details carry no artist, album or year, so those sections are blank
                    // and onPrepareDialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = wrTrack.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_METADATA);
                    isNewBadHtml(wrTrack.url);
                }
            });
        }
    }

    /**
     * Asks the PlaylistManager service to load the saved JSON playlist with the given maximum age
     * in milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * to PlaylistManagerReceiver. Example: onCreate passes 86400000, which is 24 hours.
     */
    private void loadPlaylistFile(long maxAgeMillisecs) {
        Intent svcIntent = new Intent("com.weltavik.sdfasfawetqads.Audio282823.PlaylistManager.action.LOAD", null, this, Audio282823_PlaylistManager.class);
        svcIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", "Audio282823_playlist.json");
        svcIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(svcIntent);
    }

    /**
     * Background pass that reconciles each playlist entry's cache record with the files on disk
     * and with the player's state. owner must be set before execute, as cacheConnection does. The
     * result is true when any record was changed, and onPostExecute then redraws the list.
     */
    final class CacheRefreshTask extends AsyncTask<Object, Void, Boolean> {

        Audio282823 owner;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Boolean doInBackground(Object... params) {

            // Despite its name, this flag means that some cache record was changed during the
            // pass.
            boolean newPageFound = false;
            // The playlist and player are read once, so the walk uses one consistent pair.
            final Playlist wrPlaylist = owner.playlist;
            final AudioService wrService = owner.audioService;

            // Nothing can be checked before the playlist is built and the cache service is
            // connected, so the pass reports no change.
            if (wrPlaylist == null || owner.cacheService == null) {
                newPageFound = false;
            }
            else {
                // The two settings are read once, so a single pass uses the same values for every
                // entry.
                final boolean cleanupEnabled = CacheSettings.isCleanupEnabled();
                final boolean queueEnabled   = CacheSettings.isQueueEnabled();

                if (wrService != null) {
                    // The current item is taken only when the service plays this same list;
                    // otherwise AudioItem.empty() is compared instead.
                    boolean samePlaylist = wrPlaylist.isSameAs(wrService.getPlaylist());
                    AudioItem currentTrack = samePlaylist ? wrService.getCurrentItem() : AudioItem.empty();
                    int maxIndex = wrPlaylist.size();

                    // isCancelled is checked on each step so the cancel in onStop ends the walk
                    // early.
                    for (int i = 0; i < maxIndex && !isCancelled(); i++) {
                        AudioItem wrPlaylistItem = wrPlaylist.getItem(i);
                        if (wrPlaylistItem != null) {
                            String path = wrPlaylistItem.url;
                            boolean isCurrentTrack = wrPlaylistItem.isSameTrack(currentTrack);

                            if (owner.cacheService.hasItem(path)) {
                                CacheItem item = owner.cacheService.getCacheItem(path);
                                if (item.downloaded) {
                                    // A record marked downloaded stays so only when cleanup is
                                    // enabled and the file at getPath exists; in every other case
                                    // it is reset to not downloaded. Example: cleanup on and the
                                    // file deleted gives found false, setDownloaded(path, false),
                                    // and a change is reported.
                                    boolean found = (cleanupEnabled && owner.cacheService != null && path != null && path.length() > 0 && new File(owner.cacheService.getPath(path)).exists());
                                    if (!found) {
                                        newPageFound = true;
                                        owner.cacheService.setDownloaded(path, false);
                                    }
                                }

                                CacheItem.CacheState state = item.state;
                                // If queueing is off or the entry is not QUEUED, a PLAYING or
                                // STREAMING record for a track the service is not on is set to
                                // STOPPED. A queued entry with queueing on starts its download
                                // when it is cacheable and not live, using the same flags as the
                                // enqueue menu action.
                                if (!queueEnabled || state != CacheItem.CacheState.QUEUED) {
                                    if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrentTrack)) {
                                        newPageFound = true;
                                        owner.cacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                    }
                                }
                                else if (wrPlaylistItem.isCacheable() && !wrPlaylistItem.type.isLive()) {
                                    owner.cacheService.startDownload(wrPlaylistItem.url, false, false);
                                }
                            }

                            // The current track's record is set to match the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. This reports a change
                            // even when the state was already the same.
                            if (samePlaylist && isCurrentTrack) {
                                if (wrService.isPlaying()) {
                                    newPageFound = true;
                                    if (wrService.isStreaming()) {
                                        owner.cacheService.setStatus(path, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        owner.cacheService.setStatus(path, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else if (wrService.isPaused()) {
                                    newPageFound = true;
                                    owner.cacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a connected player, only the downloaded-file check can run.
                    int maxIndex = wrPlaylist.size();

                    for (int i = 0; i < maxIndex && !isCancelled(); i++) {
                        AudioItem wrPlaylistItem = wrPlaylist.getItem(i);
                        if (wrPlaylistItem != null) {
                            String path = wrPlaylistItem.url;
                            if (owner.cacheService.hasItem(path)) {
                                CacheItem item = owner.cacheService.getCacheItem(path);
                                if (item.downloaded) {
                                    boolean found = (cleanupEnabled && owner.cacheService != null && path != null && path.length() > 0 && new File(owner.cacheService.getPath(path)).exists());
                                    if (!found) {
                                        newPageFound = true;
                                        owner.cacheService.setDownloaded(path, false);
                                    }
                                }
                            }
                        }
                    }
                }

            }

            return newPageFound;
        }

        @Override
        protected final void onPostExecute(final Boolean result) {
            // The list is redrawn only for a pass that finished, changed something and still has a
            // view to redraw.
            if (!isCancelled() && result && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reschedules itself every 1000 ms while the service reports playing; it stops by itself once
     * playback stops or onStop clears seekBar.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the position is unknown; the bar receives -1 as given and the label
                    // shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio282823_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Set toolbar title
        setToolbarTitle(R.string.Audio282823_activity_title);

        // Inflate music controls panel
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The music controls are inflated from the stub; with NO_ID as the inflated id, the
        // inflated root keeps the id from its own layout.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Setup buttons
        if (playButton == null) { playButton = (ImageButton) findViewById(R.id.play); }
        // All control buttons route to onClick, which tells them apart by view id.
        if (playButton != null) { playButton.setOnClickListener(this); }

        if (pauseButton == null) { pauseButton = (ImageButton) findViewById(R.id.pause); }
        if (pauseButton != null) { pauseButton.setOnClickListener(this); }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        // RecyclerView setup
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the list's own size, which lets RecyclerView skip some layout passes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Icon style
        if (iconStyle == -1) {
            iconStyle = AppUtils.getThemeColor(this);
        }

        // Restore saved instance
        boolean restoringTrackInfo = false;
        // Restores the state written by onSaveInstanceState under the same keys. A saved pending
        // track marks that a track-info fetch was running when the screen went away.
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBad7Html = bundle.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) restoringTrackInfo = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

            statusText = bundle.getString("StatusText");
            // A restored title is pushed back to the label at once, before any service broadcast
            // arrives.
            if (statusText != null) setTrackTitle(statusText);

            refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
            needRefresh = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        // --- Playlist handling ---
        refreshPending = false;
        // When the manager is not already loading, the playlist source is decided now. An
        // expandable playlist is loaded from file with a one-day maximum age, or with 0 when a
        // track-info dialog is being shown or restored. The result arrives later by broadcast.
        if (!Audio282823_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio282823_track_types, R.array.Audio282823_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long cacheMillis = !(showingTrackInfo || restoringTrackInfo) ? 86400000L : 0;
                loadPlaylistFile(cacheMillis);
            }
            else {
                // A fixed playlist is built synchronously from the four resource arrays, takes the
                // saved shuffle and repeat modes, and is shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio282823/playlist_768761_703316_282823";
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio282823_track_files, R.array.Audio282823_track_titles,
                        R.array.Audio282823_track_descriptions, R.array.Audio282823_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.activityClass = getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        }
        else {
            // A load is already running, for example after recreation, so its broadcast will
            // deliver the list. Only a fresh start recomputes expandability; a restored screen
            // keeps the saved value.
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio282823_track_types, R.array.Audio282823_track_files);
                needRefresh = playlistExpandable;
            }
            // Spinner requested now; if the menu does not yet exist, showRefreshAction only
            // records the request.
            if (Audio282823_PlaylistManager.isExpanding(this)) showRefreshAction();
        }

        // Volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        // Display rotation
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Rotation is recorded only when the window manager returns a display.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Apply theme colors
        applyThemeColors(-1);
    }

    /**
     * True only when the service and the playlist both exist and the playlist matches the
     * service's list. It gates seeking, the prev and next commands, the play or pause state and
     * every AudioServiceReceiver update.
     */
    private boolean isPlayingOurPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Reads "REPEAT_MODE", with OFF as default, from the shared "AudioActivity" preferences file.
     * Enum.valueOf throws on an unknown name rather than returning null, so the fallbacks to the
     * playlist, the service or OFF apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.weltavik.sdfasfawetqads.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, with the key "PLAYLIST_MODE" and SEQUENTIAL as default and as
     * last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.weltavik.sdfasfawetqads.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Built once per menu: share is pinned to the bar or removed, and refresh is kept only when
     * the playlist can be expanded. The refresh item is kept in a field so later spinner calls can
     * reach it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share menu item
        if (shareActionEnabled) {
            // Pehle menu item find karein
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Agar disabled hai to menu se hata dein
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // An expand that started before the menu existed left refreshSpinning set; the spinner
            // is started now that the item is there.
            if (refreshSpinning) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Expands the refresh item's action view as a spinner. If the menu item does not exist yet, it
     * sets refreshSpinning so onCreateOptionsMenu starts the spinner later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
        else {
            refreshSpinning = true;
        }
    }

    /**
     * Collapses the spinner if the item exists, and always cancels any spinner request still
     * waiting for the menu.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to the screen, an expandable playlist is refreshed according to the manager's
        // last status: EXPANDED triggers a new expand, SAVED reloads the file with a 24-hour
        // maximum age, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refreshAds();
            PlaylistStatus status = Audio282823_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long cacheMillis = 86400000L;
                loadPlaylistFile(cacheMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position and playlist state are written on every pause; configChanging is reset
        // because onRetainCustomNonConfigurationInstance sets it only during a configuration
        // change.
        saveListState();
        configChanging = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A running track-info fetch is cancelled so its listener does not post dialog work to a
        // destroyed screen.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Records the text for saving even when the label view is missing, so it can be shown after
     * recreation.
     */
    private void setTrackTitle(final String title) {
        statusText = title;

        if (titleView == null) titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * The first call creates the adapter, with this screen as both click and context-menu
     * listener; later calls only swap in the current playlist. The list then scrolls to the
     * "listIndex" written by saveListState, 0 if none.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio282823));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int scrollPos = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(scrollPos);
                }
            }
            // A pending start plays track 0 only when the service is stopped, or paused on another
            // list; paused on this same list, nothing restarts. The flag is cleared only here, so
            // with no service yet it waits for onServiceConnected.
            if (refreshPending && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Looks the seek bar up again on each call and enables it only while the service plays this
     * playlist. A prepared player sets the maximum to the duration and fills both time labels,
     * with -1 shown as "0:00". It restarts the one-second progress loop while playing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingOurPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    if (titleView == null) {
                        setTrackTitle(audioService.getTitle());
                    }

                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int wrTotalTime = audioService.getDuration();
                    if (wrTotalTime != -1) {
                        setTotalTime(TimeFormatter.format(wrTotalTime));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // User drags seek the service only while it plays this playlist, but the
                // current-time label follows the thumb in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingOurPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override public void onStopTrackingTouch(SeekBar seekBar) {}
                });

                // Update icons
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Exactly one of the two buttons is visible. Pause shows only while playing this playlist: if
     * the service plays another screen's list, isPlaying is true but play stays visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingOurPlaylist();

        // Handle play button visibility
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Handle pause button visibility
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A missing telephony manager counts as having a phone; only PHONE_TYPE_NONE gives false. The
     * result hides the ringtone menu entry and refuses ringtone setting.
     */
    private boolean hasPhoneService() {
        TelephonyManager wrTxMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (wrTxMgr == null || wrTxMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void setCurrentTime(final String timeStr) {
        if (currentTimeView == null)
            currentTimeView = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(timeStr);
        }
    }

    private void setTotalTime(final String timeStr) {
        if (totalTimeView == null)
            totalTimeView = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(timeStr);
        }
    }

    /**
     * Null or empty messages are ignored; otherwise the shared toast gets the new text and is
     * shown again.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending track is stored only when present, so a missing key on restore means no
        // fetch was running.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog's scroll view; if the dialog is closed,
        // the field is not saved and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * The preferred player type is reloaded first, then the services are bound and receivers
     * registered; each step is guarded so a second start without a stop does not repeat it.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        // The START intent carries player type 0, and BIND_AUTO_CREATE creates the service if
        // needed. serviceBinding covers the gap until onServiceConnected.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent svcIntent = new Intent("com.weltavik.sdfasfawetqads.audio.action.START", null, this, AudioService.class);
            svcIntent.putExtra("com.weltavik.sdfasfawetqads.extra.PLAYER_TYPE", 0);
            bindService(svcIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Five player actions are received: state, now-playing text, position, track change and
        // error.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.weltavik.sdfasfawetqads.broadcast.STATE_CHANGED");
            filter.addAction("com.weltavik.sdfasfawetqads.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.weltavik.sdfasfawetqads.broadcast.POSITION_CHANGED");
            filter.addAction("com.weltavik.sdfasfawetqads.broadcast.TRACK_CHANGED");
            filter.addAction("com.weltavik.sdfasfawetqads.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.weltavik.sdfasfawetqads.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.weltavik.sdfasfawetqads.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // PlaylistManager results are received here: loaded, not loaded, saved, expanded and
        // error.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.weltavik.sdfasfawetqads.Audio282823.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.weltavik.sdfasfawetqads.Audio282823.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.weltavik.sdfasfawetqads.Audio282823.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.weltavik.sdfasfawetqads.Audio282823.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.weltavik.sdfasfawetqads.Audio282823.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Called before any service connection exists, so it usually disables the bar;
        // onServiceConnected calls it again once the service is known.
        updateSeekBar();
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // The service object is taken from the reference held by the binder, so this code
            // works only with a binder of the local ServiceBinder type.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            // A service paused on this list is shown by blinking the time label.
            switch (audioService.getPlaybackState()) {
                case Paused:
                    if (blinker != null && isPlayingOurPlaylist())
                        blinker.start();
                    break;
                default:
                    break;
            }

            // An empty service receives this playlist without autoplay. If the service already
            // holds the same list, its instance replaces ours, and the adapter too, so current
            // index and state are shared. A different list in the service is left alone.
            if (playlist != null && audioService != null) {
                final Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(serviceList)) {
                    playlist = serviceList;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // Playback requested before the service was ready starts now from track 0.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // Indicators are refreshed from the saved preferences, not from the service's modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps the old reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connect the cache store for this screen is selected, then one CacheRefreshTask runs to
     * bring the cache records in line with the playlist and the player.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Get the Service Instance
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.selectCache("Audio282823_cache.dat");
            playlistStore = cacheService;
            cacheTask = new CacheRefreshTask();
            cacheTask.owner = Audio282823.this;
            cacheTask.execute();
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            playlistStore = null;
        }
    };

    // Moves the new playlist to the track the service is currently on, then hands it to the service
    private void adoptServicePosition(Playlist newPlaylist) {
        // If the service already plays a different list that is not the same as the new one, the
        // method returns and the service keeps its list. Otherwise the service's index is kept
        // when it still points at the current item; else the current item is looked up in the new
        // list, first with indexOf, then by url. Example: service index 3 holding another item
        // leads to a search, and a miss gives -1 and leaves the new list's index as it was.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.checkConsistency();
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(current.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied even when its list matches the old
                // playlist, in which case the index step is skipped.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // Reached also when the service has no playlist at all; the new list is handed over
            // with startIndex 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // SHUFFLE changes only the tint and keeps whatever drawable is already set; the other
            // modes reset the drawable and use the inactive tint.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, final String message) {
        Playlist serviceList = null;
        // Turning shuffle on reshuffles the local list. The service's list is reshuffled only when
        // it does not already contain every item of the local list, or when there is no local
        // list.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        if (audioService != null)
            serviceList = audioService.getPlaylist();
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !serviceList.containsAll(playlist)))
                serviceList.shuffle();
        }
        this.updateShuffleIcon(shuffleMode);

        // commit writes synchronously, so getShuffleMode calls that follow read the new value.
        SharedPreferences prefs = getSharedPreferences("com.weltavik.sdfasfawetqads.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // Each mode picks a drawable and a tint: OFF uses the inactive colour, while
            // ONE_TRACK, with the repeat-one icon, and ALL_TRACKS use the active colour.
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service receives the mode first, then the local list, then the icon and the
     * "REPEAT_MODE" preference, so later reads of getRepeatMode agree.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getSharedPreferences("com.weltavik.sdfasfawetqads.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Needs mounted external storage and a valid track index. Live streams are refused, and so is
     * a ringtone on a device without phone service. Otherwise SetRingtoneService gets the item,
     * the playlist folder and the RingtoneManager type, and its outcome is broadcast to
     * SetRingtoneReceiver.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent svcIntent = new Intent(this, SetRingtoneService.class);
                        svcIntent.putExtra("com.weltavik.sdfasfawetqads.SetRingtoneService.AUDIO_ITEM", item);
                        svcIntent.putExtra("com.weltavik.sdfasfawetqads.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        svcIntent.putExtra("com.weltavik.sdfasfawetqads.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(svcIntent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException. setAsSound receives only those three from the request-code
     * switches.
     */
    private String getSoundTypeName(final int soundType) {
        String name;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return name;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // --- Playlist mode ---
        MenuItem playlistMenu = menu.findItem(R.id.shuffle_mode);
        if (playlistMenu != null) {
            SubMenu subMenu = playlistMenu.getSubMenu();
            if (subMenu != null) {
                MenuItem checkItem = subMenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on
                );
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }
        // --- Repeat mode ---
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                int checkedItemId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // A mode with no case of its own falls back to checking the "off" entry.
                switch (repeatMode) {
                    case OFF:
                        checkedItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedItemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns "audio_event", the lower-cased "Audio" plus a suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The playlist is passed through the manager's static setCurrentPlaylist rather than in the
     * intent, so it must be set before the service starts; the manager reports back with
     * PLAYLIST_SAVED.
     */
    private void savePlaylistFile() {
        Intent svcIntent = new Intent("com.weltavik.sdfasfawetqads.Audio282823.PlaylistManager.action.SAVE", null, this, Audio282823_PlaylistManager.class);
        svcIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", "Audio282823_playlist.json");
        Audio282823_PlaylistManager.setCurrentPlaylist(playlist);
        startService(svcIntent);
    }

    /**
     * The manager expands the four resource arrays into a playlist, starting from a builder with
     * this screen's id and modes, then saves it. The application context keeps the intent
     * independent of this screen. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status hides it.
     */
    private void expandPlaylist() {
        Intent svcIntent = new Intent("com.weltavik.sdfasfawetqads.Audio282823.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio282823_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio282823/playlist_768761_703316_282823";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClass = getClass().getName();
        Audio282823_PlaylistManager.setCurrentPlaylist(expander.build());

        svcIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILES_RES_ID", R.array.Audio282823_track_files);
        svcIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio282823_track_titles);
        svcIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio282823_track_descriptions);
        svcIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio282823_track_types);
        svcIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", "Audio282823_playlist.json");
        svcIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(svcIntent);

        showRefreshAction();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the system write-settings screen: if writing is now allowed and a request is
        // waiting, the flow moves on to the storage permission; otherwise the waiting request is
        // dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    requestStorageThenSet(pendingRequestCode, pendingTrackIndex);
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {
        // Before Android M the permission is granted at install, so there is nothing to ask.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this playlist to the service and starts it at the playlist's current
            // index, or 0 without a playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    svcIntent.putExtra("com.weltavik.sdfasfawetqads.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    svcIntent.putExtra("com.weltavik.sdfasfawetqads.extra.PLAYER_TYPE", 0);
                    startService(svcIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // While the service plays this list the command goes to the service; otherwise
                // only the local cursor moves and the list is redrawn to show it.
                if (isPlayingOurPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingOurPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The button toggles between the two modes and announces the new one in a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Each press cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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
     * The group id picks the action and the item id is the playlist position set in
     * onCreateItemContextMenu. An item id of -1 goes straight to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled = true;
        int trackIndex = menuItem.getItemId();
        // The three sound actions run only while enabled. With write-settings access they go to
        // the storage step; without it, the system settings screen comes first.
        if (trackIndex != -1) {
            switch (menuItem.getGroupId()) {
                case CONTEXT_MENU_SET_AS_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings())
                            requestStorageThenSet(REQUEST_RINGTONE_PERMISSION, trackIndex);
                        else
                            requestWriteSettingsThenSet(REQUEST_RINGTONE_PERMISSION, trackIndex);
                    }
                    break;
                case CONTEXT_MENU_SET_AS_NOTIFICATION_SOUND:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings())
                            requestStorageThenSet(REQUEST_NOTIFICATION_PERMISSION, trackIndex);
                        else
                            requestWriteSettingsThenSet(REQUEST_NOTIFICATION_PERMISSION, trackIndex);
                    }
                    break;
                case CONTEXT_MENU_SET_AS_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings())
                            requestStorageThenSet(REQUEST_ALARM_PERMISSION, trackIndex);
                        else
                            requestWriteSettingsThenSet(REQUEST_ALARM_PERMISSION, trackIndex);
                    }
                    break;
                // With the cache service bound the download starts directly, passing true as the
                // last flag; otherwise the DOWNLOAD intent starts the service with AUTOPLAY true.
                // Live and non-cacheable tracks are skipped.
                case CONTEXT_MENU_CACHE:
                    if (playlist != null) {
                        AudioItem wrTrack = playlist.getItem(trackIndex);
                        if (wrTrack != null && wrTrack.isCacheable() && !wrTrack.type.isLive()) {
                            if (cacheService != null) cacheService.startDownload(wrTrack.url, false, true);
                            else {
                                Intent svcIntent = new Intent("com.weltavik.sdfasfawetqads.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                svcIntent.putExtra("com.weltavik.sdfasfawetqads.extra.FROM_URI", wrTrack.url);
                                svcIntent.putExtra("com.weltavik.sdfasfawetqads.extra.AUTOPLAY", true);
                                startService(svcIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Same as the cache action, but the last flag and AUTOPLAY are false, so the track
                // is downloaded without playing it.
                case CONTEXT_MENU_ENQUEUE_CACHE:
                    if (playlist != null) {
                        AudioItem wrTrack = playlist.getItem(trackIndex);
                        if (wrTrack != null && wrTrack.isCacheable() && !wrTrack.type.isLive()) {
                            if (cacheService != null) cacheService.startDownload(wrTrack.url, false, false);
                            else {
                                Intent svcIntent = new Intent("com.weltavik.sdfasfawetqads.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                svcIntent.putExtra("com.weltavik.sdfasfawetqads.extra.FROM_URI", wrTrack.url);
                                svcIntent.putExtra("com.weltavik.sdfasfawetqads.extra.AUTOPLAY", false);
                                startService(svcIntent);
                            }
                        }
                    }
                    break;
                // Cancels the track's download only when the cache service is bound; there is no
                // intent fallback here.
                case CONTEXT_MENU_STOP_CACHE_SERVICE:
                    if (playlist != null && cacheService != null) {
                        AudioItem wrTrack = playlist.getItem(trackIndex);
                        if (wrTrack != null) {
                            cacheService.cancelDownload(wrTrack.url);
                        }
                    }
                    break;
                case CONTEXT_MENU_PLAY:
                    this.playTrackAt(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case CONTEXT_MENU_PLAY_WHEN_CACHED:
                    this.playTrackAt(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop go to the service only when it holds this same list and the index
                // is available. Autoplay is switched off first so the command does not start the
                // next track.
                case CONTEXT_MENU_PAUSE:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isIndexAvailable(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case CONTEXT_MENU_STOP:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isIndexAvailable(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // When the service plays this list, the player is sought to 0 and the cached
                // progress reset. Otherwise only the cached progress is reset, and only if the
                // cache service is bound. The list is redrawn when either path ran.
                case CONTEXT_MENU_REWIND:
                    if (audioService != null && playlist != null) {
                        boolean rewound = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isIndexAvailable(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUrl(trackIndex), 0);
                            }
                            rewound = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUrl(trackIndex), 0);
                            rewound = true;
                        }
                        if (rewound) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_DELETE_CACHE:
                    if (playlist != null) {
                        AudioItem wrTrack = playlist.getItem(trackIndex);
                        if (wrTrack != null) {
                            if (cacheService != null) cacheService.deleteCachedFile(wrTrack.url);
                            else {
                                Intent svcIntent = new Intent("com.weltavik.sdfasfawetqads.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                svcIntent.putExtra("com.weltavik.sdfasfawetqads.extra.FROM_URI", wrTrack.url);
                                startService(svcIntent);
                            }
                        }
                    }
                    break;
                // Only the pending track is recorded here; the fetch itself starts in
                // onPrepareDialog when the progress dialog is prepared.
                case CONTEXT_MENU_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem wrTrack = playlist.getItem(trackIndex);
                        if (wrTrack != null) {
                            wrTrack.type.isLive();
                            pendingTrackItem = wrTrack;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case CONTEXT_MENU_SHARE:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        String text = "";
                        if (playlist != null) {
                            AudioItem wrTrack = playlist.getItem(trackIndex);
                            if (wrTrack != null) {
                                text = buildNowPlayingText(wrTrack);
                                // When buildNowPlayingText yields nothing, the share text falls
                                // back to listening_to with the icon-style name.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppUtils.getIconStyleName(this, iconStyle));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(menuItem);
                    break;
            }
        }
        else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * The pending code and index are stored first because the dialog buttons and
     * onRequestPermissionsResult read them later. Without storage permission, a rationale dialog
     * or a direct request follows; with it, the sound is set at once.
     */
    private void requestStorageThenSet(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Check if the WRITE_EXTERNAL_STORAGE permission is granted
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Check if we should show the rationale for requesting it
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The positive button asks again with the stored code; negative or cancel drops
                // the waiting request.
                showChoiceDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int choice) {
                        switch (choice) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the permission again
                                ActivityCompat.requestPermissions(Audio282823.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Handle denial
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // Request the permission directly
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission is already granted
            // Proceed with the operation
            switch (requestCode) {
                // Each request code maps to its RingtoneManager type; a code outside the three
                // does nothing.
                case REQUEST_RINGTONE_PERMISSION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_PERMISSION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_PERMISSION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Reset pending request codes if not waiting for user action
            pendingRequestCode = -1;
            // Cleared because nothing is left to wait for once the sound has been set.
            pendingTrackIndex = -1;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // OK and cancel both clear showingTrackInfo, so a closed dialog is not saved and shown
            // again after recreation.
            case DIALOG_SHOW_METADATA:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder.setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog wrProgressDialog = new ProgressDialog(this);
                dialog = wrProgressDialog;
                wrProgressDialog.setMessage(getString(R.string.getting_track_info));
                wrProgressDialog.setIndeterminate(true);
                // Cancelling cancels the fetch only when one exists; removing the dialog makes the
                // next showDialog build it anew.
                wrProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section, whether artist, album, year, stream status or description, shows its
        // heading, divider and text only when its field is non-empty, and hides all three
        // otherwise. An empty title shows the track_has_no_title string.
        if (id == DIALOG_SHOW_METADATA) {
            // Update the metadata info
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleView.setText(trackInfoTitle);
                    else
                        titleView.setText(getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line    = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line    = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line    = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView scView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (scView != null) {
                        scView.setText(trackInfoShoutcast);
                        scView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (scView != null) {
                        scView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line    = trackInfoView.findViewById(R.id.description_line);
                final TextView descView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (descView != null) {
                        descView.setText(trackInfoDescription);
                        descView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The saved scroll offset is applied after the next layout pass;
                            // scrolling before the text is laid out would have no effect.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (descView != null) {
                        descView.setVisibility(View.GONE);
                    }
                }
            }

        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Preparing the progress dialog is what starts the fetch, so a restored dialog fetches
            // again.
            final AudioItem wrTrack = pendingTrackItem;

            if (wrTrack != null) {
                // Live streams are queried with MetadataTask only when their url differs from
                // lastBad7Html; a url equal to it gives the title-only dialog at once.
                if (wrTrack.type.isLive()) {
                    if (isNewBadHtml(wrTrack.url)) {
                        pendingTrackItem = wrTrack;
                        MetadataTask task = new MetadataTask(new Audio282823FetchListener(this, wrTrack));
                        metadataTask = task;
                        task.execute(wrTrack.url);
                    }
                    else {
                        showTrackInfoFor(wrTrack, TrackInfo2.empty());
                    }
                }
                else {
                    // Recorded tracks read their tags through the TrackInfoListener, which
                    // forwards to Audio282823TrackInfoListener. Asset files are opened from the
                    // app's assets, and every other track goes through RemoteInfoTask with its
                    // url.
                    pendingTrackItem = wrTrack;
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo wrInfo) {
                            new Audio282823TrackInfoListener(Audio282823.this, wrTrack).onTrackInfo(wrInfo);
                        }
                    };
                    if (wrTrack.isAssetFile()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        metadataTask = assetTask;
                        try {
                            String url = wrTrack.url;
                            // A non-empty playlist folder is put in front of the asset name:
                            // folder "music" and url "a.mp3" open "music/a.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                url = new StringBuilder(folder).append("/").append(url).toString();
                            }
                            assetTask.execute(getAssets().openFd(url));
                        }
                        catch (IOException ioe) {
                            // If the asset cannot be opened, the fetch is dropped and a dialog
                            // with only the title is shown, posted to the main thread.
                            ioe.printStackTrace();
                            metadataTask = null;
                            pendingTrackItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        trackInfoTitle = wrTrack.title;
                                        trackInfoArtist = trackInfoAlbum = trackInfoYear = trackInfoShoutcast = trackInfoDescription = "";
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_SHOW_METADATA);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        metadataTask = remoteTask;
                        remoteTask.execute(wrTrack.url);
                    }
                }
            }
            else {
                // With no pending track there is nothing to fetch, so the progress dialog removes
                // itself on the next loop pass.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * The index is set on the playlist before it is handed over, so the service and the list agree
     * on the current track. The track is read from the adapter; without an adapter or an item, or
     * without a service, nothing plays. If the connection is not up, the same intent also binds,
     * and onServiceConnected finishes the UI update.
     */
    private void playTrackAt(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem wrTrack = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            wrTrack = (AudioItem) adapter.getItem(trackIndex);
        }
        if (wrTrack != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                svcIntent.putExtra("com.weltavik.sdfasfawetqads.extra.TRACK_INDEX", trackIndex);
                startService(svcIntent);
                // Cleared so the title label is looked up again on its next use.
                titleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(svcIntent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateSeekBar();
                }
            }
        }
    }

    @Override
    public final void onItemClick(int trackIndex) {
        // Negative positions, such as a row that is no longer in the list, are ignored.
        if (trackIndex >= 0) {
            playTrackAt(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Entries are added only for a valid position, each with the position as item id. Track
        // info needs a non-null item, and ringtone also needs phone service.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track == null) {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            else {
                menu.setHeaderTitle(track.title);
                int groupId;
                groupId = CONTEXT_MENU_TRACK_INFO;
                menu.add(groupId, position, 0, R.string.audio_context_menu_track_info);
            }

            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(CONTEXT_MENU_SET_AS_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(CONTEXT_MENU_SET_AS_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(CONTEXT_MENU_SET_AS_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            // There is no lookup behind this entry; it always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The shuffle entries leave handled false, so the super implementation is consulted
            // after the mode changes.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat entries act only when a playlist exists; without one they fall through to
            // super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // The scroll position is saved before expanding so refreshList can return to it when
            // the new list arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String activityText = "";
                String text = "";
                // A prepared player supplies the title, wrapped in listening_to unless it is empty
                // or the no_track string, plus the url when the item allows it. Otherwise the
                // playlist's current item is used, and an empty result falls back to the
                // icon-style name.
                if (audioService != null && audioService.isPrepared()) {
                    text = audioService.getTitle();
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, text);
                    else
                        text = "";
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.showUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current.url;
                    }
                }
                else if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        text = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                activityText = text;
                if (activityText.length() == 0) {
                    activityText = getString(R.string.listening_to, AppUtils.getIconStyleName(this, iconStyle));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, activityText);
                startActivity(shareIntent);
                handled = true;
                break;
        }
        if (!handled)
            handled = super.onOptionsItemSelected(menuItem);
        return handled;
    }

    /**
     * The title comes first, then any artist, album and year in parentheses, then the url when
     * shown. For example, "Song", "Art" and "Alb" give "Song (Art, Alb)". Without a title, only
     * the url is used, or an empty string. A non-empty result is wrapped in the listening_to
     * string.
     */
    private String buildNowPlayingText(AudioItem wrItem) {
        String itemText = "";
        if (wrItem != null) {
            itemText = wrItem.title;
            if (itemText == null || itemText.length() <= 0) {
                if (wrItem.url != null && wrItem.url.length() > 0)
                    itemText = wrItem.url;
                else
                    itemText = "";
            }
            else {
                String artist = wrItem.artist;
                String album = wrItem.album;
                String year = wrItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    itemText += " (";
                    if (hasArtist) {
                        itemText += artist;
                        if (hasAlbum) {
                            itemText += ", " + album;
                        }
                        if (hasYear) {
                            itemText += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        itemText += album;
                        if (hasYear) {
                            itemText += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        itemText += year;
                    }
                    itemText += ")";
                }
                // A title-based text gets a space and then the url after any parentheses when
                // showUrl allows it; a text made of the url alone does not check showUrl.
                if (wrItem.showUrl()) {
                    if (itemText.length() > 0) {
                        itemText += " ";
                    }
                    itemText += wrItem.url;
                }
            }
        }
        return itemText.length() > 0 ? getString(R.string.listening_to, itemText) : "";
    }

    /**
     * -1 asks for the colours to be derived from the toolbar theme attribute, and if that
     * attribute is 0 the previous active colour stays. Any other value is used as the active
     * colour. The inactive colour is the theme's secondary colour, with the active colour as
     * fallback.
     */
    private void applyThemeColors(final int themeColor) {
        if (themeColor == -1) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                this.activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeFor(this, theme));
            }
        }
        else {
            this.activeColor = themeColor;
        }
        inactiveColor = this.activeColor;
        int currentTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (currentTheme != 0) {
            // Inactive indicators use the theme's secondary color
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeFor(this, currentTheme), activeColor);
        }
        // Play, pause, prev, next and the time labels take the active colour. Shuffle and repeat
        // start inactive until updateShuffleIcon and updateRepeatIcon tint them by mode.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeColor);
        }

        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(activeColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView miniTimeText = (TextView) findViewById(R.id.time_total);
        if (miniTimeText != null) {
            miniTimeText.setTextColor(activeColor);
        }
    }

    /**
     * One click listener serves both buttons, so callers must branch on the button constant they
     * receive; back or outside taps go to the cancel listener.
     */
    private void showChoiceDialog(String prompt, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.
                setMessage(prompt).
                setPositiveButton(android.R.string.ok, clickListener).
                setNegativeButton(android.R.string.cancel, clickListener).
                setOnCancelListener(cancelListener).
                create().
                show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Stores the waiting request, then offers the system write-settings screen for this package.
     * The result returns through onActivityResult with code 50, and a refusal or cancel drops the
     * request.
     */
    private void requestWriteSettingsThenSet(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Ask the user whether to enable the write settings permission
        showChoiceDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int choice) {
                switch (choice) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent wrIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        wrIntent.setData(Uri.parse("package:com.weltavik.sdfasfawetqads"));
                        Audio282823.this.startActivityForResult(wrIntent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;

                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * True for any non-null url that differs from lastBad7Html; a null url gives false.
     */
    private boolean isNewBadHtml(String url) {
        return (url != null && !url.equals(lastBad7Html));
    }

    /**
     * Saves the first fully visible row, 0 when none is, along with the playlist's player-state
     * name and current index. commit writes at once, before the screen can be killed.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION)
                firstVisibleItem = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // An empty result array means the request was cancelled, so nothing is set. The track
        // comes from pendingTrackIndex, stored before the request.
        switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_NOTIFICATION_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_ALARM_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, granted or not, including codes handled by super.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache broadcasts are currently ignored.
        }
    }

    /**
     * Updates the controls from player broadcasts, but only while the service plays this playlist;
     * broadcasts about other lists are ignored entirely.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingOurPlaylist()) {
                if ("com.weltavik.sdfasfawetqads.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.weltavik.sdfasfawetqads.extra.STATE");
                    intent.getIntExtra("com.weltavik.sdfasfawetqads.extra.PLAYER_TYPE", 0);
                    // The state extra must name a PlaybackState constant; a missing extra passes
                    // null to valueOf, which throws.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTitle());
                            }

                            updatePlayPauseButtons(true); // Shows PAUSE, hides PLAY

                            // The blinker stops while preparing, stopped or playing, and only
                            // pauses start it. The label is shown after each stop so it is not
                            // left hidden.
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Preparing shows pause early and resets the position so the old
                            // track's time does not linger.
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null) {
                                seekBar.setProgress(0); // Reset progress
                            }

                            setCurrentTime("0:00"); // Reset time text

                            updatePlayPauseButtons(false); // Shows PLAY, hides PAUSE

                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // The title is blanked on stop unless it already shows the no_track
                            // text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;
                        case Playing:
                            // updateSeekBar also restarts the one-second progress loop, which
                            // stops by itself while paused.
                            updateSeekBar(); // Populates time/duration text

                            updatePlayPauseButtons(true); // Shows PAUSE, hides PLAY

                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false); // Shows PLAY, hides PAUSE

                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // Every state change redraws the rows, since their icons depend on the player
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.weltavik.sdfasfawetqads.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.weltavik.sdfasfawetqads.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                }
                else if ("com.weltavik.sdfasfawetqads.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.weltavik.sdfasfawetqads.extra.NOW_PLAYING_TEXT");
                    // An empty now-playing text shows no_track. A real text arriving while the
                    // service is stopped blanks the title instead, unless it already reads
                    // no_track.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    }
                    else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                    setTrackTitle(text);
                }
                else if ("com.weltavik.sdfasfawetqads.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.weltavik.sdfasfawetqads.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.weltavik.sdfasfawetqads.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.weltavik.sdfasfawetqads.SetRingtoneService.RINGTONE_SET".equals(action)) {

                // Ringtone set, currently nothing to do.

            }
            else if ("com.weltavik.sdfasfawetqads.SetRingtoneService.ERROR".equals(action)) {

                // Error receiving

            }
        }
    }

    /**
     * Installs playlists delivered by the manager and keeps the spinner and the service in step
     * with them.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.weltavik.sdfasfawetqads.Audio282823.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced: true when the service exists and
                // has no list or a list that isSameAs the old one, so only then is the service
                // given the new list directly.
                boolean createdService = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    createdService = false;
                }
                // Saved modes are applied to the loaded list so a file written under other
                // settings does not override them.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist wrPlaylist = Audio282823_PlaylistManager.getCurrentPlaylist();
                if (wrPlaylist != null) {
                    playlist = wrPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptServicePosition(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is written back at once through the manager.
                    savePlaylistFile();
                    if (createdService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // A service paused on this list starts the blink, since no new pause broadcast
                    // will arrive.
                    if (audioService != null && isPlayingOurPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            }
            else if ("com.weltavik.sdfasfawetqads.Audio282823.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so the playlist is rebuilt from resources, which also
                // shows the spinner.
                expandPlaylist();
            }
            else if ("com.weltavik.sdfasfawetqads.Audio282823.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, except no save follows here, because the expand request
                // already asked the manager to save; the spinner stops whether or not a list
                // arrived.
                boolean createdService = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    createdService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist wrPlaylist = Audio282823_PlaylistManager.getCurrentPlaylist();
                if (wrPlaylist != null) {
                    playlist = wrPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptServicePosition(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (createdService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.weltavik.sdfasfawetqads.Audio282823.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.weltavik.sdfasfawetqads.Audio282823.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // stops the spinner.
                    PlaylistStatus statusEnum = PlaylistStatus.valueOf(status);
                    switch (statusEnum) {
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

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int titleTextColor) {
        // -1 means no colour was found; otherwise the music controls take the toolbar colour. The
        // title text colour then drives applyThemeColors, where -1 again means derive from the
        // theme.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicContainer = (LinearLayout) findViewById(R.id.music_controls);
            if (musicContainer != null)
                musicContainer.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Inflates the audio_main layout, which holds the seek bar, buttons and list that onCreate
        // looks up.
        setContentView(R.layout.audio_main);
    }
}
