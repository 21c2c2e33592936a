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
 * Serves as the click listener of the control-bar buttons and as both row listeners of
 * PlaylistAdapter, which is why bindPlaylistAdapter passes this activity three times to the
 * adapter.
 */
@SuppressWarnings("WeakerAccess")
public class Audio282857 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Managed-dialog ids for showDialog, onCreateDialog and onPrepareDialog: 2 is the dialog that
     * shows the info fields, 3 the progress dialog whose preparation starts the fetch.
     */
    private static final int DIALOG_TRACK_INFO_ID = 2;
    private static final int DIALOG_TRACK_INFO_REQUEST_ID = 3;

    /**
     * These codes go to requestPermissions and also into pendingPermissionType, so
     * onRequestPermissionsResult and requestStoragePermission can map each one to a
     * RingtoneManager type.
     */
    private static final int PERMISSION_REQUEST_WRITE_STORAGE_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_WRITE_STORAGE_SET_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_WRITE_STORAGE_SET_ALARM = 3;

    /**
     * Request code for startActivityForResult on the system write-settings screen;
     * onActivityResult continues the pending request only for this code.
     */
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    private static boolean sFirstRun = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the "material" parent can be
     * reached.
     */
    private static AndromoActivity.ParentChecker parentNavigator = new AndromoActivity.ParentChecker();

    /**
     * Kept only when onToolbarSwatchReady receives a color other than -1.
     */
    private int toolbarColor;
    /**
     * Last text written to the track-title view by setTrackTitleText; saved in the bundle,
     * restored in onCreate, and compared with the no_track string in the service receiver.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared only in onDestroy, so almost every user of it checks
     * it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the moment bindService reports success in onStart, even before the connection
     * arrives, so onStop unbinds a binding that never connected.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * A new task is started each time the cache service connects; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog and read by onPrepareDialog and onSaveInstanceState, so it is
     * null until the info dialog has been created once.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's description; restored from the bundle, applied in a
     * posted scrollTo, and reset to 0 whenever fresh info is shown.
     */
    int trackInfoScrollY;
    /**
     * The six info strings feed onPrepareDialog; a null or empty value hides that section's
     * heading, line and text together.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Item whose info is being fetched; non-null while the progress dialog is up, and parcelled on
     * save so a recreated activity can prepare the dialog again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running fetch task; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Last URL whose metadata fetch failed with ERROR_PAGE or ERROR_READ; isNewHtml compares
     * against it to skip fetching that URL again. Volatile so a write from the fetch listener is
     * seen by other threads.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays need the playlist manager; it decides whether the playlist is
     * saved on stop, reloaded on restart and whether the refresh action is offered.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played as soon as the service connects or the adapter is
     * bound, after which it is cleared; onCreate always starts it as false.
     */
    private boolean pendingRefresh;
    /**
     * Set when a configuration change retains state and cleared again in onPause.
     */
    private boolean isRetainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;
    /**
     * Records a refresh-animation request made before the refresh menu item existed, so
     * onCreateOptionsMenu can start the animation then; saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is on screen; cleared by its OK button and by cancelling it, so
     * only an open dialog is restored after recreation.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    /**
     * Points at the cache service while it is connected and is cleared on disconnect.
     */
    private CacheSession pendingCacheLoad;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not resolved yet; onCreate replaces it with the theme color, and it is passed to
     * AppUtils.getDefaultTitle for share texts.
     */
    int fallbackColor = -1;

    /**
     * Permission request waiting for the user, as a request code and a playlist index; -1 means
     * none. They carry the request across the rationale dialog, the settings screen and the
     * permission callback, and every outcome resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;

    /**
     * Replaced from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once and reused by showToast, so each new message replaces the text of the one on
     * screen.
     */
    private Toast toast = null;
    /**
     * Initial values only; applyThemeColors replaces them when the toolbar theme attribute
     * resolves.
     */
    private int activeColor = -0x20000001;
    private int inactiveColor = -0x20000001;
    /**
     * serviceBound is true only after onServiceConnected; serviceBindRequested is set before
     * bindService so a second onStart does not bind again while the first bind is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * All five flags start true; the context menu, the options menu and onContextItemSelected read
     * them to offer and act on each entry.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;

    /**
     * The visibility the next blink tick applies; flipped after each tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted to it run there; the
     * track-info code posts dialog work through it.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation at creation time, or -1 when no display is returned.
     */
    private int displayRotation = -1;

    // Audio service connection
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        // Takes the service from the binder, refreshes the control bar, then reconciles playlists:
        // a service holding a non-empty copy of this playlist is kept, and this activity adopts
        // the service's object; a service holding nothing gets this playlist without autoplay; a
        // service holding a different non-empty playlist is left as it is.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            PlaylistAdapter adapter;
            // The binder is cast to ServiceBinder, so only a service returning that binder can be
            // bound here.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            // A service that is paused on this list when the activity binds to it makes the time
            // view blink straight away.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused && isCurrentPlaylistPlaying()) {
                startBlinking();
            }

            // Both null checks are needed: playlist is still null while the manager is loading,
            // and the connection can arrive before that.
            if (playlist != null && audioService != null) {
                Playlist activeList = audioService.getPlaylist();
                if (activeList != null && activeList.size() != 0) {
                    // Adopting the service's object means the current index and player state
                    // changed by the service are seen here without copying.
                    if (playlist.isSamePlaylist(activeList)) {
                        playlist = activeList;
                        // Every handoff to the service in this class sets startIndex to 0 and
                        // turns autoplay off, so binding alone never starts playback.
                        audioService.startIndex = 0;
                        audioService.setAutoplay(false);
                        adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(activeList);
                        }
                    }
                } else {
                    // The service had no playlist or an empty one, so this activity's playlist
                    // becomes the service's without starting it.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoplay(false);
                }
                // A refresh requested before the service was available plays the first track now
                // and is then cleared, so it happens once.
                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }

            // Runs last so the indicators reflect the preferences even when no playlist was handed
            // over.
            updateModeIndicators();
        }// onServiceConnected

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }// onServiceDisconnected

    };// serviceConnection

    // Cache service connection
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        // Selects this activity's cache file on the service before starting CacheSyncTask, because
        // the task reads the cache items of that file.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.selectCache("Audio282857_cache.dat");
            pendingCacheLoad = audioCacheService;
            cacheSyncTask = new CacheSyncTask();
            // owner must be set before execute, since doInBackground reads every field through it.
            cacheSyncTask.owner = Audio282857.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clearing the flag lets the next onStart bind again.
            cacheServiceBound = false;
            pendingCacheLoad = null;
        }

    };// cacheServiceConnection

    // Toggles the current time view while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Applies blinkVisible before flipping it: starting from false, the ticks hide, show, hide
        // the time view, and so on.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while playback runs: each run writes the position to the
     * seek bar and time text, then reposts itself on the seek bar only if the service still plays.
     * It stops when the service is gone, the seek bar field is null (onStop clears it) or playback
     * has stopped.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position, so the text falls back to "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Rescheduling only while playing keeps a single chain of callbacks;
                    // updatePlaybackUi starts a new chain when playback resumes.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, final int contentColor) {
        // -1 means no toolbar color was found, so the control bar keeps its layout background; the
        // content color still goes to applyThemeColors, which treats -1 as derive from theme.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            // The inflated control bar keeps the id from its own layout (the stub was given -1 as
            // inflated id), so this lookup finds it only if that layout uses R.id.music_controls.
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(contentColor);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio282857_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected boolean isParentReachable() {
        // Reachability of the parent screen is delegated to the shared checker.
        return parentNavigator.check(this, "material");
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private static String getEventName() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the track-info state so an open or pending info dialog survives recreation; the
        // keys must match those read back in onCreate.
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // key is absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View contentView = trackInfoView.findViewById(R.id.scrollview);
            if (contentView != null) {
                trackInfoScrollY = contentView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters below: the control stub is inflated before its buttons are looked up, the
        // RecyclerView gets its layout manager before any adapter is bound, and saved state is
        // restored before the playlist source is chosen, because that choice reads the restored
        // track-info flags.
        super.onCreate(savedInstanceState);

        boolean trackInfoPending;

        setToolbarTitle(R.string.Audio282857_activity_title);

        // Replaces the stub with the music_controls layout; with -1 as inflated id the inflated
        // root keeps the id its layout gives it.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Buttons are cached in fields so updatePlayPauseButtons can toggle them later without
        // another lookup.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView's own size does not depend on adapter contents, letting it skip
        // relayout on item changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (fallbackColor == -1) {
            fallbackColor = AppUtils.getThemeColor(this);
        }

        // trackInfoPending is true when a fetch was running or the info dialog was open; it later
        // forces a maximum age of 0 on the playlist load.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoPending = pendingTrackInfoItem != null || showingTrackInfo;
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the last title text into the control bar at once, before any service
            // broadcast arrives.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        pendingRefresh = false;

        // The playlist source is chosen only when the manager is not already loading; otherwise
        // the playlist arrives later through PlaylistManagerReceiver.
        if (!Audio282857_PlaylistManager.isLoading(this)) {
            // With manager-backed tracks the saved playlist file is requested; the maximum age is
            // 86,400,000 ms, which is 24 hours, or 0 when a track-info dialog is being restored.
            // For example, a fresh launch sends 86400000 and a rotation with the info dialog open
            // sends 0.
            playlistExpandable = Playlist.hasResourceTracks(this,
                    R.array.Audio282857_track_types, R.array.Audio282857_track_files);
            if (playlistExpandable) {
                // Playlist can be expanded from resources; check time since last load
                needRefreshAction = true;
                loadPlaylistWithMaxAge(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // Without manager-backed tracks the playlist is built directly from the four
                // resource arrays with a fixed id and the stored shuffle and repeat modes, and
                // bound right away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio282857/playlist_768761_703316_282857";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Audio282857_track_files,
                        R.array.Audio282857_track_titles,
                        R.array.Audio282857_track_descriptions,
                        R.array.Audio282857_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.activityClass = getClass().getName();
                playlist = resourceExpander.build();
                bindPlaylistAdapter();
            }
        } else {
            // A load is already running: a fresh start works out the flags again, while a
            // recreated activity keeps the ones restored from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.hasResourceTracks(this,
                        R.array.Audio282857_track_types, R.array.Audio282857_track_files);
            }
            // If the running job is an expansion, the refresh progress shows, or is queued until
            // the menu exists.
            if (Audio282857_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the colors from the toolbar theme.
        applyThemeColors(-1);
    }// onCreate

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is always promoted to an action with its own icon when showShareAction is
        // set, and removed otherwise.
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is remembered for startRefreshAnimation; an animation requested before
        // the menu existed starts here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result;

        MenuItem subMenuItem;
        SubMenu subMenu;

        // Marks the submenu entry that matches the stored modes; any shuffle mode other than
        // SEQUENTIAL marks the "on" entry.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                switch (getShuffleMode()) {
                    case SEQUENTIAL:
                        subMenuItem = subMenu.findItem(R.id.shuffle_mode_off);
                        break;
                    default:
                        subMenuItem = subMenu.findItem(R.id.shuffle_mode_on);
                        break;
                }
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id;
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF and any unknown repeat mode both mark the "off" entry.
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                subMenuItem = subMenu.findItem(id);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        result = super.onPrepareOptionsMenu(menu);

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // result stays false for unhandled items, and for the shuffle entries and repeat entries
        // without a playlist, so those still go on to the superclass at the end.
        boolean result = false;

        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
            break;
        // The scroll position is saved before expanding, so bindPlaylistAdapter can scroll back
        // once the expanded list arrives.
        case R.id.refresh:
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            result = true;
            break;
        // The share text comes from the service's current track when it has one, otherwise from
        // this playlist's current item, and otherwise from the default title. For example, a
        // remote track titled "Live" gives the listening_to text for "Live", a space and the
        // track's URL.
        case R.id.share:
            String shareMessage = "";
            if (audioService != null && audioService.hasTrack()) {
                String nowPlayingText = audioService.getCurrentTitle();
                // A title equal to the no_track string counts as no title, so only the URL, if
                // any, is shared.
                if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                    shareMessage = getString(R.string.listening_to, nowPlayingText);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (shareMessage.length() > 0) {
                        shareMessage += " ";
                    }
                    shareMessage += currentItem.url;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                shareMessage = describeItem(playlist.getCurrentItem());
            }
            // Whatever path left the message empty ends with the default title, so the share
            // intent never carries empty text.
            if (shareMessage.length() == 0) {
                shareMessage = getString(R.string.listening_to, AppUtils.getDefaultTitle(this, fallbackColor));
            }
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
            startActivity(sendIntent);
            result = true;
            break;
        case R.id.shuffle_mode_off:
            setPlaylistShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            result = false;
            break;
        case R.id.shuffle_mode_on:
            setPlaylistShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            result = false;
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setPlaylistRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setPlaylistRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setPlaylistRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            }
            break;
        case R.id.stop:
            // Stopping goes through the service's stop action intent rather than a direct call.
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()));
            }
            result = true;
            break;
        default:
            break;
    }

    if (!result) {
        result = super.onOptionsItemSelected(item);
    }

    return result;
  }// onOptionsItemSelected

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: the info dialog inflates a new trackInfoView each time it is created,
        // and the progress dialog is indeterminate and cancellable.
        Dialog dialog;
        switch(id) {
            case DIALOG_TRACK_INFO_ID:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // OK and cancel both clear showingTrackInfo, so a closed dialog is not
                            // reopened after recreation.
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_TRACK_INFO_REQUEST_ID:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch, forgets the pending item
                        // and removes the managed dialog, so it is not shown again on restore.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_REQUEST_ID);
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

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs on every showDialog, including a restore after recreation, so it both refills the
        // info dialog and, for the progress dialog, starts a new fetch.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                // The fields are applied only while showingTrackInfo is set and the view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title still shows a text, the track_has_no_title string.
                        if (infoTitle != null && infoTitle.length() > 0) {
                            textView.setText(infoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // The artist, album, year, shoutcast and description sections each have a
                    // heading, a divider line and a text; all three are shown when the value is
                    // non-empty and hidden with GONE otherwise, so empty sections take no space.
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (infoArtist != null && infoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(infoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Album section, same rule as the artist section.
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (infoAlbum != null && infoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(infoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Year section, same rule.
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (infoYear != null && infoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(infoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast section, filled only by showTrackInfoDialog; every other path sets
                    // it to "", which hides it.
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (infoShoutcast != null && infoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(infoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Description section; only this section restores the scroll offset, since it
                    // is the one that can overflow the dialog.
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (infoDescription != null && infoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(infoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the ScrollView has laid
                                // out the new text; scrolling before layout would be limited by
                                // the old content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Wait for ScrollView to finish layout logic and restore from bundle
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_TRACK_INFO_REQUEST_ID:
                // Preparing the progress dialog starts the fetch for the pending item: streams
                // fetch metadata from their URL, assets are read from an AssetFileDescriptor, and
                // other items go through RemoteInfoTask.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.type.isStream()) {
                        // A stream URL that failed last time is not fetched again; its dialog
                        // opens right away with empty info.
                        if (isNewHtml(item.url)) {
                            pendingTrackInfoItem = item;
                            Fetcher.FetchListener listener = new TrackInfoFetchListener(this, item);
                            final MetadataTask metadataTask = new MetadataTask(listener);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{item.url});
                        } else {
                            // showTrackInfoDialog treats the empty TrackInfo2 as no details, so
                            // only title and description show.
                            showTrackInfoDialog(item, TrackInfo2.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        TrackInfoListener listener = new TrackInfoLoadedListener(this, item);
                        if (item.isAsset()) {
                            final AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            trackInfoTask = assetInfoTask;
                            try {
                                String uri = item.url;
                                // The asset path is prefixed with the playlist folder: folder
                                // "music" and URL "a.mp3" give "music/a.mp3", while a null or ""
                                // folder leaves "a.mp3".
                                String prefix = playlist != null ? playlist.folder : null;
                                String path;
                                if (prefix == null || "".equals(prefix)) {
                                    path = uri;
                                } else {
                                    path = prefix + "/" + uri;
                                }
                                // openFd throws IOException when the asset cannot be opened as a
                                // descriptor, which leads to the catch block below.
                                assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                            } catch (IOException e) {
                                e.printStackTrace();
                                // Clearing the task and item first keeps a later cancel or save
                                // from acting on a task that never started.
                                this.trackInfoTask = null;
                                this.pendingTrackInfoItem = null;
                                // The dialog is removed in a posted task, not while it is still
                                // being prepared, and the item's own info is shown.
                                if (this.handler != null) {
                                    this.handler.post(new ShowTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[] { item.url });
                        }
                    }
                } else if (handler != null) {
                    // With no pending item the error runnable removes the progress dialog and
                    // shows a toast instead of info.
                    handler.post(new TrackInfoErrorRunnable(this));
                }
                break;
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        // The list scroll position and playback state are written to preferences each time the
        // screen is paused.
        super.onPause();

        saveListPosition();
        isRetainingConfig = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only manager-backed playlists are refreshed on restart: status EXPANDED expands again,
        // SAVED reloads from the file with a 24-hour maximum age, and any other status does
        // nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio282857_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    @Override
    protected void onStart() {
        // Binds AudioService with its START action and player type 0, binds the cache service, and
        // registers three receivers, each only once; onStop reverses every one of these steps.
        super.onStart();

        // The player type is reread on each start, so a preference change takes effect after
        // returning to the screen.
        playerType = PodcastPreferences.getPlayerType(this);

        // Both flags are checked so a bind still waiting for its connection is not requested
        // twice.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent bindIntent = new Intent("com.weltavik.sdfasfawetqads.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            bindIntent.putExtra("com.weltavik.sdfasfawetqads.extra.PLAYER_TYPE", 0);
            bindService(bindIntent,
                    audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // The flag holds bindService's result, so a failed bind is retried on the next start.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for service state changes
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.weltavik.sdfasfawetqads.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.weltavik.sdfasfawetqads.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.weltavik.sdfasfawetqads.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.weltavik.sdfasfawetqads.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.weltavik.sdfasfawetqads.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        // Register for set-ringtone service results
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.weltavik.sdfasfawetqads.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.weltavik.sdfasfawetqads.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            // Register for PlaylistManager service results
            IntentFilter intentFilter = new IntentFilter("com.weltavik.sdfasfawetqads.Audio282857.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.weltavik.sdfasfawetqads.Audio282857.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.weltavik.sdfasfawetqads.Audio282857.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.weltavik.sdfasfawetqads.Audio282857.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.weltavik.sdfasfawetqads.Audio282857.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // On a first start audioService is usually still null, so this disables the seek bar until
        // onServiceConnected calls it again.
        updatePlaybackUi();
    } // onStart

    @Override
    protected void onStop() {
        // A manager-backed playlist is saved when the screen stops unless the manager is already
        // saving.
        super.onStop();

        if (playlistExpandable && !Audio282857_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }

        // The sync task is cancelled before its cache service is unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding only when a bind succeeded avoids unbinding a connection that was never
        // registered.
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        // Unbinding resets both flags. A bind that was requested but never connected is unbound
        // as well, so the next onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing the cached title view makes the next updatePlaybackUi write the title again,
        // since it sets the title only when that field is null; the seek bar field is cleared so
        // progressUpdater stops rescheduling.
        trackTitleView = null;
        seekBar = null;
        stopBlinking();

        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The fetch task is cancelled so its listener does not fill in a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items from onCreateItemContextMenu carry the playlist position as item id and the action
        // as group id: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info. Groups 11 to 19
        // are handled here as well; an id of -1 or an unknown group goes to the superclass.
        boolean result = true;
        final int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // Setting a sound needs system-settings write access first and storage permission
                // second; once write access is granted, onActivityResult continues with the
                // storage step.
                case 1:
                    if (showRingtoneMenu) {
                        if (canWriteSettings()) {
                            requestStoragePermission(PERMISSION_REQUEST_WRITE_STORAGE_SET_RINGTONE, index);
                        } else {
                            // If the app is not a system app, we also need permission
                            // to modify system settings...
                            requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_STORAGE_SET_RINGTONE,
                                    index);
                        }
                    }
                    break;
                case 2:
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            requestStoragePermission(PERMISSION_REQUEST_WRITE_STORAGE_SET_NOTIFICATION, index);
                        } else {
                            // If the app is not a system app, we also need permission
                            // to modify system settings...
                            requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_STORAGE_SET_NOTIFICATION,
                                    index);
                        }
                    }
                    break;
                case 3:
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            requestStoragePermission(PERMISSION_REQUEST_WRITE_STORAGE_SET_ALARM, index);
                        } else {
                            // If the app is not a system app, we also need permission
                            // to modify system settings...
                            requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_STORAGE_SET_ALARM,
                                    index);
                        }
                    }
                    break;
                case 4:
                    if (showShareMenu) {
                        // The intent is started only when an item was found; a missing playlist or
                        // item shows a toast instead.
                        Intent sharingIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String shareMessage = describeItem(audioItem);
                                if (shareMessage.length() == 0) {
                                    shareMessage = getString(R.string.listening_to, AppUtils.getDefaultTitle(this, fallbackColor));
                                }
                                sharingIntent = new Intent(Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sharingIntent != null) {
                            startActivity(sharingIntent);
                        }
                    }
                    break;
                case 6:
                    // Only stores the item and shows the progress dialog; onPrepareDialog does the
                    // fetch.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isStream();
                            pendingTrackInfoItem = audioItem;

                            showDialog(DIALOG_TRACK_INFO_REQUEST_ID);
                        }
                    }
                    break;
                case 11:
                    // Group 11 downloads a cacheable, non-stream item and asks to play it
                    // afterwards, directly on the bound cache service or through a DOWNLOAD intent
                    // when it is not bound.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.url, false, true);
                            } else {
                                Intent cacheIntent = new Intent("com.weltavik.sdfasfawetqads.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.weltavik.sdfasfawetqads.extra.FROM_URI", audioItem.url);
                                cacheIntent.putExtra("com.weltavik.sdfasfawetqads.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    // Group 12 is the same download without autoplay.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.url, false, false);
                            } else {
                                Intent cacheIntent = new Intent("com.weltavik.sdfasfawetqads.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.weltavik.sdfasfawetqads.extra.FROM_URI", audioItem.url);
                                cacheIntent.putExtra("com.weltavik.sdfasfawetqads.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling a download needs the bound cache service; with it unbound nothing
                    // happens.
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.url);
                            }
                        }
                    }
                    break;
                case 14:
                    // Groups 14 and 15 both play the chosen track.
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pausing and stopping from a row act only when the service holds this
                    // playlist and the index is playable, because the intent acts on the service's
                    // current track, not on the row.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isIndexPlayable(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoplay(false);
                        startService(new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isIndexPlayable(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoplay(false);
                        startService(new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()));
                    }
                    break;
                case 18:
                    // Group 18 rewinds the chosen track: when the service holds this playlist it
                    // seeks to 0 and clears the stored progress, otherwise only the stored
                    // progress is cleared; the list is redrawn only if something changed.
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isIndexPlayable(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoplay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Group 19 deletes the cached file, directly or through a DELETE intent when
                    // the cache service is not bound.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.url);
                            } else {
                                Intent cacheIntent = new Intent("com.weltavik.sdfasfawetqads.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.weltavik.sdfasfawetqads.extra.FROM_URI", audioItem.url);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings request code is handled here; when access was granted and a
        // request is pending, the storage step runs with the saved type and index, otherwise the
        // pending request is dropped.
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_SETTINGS:
                // If the request was successful, do it
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
                        requestStoragePermission(pendingPermissionType, pendingPermissionIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionIndex = -1;
                }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // The request code is the pending type, so each case maps to its RingtoneManager type and
        // uses the saved index; a denied or empty result does nothing. The pending request is
        // cleared after every result, handled or not.
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_STORAGE_SET_RINGTONE:
                // If the request was successful, do it
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_WRITE_STORAGE_SET_NOTIFICATION:
                // If the request was successful, do it
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_WRITE_STORAGE_SET_ALARM:
                // If the request was successful, do it
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being recreated for a configuration change before the
        // superclass returns its object.
        isRetainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * For example, title "Song", album "A" and year "1999" on a local item give "Song (A, 1999)",
     * passed through listening_to. A missing title falls back to the URI, and with no URI either
     * the result is "". A remote item has its URI appended.
     */
    private String describeItem(AudioItem item) {
        String itemDescription;

        if (item != null) {
            itemDescription = item.title;
            if (itemDescription == null || itemDescription.length() == 0) {
                if (item.url != null && item.url.length() > 0) {
                    itemDescription = item.url;
                } else {
                    itemDescription = "";
                }
            } else {
                // Only non-empty album, artist and year parts are joined: artist "Bob" and year
                // "1999" without an album give "Song (Bob, 1999)", and year alone gives "Song
                // (1999)".
                boolean album = item.album != null && item.album.length() > 0;
                boolean artist = item.artist != null && item.artist.length() > 0;
                boolean year = item.year != null && item.year.length() > 0;
                if (album || artist || year) {
                    itemDescription += " (";
                    if (album) {
                        itemDescription += item.album;
                        if (artist) {
                            itemDescription += ", " + item.artist;
                        }
                        if (year) {
                            itemDescription += ", " + item.year;
                        }
                    } else if (artist) {
                        itemDescription += item.artist;
                        if (year) {
                            itemDescription += ", " + item.year;
                        }
                    } else if (year) {
                        itemDescription += item.year;
                    }
                    itemDescription += ")";
                }
                if (item.isRemote()) {
                    if (itemDescription.length() > 0) {
                        itemDescription += " ";
                    }
                    itemDescription += item.url;
                }
            }
        } else {
            itemDescription = "";
        }

        // Any non-empty description is wrapped in the listening_to text; an empty one returns ""
        // so callers can fall back to the default title.
        return itemDescription.length() > 0 ? getString(R.string.listening_to, itemDescription) : "";
    }

    private void loadPlaylistWithMaxAge(long maxAge) {
        // Asks the manager to load the playlist file if it is not older than maxAge; the answer
        // arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes
        // PlaylistManagerReceiver call expandPlaylist.
        Intent loadIntent = new Intent("com.weltavik.sdfasfawetqads.Audio282857.PlaylistManager.action.LOAD",
                null,
                this,
                Audio282857_PlaylistManager.class);

        loadIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", "Audio282857_playlist.json");
        loadIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(loadIntent);
    }

    private void expandPlaylist() {
        // Built with the application context, so the request does not hold a reference to this
        // activity.
        Intent expandIntent = new Intent("com.weltavik.sdfasfawetqads.Audio282857.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Audio282857_PlaylistManager.class);

        // A playlist carrying only id, source, modes and activity class is placed in the manager's
        // static slot before the service starts, so the expanded tracks come back with the same
        // identity.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio282857/playlist_768761_703316_282857";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClass = getClass().getName();
        Audio282857_PlaylistManager.setCurrentPlaylist(expander.build());

        // The four resource array ids tell the manager which tracks to expand;
        // SAVE_AFTER_EXPANDING writes the result to the same file that loadPlaylistWithMaxAge
        // reads.
        expandIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILES_RES_ID", R.array.Audio282857_track_files);
        expandIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio282857_track_titles);
        expandIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio282857_track_descriptions);
        expandIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio282857_track_types);

        expandIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", "Audio282857_playlist.json");
        expandIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        // Change menu item to progress indicator
        startRefreshAnimation();
    }

    private void savePlaylistToFile() {
        // The playlist goes to the manager through its static slot, not through the intent, so it
        // is set before startService; the file name matches the load and expand requests.
        Intent saveIntent = new Intent("com.weltavik.sdfasfawetqads.Audio282857.PlaylistManager.action.SAVE",
                null,
                this,
                Audio282857_PlaylistManager.class);
        saveIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", "Audio282857_playlist.json");
        Audio282857_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void bindPlaylistAdapter() {
        // The first call creates the adapter, later calls only swap its playlist, so row listeners
        // are wired once.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio282857));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Scrolls back to the first row saved by saveListPosition, or 0 if none was saved.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // A pending refresh plays the first track only when the service is stopped, or paused
            // on some other playlist; because && binds tighter than ||, the condition reads
            // stopped || (paused && not current). Either way the request is used up.
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrackAt(0);
                }
                pendingRefresh = false;
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, which is stored as 0.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    // Player state and current index are stored with the scroll position when a
                    // playlist exists; commit writes them at once.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Makes the service use the given playlist, keeping the current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With a playlist already in the service, this returns early, leaving the service
        // unchanged, when that list neither matches the playlist field nor is the same playlist as
        // the new one. Since callers assign the field first, the field is the new list.
        if (audioService != null && newPlaylist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.checkConsistency();
                if (!activePlaylist.matches(playlist)) {
                    if (!activePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's index is kept when it still points at the service's
                    // current item; otherwise the current item is looked up in the new list, first
                    // as an item and then by URI. Example: after a reload the index can shift from
                    // 3 to 5, and the URI search still finds it.
                    int currentIndex = activePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(activePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that is -1 or out of range is not applied, so the new list keeps
                    // its own current index.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes over the service's playback state before it replaces the
                // service's list.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void startRefreshAnimation() {
        // Expands the refresh item's action view as progress; before the menu exists only the
        // request is recorded, and onCreateOptionsMenu starts it.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        // Also clears a queued request, so a menu built later does not start the animation.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void startBlinking() {
        // The blink timer calls the runnable above on each tick until stopped.
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        // Stopping leaves the time view visible so a blink never ends with the time hidden;
        // nothing happens while the view has not been looked up.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        // Looks the seek bar up again when onStop has cleared the field.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private boolean cachedFileExists(String uri) {
        // False when the cache service is not bound or the URI is null or empty; otherwise checks
        // that the file at the service's path for the URI exists.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    private void requestStoragePermission(final int type, final int index) {
        // Invokes Activity#onRequestPermissionsResult() callback
        pendingPermissionType = type;
        pendingPermissionIndex = index;
        // Check if WRITE_EXTERNAL_STORAGE permission was granted
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission not granted; should we explain?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // First, inform the user with a dialog, then request the permission...
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                // Positive requests the permission with the stored type as code;
                                // negative or any other button drops the request.
                                case DialogInterface.BUTTON_POSITIVE:
                                // User agreed; request...
                                ActivityCompat.requestPermissions(Audio282857.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingPermissionType);
                                break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                // User canceled; do nothing
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // User canceled; do nothing
                            pendingPermissionType = -1;
                            pendingPermissionIndex = -1;
                        }
                    });
            } else {
                // No explanation required; request the permission...
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        } else {
            // Permission has already been granted; call the method
            switch (type) {
                case PERMISSION_REQUEST_WRITE_STORAGE_SET_RINGTONE:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_WRITE_STORAGE_SET_NOTIFICATION:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_WRITE_STORAGE_SET_ALARM:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        }
    }

    private String getRingtoneTypeName(int type) {
        String typeName;

        // Only the three RingtoneManager types have names; any other type throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    private void setRingtoneFromItem(final int index, final int type) {
        // Checks in order: external storage mounted, playlist present, valid index, not a live
        // stream, and for the ringtone type only, a cellular radio. Example: on a device without a
        // phone radio a notification sound is set but a ringtone gives a toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }

                if (item != null) {
                    // Cannot set live stream as ringtone/notification/alarm
                    if (!item.type.isStream()) {
                        // Do not allow ringtones on wi-fi only devices
                        if (hasCellularRadio() || type != RingtoneManager.TYPE_RINGTONE) {
                            // SetRingtoneService gets the item, the playlist folder and the type;
                            // its result comes back as a broadcast to SetRingtoneReceiver.
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.weltavik.sdfasfawetqads.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra("com.weltavik.sdfasfawetqads.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            serviceIntent.putExtra("com.weltavik.sdfasfawetqads.SetRingtoneService.RINGTONE_TYPE", type);
                            this.startService(serviceIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClick,
                                      DialogInterface.OnCancelListener onCancel) {
        // One click listener serves both buttons, which it tells apart by the button argument;
        // dismissing the dialog goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    private boolean hasCellularRadio() {
        // Starts true so a missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE
        // makes it false.
        boolean result = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }

        return result;
    }

    private boolean canWriteSettings() {
        // Starting in M, you must explicitly check ACTION_MANAGE_WRITE_SETTINGS permission
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? true : Settings.System.canWrite(this);
    }

    private void requestWriteSettingsPermission(final int type, final int index) {
        // Invokes Activity#onActivityResult() callback
        pendingPermissionType = type;
        pendingPermissionIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Open the Change System Settings on Write System Settings screen
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Opens the system write-settings page for this package; the
                                // answer returns in onActivityResult with code 50.
                                settingsIntent.setData(Uri.parse("package:com.weltavik.sdfasfawetqads"));
                                startActivityForResult(settingsIntent, PERMISSION_REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // User canceled; do nothing
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // User canceled; do nothing
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                });
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Reads the stored name, defaulting to SEQUENTIAL. valueOf never returns null and throws
        // on a name that is not a constant, so the fallbacks below are reached only when the
        // preferences object is null.
        Playlist.ShuffleMode result = null;
        SharedPreferences audioActivityPreferences = getSharedPreferences("com.weltavik.sdfasfawetqads.AudioActivity", MODE_PRIVATE);
        if (audioActivityPreferences != null) {
            result = Playlist.ShuffleMode.valueOf(audioActivityPreferences
                    .getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Same rule as getShuffleMode, with OFF as the stored default.
        Playlist.RepeatMode result = null;
        SharedPreferences audioActivityPreferences = getSharedPreferences("com.weltavik.sdfasfawetqads.AudioActivity", MODE_PRIVATE);
        if (audioActivityPreferences != null) {
            result = Playlist.RepeatMode.valueOf(audioActivityPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    private void applyThemeColors(int color) {
        // -1 takes the active color from the toolbar theme's text color; another value is used as
        // given. The inactive color is the theme's secondary text color, or the active one when
        // the theme cannot be resolved.
        if (color == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), activeColor);
        }
        // Play, pause, previous, next, title and both times get the active color; shuffle and
        // repeat start inactive and are recolored per mode by their update methods.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(activeColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(activeColor);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // ONE_TRACK shows the repeat-one icon in the active color, ALL_TRACKS the plain repeat
            // icon in the active color, and OFF or any other mode the plain icon in the inactive
            // color.
            switch (mode) {
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // Turning shuffle on only recolors the button and keeps its drawable; off resets the
            // drawable and uses the inactive color.
            switch (mode) {
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setPlaylistShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        // Shuffling happens only when switching to SHUFFLE; switching back keeps the shuffled
        // order and only changes the mode.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist activePlaylist = null;
        if (audioService != null) {
            activePlaylist = audioService.getPlaylist();
        }
        // The service's list is shuffled only when this playlist is null or the orders differ, so
        // a list the service shares with this activity, already shuffled above, is not shuffled
        // twice.
        if (activePlaylist != null) {
            activePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !activePlaylist.hasSameOrder(playlist)) {
                    activePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        // The mode is stored under PLAYLIST_MODE, where getShuffleMode reads it back.
        SharedPreferences sharedPreferences = getSharedPreferences("com.weltavik.sdfasfawetqads.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setPlaylistRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // The service gets the mode through its setter, this playlist through its field; the
        // stored REPEAT_MODE is what getRepeatMode returns later.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.weltavik.sdfasfawetqads.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void showToast(String message) {
        // Empty or null messages are ignored.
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

    private boolean isNewHtml(String html) {
        // True for a non-null URL other than the last failed one. Example: with lastBadHtml "u1",
        // URL "u1" gives false and "u2" gives true.
        boolean result = html != null && !html.equals(lastBadHtml);
        return result;
    }

    private void showTrackInfoDialog(final AudioItem item, final TrackInfo2 info) {
        // The task fields are cleared at once, while the dialog work is posted to the main-thread
        // handler because this can be called from a fetch callback.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_REQUEST_ID);

                    // The empty TrackInfo2 is compared by identity; it and null both show only the
                    // item's title with the shoutcast section hidden.
                    if (info != null && info != TrackInfo2.empty()) {
                        String newLine = System.getProperty("line.separator");

                        // A fetched title is appended under the item title after a blank line:
                        // item "Radio" and fetched "Song" give "Radio", two line separators, then
                        // "Song".
                        if (info.getTitle().length() > 0) {
                            infoTitle =
                                    item.title +
                                            newLine + newLine +
                                            info.getTitle();
                        } else {
                            infoTitle = item.title;
                        }

                        // Any non-zero online value counts as online; the five status lines are
                        // joined with the platform line separator.
                        String statusLine = info.online != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);
                        String currentListenersText = getString(R.string.metadata_current_listeners,
                                info.currentListeners,
                                info.uniqueListeners);
                        String peakListenersText = getString(R.string.metadata_peak_listeners,
                                info.peakListeners);
                        String maxListenersText = getString(R.string.metadata_max_listeners,
                                info.maxListeners);
                        String bitrateText = getString(R.string.metadata_bitrate,
                                info.bitrate);
                        infoShoutcast = statusLine + newLine +
                                currentListenersText + newLine +
                                peakListenersText + newLine +
                                maxListenersText + newLine +
                                bitrateText;
                    } else {
                        infoTitle = item.title;

                        infoShoutcast = "";
                    }

                    // Stream metadata has no artist, album or year, so those sections are hidden.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";

                    infoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO_ID);

                    isNewHtml(item.url);
                }
            });
        }
    }

    private void setCurrentTimeText(String time) {
        // The time views are looked up lazily and cached in fields.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setTrackTitleText(String title) {
        // statusText is updated even when no title view exists yet, so the text is saved and
        // restored with the instance.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private boolean isCurrentPlaylistPlaying() {
        // True whenever the service holds this playlist, whatever its playback state.
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void updatePlaybackUi() {
        // The seek bar is looked up on every call because onStop clears the field; it is enabled
        // only when the service holds this playlist.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // With a track, the maximum is the duration and the position and both times
                    // are refreshed; -1 for either shows "0:00".
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitleText(audioService.getCurrentTitle());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the once-a-second progress updates when the service is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service holds this playlist; the
                        // time text follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {}
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when the service plays this playlist; otherwise the play
        // button shows, so exactly one of the two is visible.
        boolean visible = isPlaying && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View view) {
        int id;
        if (view != null) {
            id = view.getId();

            if (id == R.id.play) {
                // Play hands this playlist to the service and asks it to play the playlist's
                // current index, or 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    serviceIntent.putExtra("com.weltavik.sdfasfawetqads.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.weltavik.sdfasfawetqads.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist, previous and next go to the service;
                // otherwise they only move this playlist's current index and redraw the rows.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and announces the new
                // state in a toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast for each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setPlaylistRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setPlaylistRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setPlaylistRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }// onClick()

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Group ids here match the cases in onContextItemSelected and the item id is the row
        // position; the info entry is added only for a non-null item, and the ringtone entry only
        // when the device has a phone radio.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneMenu && hasCellularRadio()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }// OnCreateContextMenu

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    private void playTrackAt(int index) {
        // The current index is set on the playlist even if playback cannot start, so the row still
        // shows as selected.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Playback starts only when the adapter has an item at the index and the service is
        // connected; the service gets this playlist and a play intent for that index.
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoplay(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            serviceIntent.putExtra("com.weltavik.sdfasfawetqads.extra.TRACK_INDEX", index);
            startService(serviceIntent);

            // Clearing the cached title view makes updatePlaybackUi write the new title.
            trackTitleView = null;

            // When the connection is gone the service is bound again with the same intent and the
            // UI refreshes in onServiceConnected; otherwise it refreshes now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(serviceIntent,
                        audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's two results, RINGTONE_SET and ERROR.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.weltavik.sdfasfawetqads.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.weltavik.sdfasfawetqads.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    /**
     * Turns playlist manager results into a new playlist for this screen and the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.weltavik.sdfasfawetqads.Audio282857.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: true when the service is
                // connected and holds either no playlist or the same playlist as the old field. A
                // null service gives false.
                boolean isCurrentPlaylist = audioService != null && !(audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio282857_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The loaded list replaces the field, takes the stored modes, and is synced to
                    // the service before the adapter is rebound, so the service's current index is
                    // already applied when the rows are drawn.
                    playlist = newPlaylist;

                    // Apply stored settings before synchronizing service
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Update UI
                    bindPlaylistAdapter();
                    updateModeIndicators();

                    // The loaded list is written back to the file at once.
                    savePlaylistToFile();

                    // Synchronize service with new playlist
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Update UI
                    updatePlaybackUi();
                    // A service paused on this playlist makes the time view blink, as on connect.
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.weltavik.sdfasfawetqads.Audio282857.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is built again from resources.
                expandPlaylist();
            } else if ("com.weltavik.sdfasfawetqads.Audio282857.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, without saving, because the expand request already
                // asked the manager to save; the refresh progress is stopped even when no playlist
                // came back.
                boolean isCurrentPlaylist = audioService != null && !(audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio282857_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Apply stored settings before synchronizing service
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    bindPlaylistAdapter();
                    updateModeIndicators();

                    // Synchronize service with new playlist
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Change menu item back to refresh indicator if necessary
                stopRefreshAnimation();
            } else if ("com.weltavik.sdfasfawetqads.Audio282857.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.weltavik.sdfasfawetqads.Audio282857.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING stops the refresh progress; other statuses are ignored, and
                // a missing status does nothing.
                String status = intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            // Change menu item back to refresh indicator if necessary
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isCurrentPlaylistPlaying()) {
                if ("com.weltavik.sdfasfawetqads.broadcast.STATE_CHANGED".equals(action)) {
                    String newStateName = intent.getStringExtra("com.weltavik.sdfasfawetqads.extra.STATE");
                    intent.getIntExtra("com.weltavik.sdfasfawetqads.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(newStateName)) {
                        // Preparing shows the new title and the pause button, ends blinking and
                        // zeroes the position.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitleText(audioService.getCurrentTitle());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Stopped resets the seek bar, shows the play button, and blanks the title
                        // unless it already reads no_track.
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                            break;
                        // Playing runs a full refresh, which also restarts the once-a-second
                        // progress updates.
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        // Paused shows the play button and blinks the time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after every state change so the playing row's look follows
                    // the state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.weltavik.sdfasfawetqads.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra counts as 0.
                        int position = intent.getIntExtra("com.weltavik.sdfasfawetqads.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.weltavik.sdfasfawetqads.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.weltavik.sdfasfawetqads.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track; while the service is stopped and the title is
                    // something other than no_track, the title is blanked instead.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    setTrackTitleText(nowPlayingText);
                } else if ("com.weltavik.sdfasfawetqads.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do
                } else if ("com.weltavik.sdfasfawetqads.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.weltavik.sdfasfawetqads.extra.ERROR_MESSAGE");
                    // An error message replaces the track title; a missing one leaves it as it
                    // was.
                    if (errorMessage != null) {
                        setTrackTitleText(errorMessage);
                    }
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the service and the cache settings
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set before execute; the task reads every activity field through this reference.
         */
        Audio282857 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            Playlist playlist = owner.playlist;
            AudioService audioService = owner.audioService;
            if (playlist != null && owner.audioCacheService != null) {
                boolean keepPlayed = CacheSettings.isCacheEnabled();
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When this playlist is not the service's, AudioItem.empty() is compared
                    // instead of the service's current item.
                    AudioItem serviceItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    changed = false;
                    // Checking isCancelled each step lets onStop end the loop early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean isSameItem = item.isSameItem(serviceItem);
                            if (owner.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                // Example: an item marked downloaded while keeping is off, or
                                // whose file has gone, is marked not downloaded.
                                if (cacheItem.downloaded && !(keepPlayed && owner.cachedFileExists(uri))) {
                                    owner.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isStream()) {
                                        owner.audioCacheService.startDownload(item.url, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isSameItem)) {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current item gets STREAMING, PLAYING or PAUSED from
                            // the service, which overrides a STOPPED set above; any other state
                            // leaves it as it is.
                            if (isCurrentPlaylist && isSameItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // No audioService
                    int size = playlist.size();
                    changed = false;
                    // Without a service only the downloaded flags are checked.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (owner.audioCacheService.hasItem(uri)
                                    && owner.audioCacheService.getCacheItem(uri).downloaded
                                    && !(keepPlayed && owner.cachedFileExists(uri))) {
                                owner.audioCacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (playlist != null) {
                    AudioCacheService cacheService = owner.audioCacheService;
                }
                // Without a playlist or a bound cache service nothing changes.
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Rows are redrawn only when something changed and the task was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

/** Fetch listener for getting track info. */
static final class TrackInfoFetchListener implements Fetcher.FetchListener {
	/**
	 * Keeps the activity and the item so the fetched info can be shown for that item.
	 */
	final Audio282857 activity;
	final AudioItem item;
	
	TrackInfoFetchListener(Audio282857 owner, AudioItem playlistItem) {
		activity = owner;
		item = playlistItem; 
	}
	
	@Override
	public final void onFetched(TrackInfo2 info) {
		// showTrackInfoDialog clears the task and posts the dialog to the main-thread handler, so
		// this callback does not touch views itself.
		activity.showTrackInfoDialog(item, info);
	}

	@Override
	public final void onError(String url, int code) {
		// Only ERROR_PAGE and ERROR_READ keep the URL on the activity; other codes are ignored.
		switch (code) {
			case Fetcher.ERROR_PAGE:
			case Fetcher.ERROR_READ:
				activity.lastBadHtml = url;
				break;
		}
	}
}

/** Info listener for loaded track info. */
static final class TrackInfoLoadedListener implements TrackInfoListener {
	/**
	 * Keeps the activity and the item the info was requested for.
	 */
	final Audio282857 activity;
	final AudioItem item;

	TrackInfoLoadedListener(Audio282857 owner, AudioItem playlistItem) {
		activity = owner;
		item = playlistItem;
	}

	// Display fetched track info to the user
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// The progress dialog is removed before the info dialog is shown; a null info leaves
		// artist, album and year empty, which hides those sections.
		activity.removeDialog(DIALOG_TRACK_INFO_REQUEST_ID);
		activity.pendingTrackInfoItem = null;

		activity.infoTitle = item.title;
		if (info != null) {
			activity.infoArtist = info.artist;
			activity.infoAlbum = info.album;
			activity.infoYear = info.year;
		} else {
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoYear = "";
		}
		// Non-stream tracks have no shoutcast block, so that section is hidden.
		activity.infoShoutcast = "";

		activity.infoDescription = item.description;
		activity.trackInfoScrollY = 0;

		activity.showingTrackInfo = true;

		activity.trackInfoTask = null;
		// The task reference is cleared before showing the dialog, so a later cancel finds nothing
		// to stop.
		activity.showDialog(DIALOG_TRACK_INFO_ID);
	}
}

/** Runnable for displaying track info without fetched details. */
static final class ShowTrackInfoRunnable implements Runnable {
	/**
	 * Posted when the asset could not be opened; it shows the item's own title and description.
	 */
	final Audio282857 activity;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audio282857 owner, AudioItem playlistItem) {
		activity = owner;
		item = playlistItem;
	}

	// Display the item's own track info to the user
	@Override
	public final void run() {
		// Removes the progress dialog and clears the pending fetch before the info dialog opens.
		activity.removeDialog(DIALOG_TRACK_INFO_REQUEST_ID);
		activity.pendingTrackInfoItem = null;
		
		activity.trackInfoTask = null;

		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoYear = "";
		activity.infoShoutcast = "";

		activity.infoDescription = item.description;
		activity.trackInfoScrollY = 0;

		activity.showingTrackInfo = true;
		activity.showDialog(DIALOG_TRACK_INFO_ID);
	}
}

/** Runnable for displaying error when loading track information. */
static final class TrackInfoErrorRunnable implements Runnable {
	/**
	 * Posted when the progress dialog is prepared without a pending item.
	 */
	final Audio282857 activity;
	
	TrackInfoErrorRunnable(Audio282857 owner) {
		activity = owner;
	}

	@Override
	public final void run() {
		// The progress dialog is removed first, so only the toast remains.
		activity.removeDialog(DIALOG_TRACK_INFO_REQUEST_ID);
		// Inform user using Toast (instead of dialog) that information fetch didn't work
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
}// Audio
