package com.weltavik.sdfasfawetqads;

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
 * refreshList passes this activity to the PlaylistAdapter as both the row click listener and the
 * context menu listener. onCreate registers it as the click listener of each control button.
 */
public class Audio282781 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Keys in the activity's private preferences. saveListPosition writes all three in onPause,
     * and refreshList reads LISTINDEX back to scroll the list.
     */
    protected static final String LISTINDEX = "listIndex";
    protected static final String PLAYERSTATE = "playerState";
    protected static final String CURRENTTRACK = "currentTrack";
    // Information for and dialog box showing track info
    static final int DIALOG_TRACK_INFO = 2;
    // Progress dialog to show when getting track info for a particular track
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Keys for the instance-state bundle, written in onSaveInstanceState and read back in onCreate
     * after a configuration change.
     */
    private static final String STATUS_TEXT = "StatusText";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD_7HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Keys in the shared "AudioActivity" preferences file. The values are enum names, written by
     * setShuffleMode and setRepeatMode and parsed with valueOf in getShuffleMode and
     * getRepeatMode.
     */
    private static final String PLAYLIST_ORDER = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * Static, so one checker is shared by every instance; isParentReachable is its only user here.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
    // Toolbar color (of the overall background)
    private int toolbarColor;
    // Current text on the status bar
    private String statusText;
    // Our actual service to stream the audio
    private AudioService audioService;
    // Receiver to listen for status info from the service
    private AudioServiceReceiver audioReceiver;
    // bound to cache service
    private boolean cacheBound;
    // Actual service for caching the audio streams
    private AudioCacheService audioCacheService;
    /**
     * Each receiver field is non-null exactly while its receiver is registered. onStart creates
     * and registers it only when the field is null, and onStop unregisters it and nulls the field,
     * so a second onStart never registers twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    // Task for determining and refreshing the current state of the cache
    private CacheRefreshTask cacheTask;
    /**
     * Set when onCreateDialog inflates the track info layout. onPrepareDialog fills its children
     * and onSaveInstanceState reads its scroll offset, and both first check it for null.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. It is saved across rotation, reapplied
     * through a posted scrollTo in onPrepareDialog, and reset to 0 whenever showTrackInfo opens
     * fresh info.
     */
    int trackInfoScrollY;
    /**
     * Track info texts set by fillTrackInfo and kept in the bundle. onPrepareDialog hides a
     * section, with its heading and divider, when its text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // Used when the screen is rotated to get updated track info
    AudioItem pendingTrackInfoItem;
    // Active task for getting track info
    TrackInfoTask trackInfoTask;
    /**
     * Compared by hasNewTrackInfo: a live stream whose url equals this value skips the metadata
     * fetch and shows empty info. Being volatile, a write on one thread is seen by reads on any
     * other.
     */
    volatile String lastBadHtml;
    /**
     * Set in onCreate. When true, onStop saves the playlist, onRestart reloads or re-expands it,
     * and the refresh menu item is kept.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next point that finds both a playlist and a service (onServiceConnected or
     * refreshList) starts track 0 and clears the flag. onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only after onCreateOptionsMenu found the refresh item. showRefreshIcon and
     * hideRefreshIcon expand or collapse its action view as a progress indicator.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be shown. The dialog's OK button and cancel both
     * clear it, and showTrackInfo sets it before showing.
     */
    boolean showingTrackInfo;
    // Playlist to hold all the audio tracks
    private Playlist playlist;
    /**
     * Mirrors audioCacheService while the cache connection is up and is nulled when it drops.
     */
    private CacheSession cacheService;
    /**
     * View fields are filled lazily with findViewById. onStop clears seekBar and trackTitleView so
     * that the next lookup runs against the current layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    // Accent color to use throughout the app
    int accentColor = -1;
    // Pending permissions (for a sound type and playlist position)
    private int pendingPermissionA = -1;
    /**
     * pendingPermissionA holds the context menu group (1 ringtone, 2 notification, 3 alarm) and
     * pendingPermissionB the playlist position while a permission flow is in progress. Both return
     * to -1 once the flow ends, whichever way it ends.
     */
    private int pendingPermissionB = -1;
    // Which type of player to use
    private PlayerType playerType = PlayerType.STREAM;
    // Toast for showing brief info to the user
    private Toast infoToast = null;
    // Normal and "active" colors for the play/pause buttons and shuffle/repeat indicators
    private int normalColor = -536870913;
    /**
     * Both colors are replaced in applyThemeColors before the controls are tinted. The shuffle and
     * repeat indicators use activeColor for "off" and normalColor for "on".
     */
    private int activeColor = -536870913;
    /**
     * serviceBound becomes true only in onServiceConnected, while bindRequested is set as soon as
     * bindService is called. onStop unbinds when either is set, so a bind still waiting for its
     * connection is released too.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    // Whether or not features are enabled
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareOnToolbar = true;
    // Whether or not the current time is visible (in blink mode)
    private boolean blinkVisible = false;
    // Handler for activity
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * On connect, the activity and the service settle on one playlist, the seek bar and buttons
     * are refreshed, and the shuffle and repeat indicators are redrawn.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // The binder must be a ServiceBinder holding the service in serviceRef, so this cast
            // only works for a service in the same process that returns such a binder.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            // Set a flag to let us know that the service is bound
            serviceBound = true;
            // Runs once audioService is set, so the seek bar can become enabled when the service
            // is already playing this playlist.
            updateSeekBar();

            // if paused, need to start the timer to
            // manage the current pos indicator
            if (audioService.getState() == AudioService.PlaybackState.Paused && isPlayingPlaylist()) {
                // A paused service playing this playlist makes the current time blink right away,
                // just as a Paused broadcast would.
                if (progressTicker != null) {
                    progressTicker.start();
                }
            }

            // If the service already holds a non-empty playlist that isSameAs ours, its instance
            // is adopted so both sides share one object and the adapter is repointed at it. A
            // non-empty but different service playlist is left alone. An empty or missing one is
            // replaced by ours.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    // Use the playlist from the running service if it's the same one
                    if (playlist.isSameAs(p)) {
                        // The adopted instance carries the service's current index and order, so
                        // the list shows what is actually playing.
                        playlist = p;
                        // Reset service values
                        audioService.startIndex = 0;
                        // Each branch that touches the service playlist here also resets
                        // startIndex to 0 and turns autostart off.
                        audioService.setAutostart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                }
                else {
                    // Update the service with the playlist
                    audioService.setPlaylist(playlist);
                    // Reset service values
                    audioService.startIndex = 0;
                    audioService.setAutostart(false);
                }
                // A refresh requested before the service was connected is carried out now by
                // playing the first track.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            // Update the shuffle and repeat indicators
            updateShuffleIndicator(getShuffleMode());
            // The modes come from preferences first, with the playlist or the service as
            // fallbacks, so the indicators match what getShuffleMode and getRepeatMode report.
            updateRepeatIndicator(getRepeatMode());

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            // playTrackAt then binds again when it sees serviceBound false.
            serviceBound = false;
        }
    };
    /**
     * On connect, this activity's own cache file is selected and a CacheRefreshTask is started to
     * bring cache entries in line with files and playback state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // Same in-process ServiceBinder requirement as the playback connection.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            cacheBound = true;

            // Cache entries are kept per activity in the named file, so this screen's tracks do
            // not mix with other caches.
            audioCacheService.selectCache("Audio282781_cache.dat");
            cacheService = audioCacheService;
            // A new task is made on every connection. It holds the activity in its field, and
            // onStop cancels it before unbinding.
            cacheTask = new CacheRefreshTask();
            cacheTask.activity = Audio282781.this;
            cacheTask.execute();

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            // Only cacheBound and cacheService are cleared; audioCacheService keeps its reference.
            cacheBound = false;

            cacheService = null;

        }
    };
    /**
     * Each tick shows or hides the current time label and then flips blinkVisible, so the label
     * blinks while playback is paused. The Paused state starts it; Playing, Preparing and Stopped
     * stop it and make the label visible again, and so does onStop.
     */
    private BlinkTimer progressTicker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {

            if (currentTimeView != null) {

                // The label follows the old value before the flip, so the first tick after start
                // hides it when blinkVisible is false.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service once a second for the play position. It reposts itself only while the
     * service reports playing, so it stops on its own after a pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 means the service has none to report; the label then shows
                    // "0:00".
                    int c = audioService.getCurrentPosition();

                    if (c != -1) {
                        seekBar.setProgress(c);

                        setCurrentTimeText(TimeFormatter.format(c));
                    }
                    else {
                        seekBar.setProgress(c);

                        setCurrentTimeText("0:00");
                    }

                    // Re-queued on the seek bar's own message queue with a 1000 ms delay.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }

            }

        }
    };

    /**
     * Builds "audio_event" by lowercasing "Audio" and adding "_event".
     */
    private static String getAnalyticsEventName() {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Only codes 1, 2 and 4 are valid here; any other value throws IllegalArgumentException.
     * Context menu group 3 (alarm) is turned into code 4 before reaching this method.
     */
    private String getSoundTypeName(int type) {

        switch (type) {
            case 4:
                return (getString(R.string.alarm_sound));
            case 2:
                return (getString(R.string.notification_sound));
            case 1:
                return (getString(R.string.ringtone));
        }

        throw new IllegalArgumentException("Invalid type: " + type);

    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the position is
     * valid, the track is not a live stream, and, for a ringtone, that the device has phone
     * service. The first failed check shows a long toast and returns. Otherwise SetRingtoneService
     * is started with the item, the playlist folder and the type.
     */
    private void setAsSound(int position, int type) {
        // Sanity check

        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // isValidIndex guards getItem, so a reset position of -1 ends up in the "could not get
        // selected item" toast.
        AudioItem i = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (i == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (i.type.isLiveStream()) {
            String m = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
            Toast.makeText(this, m, Toast.LENGTH_LONG).show();
            return;
        }

        // A ringtone can't be set on devices without phone service
        if (!hasPhoneService() && type == 1) {
            // Type 1 is the ringtone; notification and alarm sounds are still allowed on devices
            // without telephony.
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The extras carry the item itself, the playlist folder that holds its file, and the sound
        // type code.
        Intent inten = new Intent(this, SetRingtoneService.class);
        inten.putExtra("com.weltavik.sdfasfawetqads.SetRingtoneService.AUDIO_ITEM", i);
        inten.putExtra("com.weltavik.sdfasfawetqads.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        inten.putExtra("com.weltavik.sdfasfawetqads.SetRingtoneService.RINGTONE_TYPE", type);
        startService(inten);
    }

    /**
     * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE. If the service can't
     * be obtained, it returns true and the ringtone option stays offered.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager falls through to the return true below.
        if (tm != null) {
            return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return true;
    }

    /**
     * Looks the seek bar up again on each call. It is enabled only when a service is present and
     * playing this playlist. With a track loaded it sets max to the duration, the current position
     * and both time labels, and schedules the progress poll while playing. It then attaches the
     * drag listener and syncs the play and pause buttons.
     */
    private void updateSeekBar() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is applied only when no title view is cached yet, that is after
                    // onStop or playTrackAt has reset it, so it is restored from the service's
                    // now-playing text.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // A position or duration of -1 is shown as "0:00" instead of being formatted.
                    int c = audioService.getCurrentPosition();

                    if (c != -1) {
                        seekBar.setProgress(c);

                        setCurrentTimeText(TimeFormatter.format(c));
                    }
                    else {
                        seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                    }

                    int t = audioService.getDuration();

                    if (t != -1) {
                        setTotalTimeText(TimeFormatter.format(t));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A fresh listener replaces any earlier one each time this runs.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                            boolean fromUser) {
                        // Only user drags seek the service; the progress poll and receiver call
                        // setProgress with fromUser false, so they don't loop back into seekTo.
                        // The label follows the drag even when the service plays a different
                        // playlist.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                // Buttons reflect the service's playing flag, and updatePlayPauseButtons also
                // checks that it is this playlist.
                boolean p = audioService.isPlaying();
                updatePlayPauseButtons(p);
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return (getString(R.string.Audio282781_activity_title));
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether the parent activity is reachable, passing the "material"
        // style name.
        return (activityHelper.isParentReachable(this, "material"));
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ("Audio");
    }

    @Override
    protected boolean isDetailActivity() {
        return (false);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return (false);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the parent activities come from a string array resource.
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected boolean isToolbarEnabled() {
        return (true);
    }

    /**
     * Sets up the controls and list, restores the dialog and menu state after a rotation, and then
     * either builds the playlist at once or asks the playlist manager to load it, unless a load or
     * expand is already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio282781_activity_title);

        // Stub will only be in portrait view

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is only in some layouts, so the controls are inflated only where it exists.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);

            // -1 is View.NO_ID, so the inflated root keeps whatever id its own layout gives it.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button lookup is null-checked because the layout in use may not contain it; clicks
        // go to onClick.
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Used without a null check, so audio_main must contain the recycler view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        // Fixed size and a vertical linear layout; the adapter is attached later by refreshList.
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppUtils.getAccentColor(this);
        }

        // Restore from configuration change?
        boolean trackingInfo = false;
        // Restores only after a configuration change; on a fresh start every field keeps its
        // default.
        if (savedInstanceState != null) {
            // Restore track info dialog box
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            // lastBadHtml survives rotation so live streams that already returned bad metadata are
            // not fetched again.
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7HTML);
            // A non-null pending item means a track info fetch was running; trackingInfo then
            // forces the playlist load below to use a max age of 0.
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null) {
                trackingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            // The status line is put back at once so the title does not blank out during rotation.
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Does the actionbar progress item need to be displayed or hidden ?
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            // Does the activity have a refresh action item ?
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            // Is the playlist expandable ?
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        // A restored activity never inherits a pending refresh.
        refreshPending = false;

        // When the manager is idle, expandable playlists are loaded from their saved file and
        // others are built straight from resources. When it is busy, only the menu flags are set
        // and its broadcast delivers the playlist later.
        if (!Audio282781_PlaylistManager.isLoadingOrExpanding(this)) {

            // Determine if the playlist needs to be expanded
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio282781_track_types,
                    R.array.Audio282781_track_files);

            // An expandable playlist gets the refresh action and is loaded asynchronously. The
            // result comes back as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers an
            // expand.
            if (playlistExpandable) {
                needRefreshAction = true;

                // Load the saved playlist; a day old at most unless track info is being shown
                loadPlaylist(!showingTrackInfo && !trackingInfo ? 86400000L : 0L);
            }
            else {

                // Build the playlist straight from the resources

                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(
                        this);
                // The same id string is used in expandPlaylist, so both routes give playlists that
                // carry one id.
                playlistExpander.id = "Audio282781/playlist_768761_703316_282781";

                // The four resource arrays are read in parallel, giving one track per entry with
                // file, title, description and type.
                Playlist.PlaylistExpander builder = playlistExpander.addTracks(this,
                        R.array.Audio282781_track_files, R.array.Audio282781_track_titles,
                        R.array.Audio282781_track_descriptions, R.array.Audio282781_track_types);
                // Current shuffle and repeat preferences go into the built playlist, so the
                // indicators and the list order agree from the start.
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();

                // Records this activity's class name in the playlist.
                builder.activityClass = getClass().getName();
                this.playlist = builder.build();
                // Attaches or updates the adapter and scrolls to the saved position.
                refreshList();

            }
        }
        else {

            // Display refresh item if first call,
            // based upon whether or not playlist is expandable
            if (savedInstanceState == null) {
                // Only on a first creation; after rotation the restored playlistExpandable and
                // needRefreshAction values are kept.
                playlistExpandable = Playlist.isExpandable(Audio282781.this, R.array.Audio282781_track_types,
                        R.array.Audio282781_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The spinner appears only while expanding, not while just loading.
            if (Audio282781_PlaylistManager.isExpanding(this)) {
                showRefreshIcon();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize ad(s)
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Ads go into the contentAdLayout container, which may be null when the layout lacks it.
        AdManager.loadAds(this, adLayout);

        // The display can be null, in which case displayRotation stays -1.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the normal color from the toolbar theme.
        // onToolbarSwatchReady can override it later.
        applyThemeColors(-1);

    }

    /**
     * The playlist reaches the manager through its static setCurrentPlaylist, not through the
     * intent; the intent carries only the action and the file name. The manager answers with a
     * PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist() {
        // Set up the intent to save the playlist
        Intent in = new Intent("com.weltavik.sdfasfawetqads.Audio282781.PlaylistManager.action.SAVE", null,
                this, Audio282781_PlaylistManager.class);

        // Same file name as used by loadPlaylist and expandPlaylist, so the three operations share
        // one saved file.
        in.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", "Audio282781_playlist.json");

        // Save the playlist
        Audio282781_PlaylistManager.setCurrentPlaylist(playlist);
        // Must follow setCurrentPlaylist, so the manager's current playlist is the one to save by
        // the time the service handles the intent.
        startService(in);

    }

    /**
     * Asks the manager to read the saved playlist if it is no older than max milliseconds.
     * onCreate passes 0 when a track info dialog is involved and one day otherwise. A loaded
     * result arrives as PLAYLIST_LOADED; a failed or stale one as PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long max) {
        Intent intent = null;

        // Build the request to load the playlist
        intent = new Intent("com.weltavik.sdfasfawetqads.Audio282781.PlaylistManager.action.LOAD", null,
                this, Audio282781_PlaylistManager.class);
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", "Audio282781_playlist.json");
        // The age limit goes in as a long extra in milliseconds.
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.MAX_AGE_MILLISECS", max);

        startService(intent);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * c == -1 means derive the normal color from the toolbar theme's foreground; any other value
     * is used as is. activeColor is a dimmed form of normalColor when the theme resolves, else
     * equal to it. Play, pause, previous, next, title and time views get normalColor; the shuffle
     * and repeat indicators get activeColor.
     */
    private void applyThemeColors(int c) {
        // Calculate normal and active colors
        if (c == -1) {
            // If the theme attribute does not resolve (0), normalColor keeps its previous value.
            int t = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (t != 0) {
                normalColor = ThemeUtils.getForegroundColor(ThemeUtils.resolveTheme(this, t));
            }
        }
        else {
            normalColor = c;
        }
        // Gives activeColor a value even when the theme lookup below fails.
        activeColor = normalColor;
        int t = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (t != 0) {
            activeColor = ThemeUtils.getDimmedColor(ThemeUtils.resolveTheme(Audio282781.this, t), normalColor);
        }

        // Play/pause
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(normalColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(normalColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }

        // Track title
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }

        // Previous
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(normalColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }
        // Next
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(normalColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }

        // Shuffle/repeat

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        // The indicators start in the dimmed "off" tint; updateShuffleIndicator and
        // updateRepeatIndicator retint them for the current modes.
        if (imageView != null) {
            imageView.setColorFilter(activeColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(activeColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }

        // Total time
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }
    }

    /**
     * True only when the service is present, a playlist is loaded and the service's playlist
     * isSameAs ours. Most UI updates check this, so playback of a different playlist does not move
     * this screen's controls.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist()));
    }

    // Update the play and pause buttons depending on whether we're paused or
    // playing
    private void updatePlayPauseButtons(boolean playing) {
        // Forced to false unless the service plays this playlist, so the play button shows while
        // another playlist is playing. Exactly one of the two buttons is visible afterwards, as
        // far as both exist.
        playing = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Set the current time being shown within the info display
    private void setCurrentTimeText(String s) {
        // Cached after the first lookup; a missing view makes the call do nothing.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    // Set the total time being shown within the info display
    private void setTotalTimeText(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * Reads the stored enum name, defaulting to OFF; valueOf throws IllegalArgumentException on a
     * name the enum lacks. The playlist, then the service, then OFF are used only when the
     * preferences object is null. A stored "ONE_TRACK", for instance, yields ONE_TRACK.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode m = null;
        SharedPreferences preferences = getSharedPreferences("com.weltavik.sdfasfawetqads.AudioActivity",
                MODE_PRIVATE);
        if (preferences != null) {
            String s = preferences
                    .getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            // Enum names are case-sensitive, so the stored text must match exactly what
            // setRepeatMode wrote with name().
            m = Playlist.RepeatMode.valueOf(s);
        }
        // Fallback order: playlist, then service, then OFF.
        if (m == null) {
            if (playlist != null) {
                m = playlist.repeatMode;
            }
            else if (audioService != null) {
                m = audioService.getRepeatMode();
            }
            else {
                m = Playlist.RepeatMode.OFF;
            }
        }
        return m;
    }

    /**
     * Same scheme as getRepeatMode, with SEQUENTIAL as the stored default and the final fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Whether to use shuffle
        Playlist.ShuffleMode o = null;
        SharedPreferences preferences = getSharedPreferences("com.weltavik.sdfasfawetqads.AudioActivity",
                MODE_PRIVATE);
        if (preferences != null) {
            String s = preferences.getString(PLAYLIST_ORDER,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            o = Playlist.ShuffleMode.valueOf(s);
        }
        if (o == null) {
            if (playlist != null) {
                o = playlist.shuffleMode;
            }
            else if (audioService != null) {
                o = audioService.getShuffleMode();
            }
            else {
                o = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return o;
    }

    // Save list view position using shared preferences
    private void saveListPosition() {
        // Needs the layout manager, so nothing is saved before onCreate has run.
        if (layoutManager != null) {
            // First fully visible row; -1, which comes when no row is fully visible (an empty
            // list, say), is stored as 0.
            int p = layoutManager.findFirstCompletelyVisibleItemPosition();
            // Example: if row 7 is the first fully visible one, LISTINDEX becomes 7 and
            // refreshList scrolls there next time.
            if (p == -1) {
                p = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor e = preferences.edit();
                if (e != null) {
                    e.putInt(LISTINDEX, p);

                    if (playlist != null) {
                        e.putString(PLAYERSTATE,
                                playlist.playerState.name());
                        e.putInt(CURRENTTRACK, playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    e.commit();

                }
            }
        }

    }

    /**
     * Saves the track info dialog state, the menu progress flags and the status text, so onCreate
     * can rebuild them after rotation.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Info for track info dialog box
        if (pendingTrackInfoItem != null) {
            // Only a running fetch leaves an item pending; onCreate uses its presence to decide
            // the load age.
            savedInstanceState.putParcelable(GETTING_TRACK_INFO,
                    pendingTrackInfoItem);
        }
        savedInstanceState.putString(LAST_BAD_7HTML, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise no offset
        // is written and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState
                        .putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION,
                trackInfoDescription);

        // These three flags let onCreate and onCreateOptionsMenu rebuild the refresh item and
        // spinner without asking the manager again.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Main status text
        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onResume() {

        super.onResume();

    }

    /**
     * Saves the list position each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Save the currently visible position for the list to
        // be reopened at the same point the next time the player is opened
        saveListPosition();

        // Reset here so a retain request only counts for the configuration change it came with.
        retainingConfig = false;

    }

    /**
     * Cancels any track info task and drops the pending item and service reference; unbinding
     * itself already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining state; the base class still supplies the
        // returned object.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the playback and cache services, registers the three receivers, and refreshes the seek
     * bar. Each step is guarded, so repeated starts without a stop do not bind or register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Player type is read from preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to service to start it but don't set up any events yet
        if (!serviceBound && bindRequested == false) {
            // Set before bindService so a later onStart or playTrackAt does not bind again before
            // the connection arrives.
            bindRequested = true;
            Intent startIntent = new Intent(
                    "com.weltavik.sdfasfawetqads.audio.action.START", null,
                    this, AudioService.class);
            // The bind intent carries the START action with a PLAYER_TYPE of 0, whatever the
            // playerType field holds.
            startIntent.putExtra("com.weltavik.sdfasfawetqads.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playbackConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes bindService's return value, so it is true as soon as the bind is
            // accepted, even before cacheConnection fires; onStop then unbinds it.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up and register callback receiver(s)
        IntentFilter filter = null;

        // The audio receiver listens for state, now-playing text, position, track change and error
        // broadcasts.
        if (audioReceiver == null) {

            filter = new IntentFilter(
                    "com.weltavik.sdfasfawetqads.broadcast.STATE_CHANGED");
            filter.addAction("com.weltavik.sdfasfawetqads.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.weltavik.sdfasfawetqads.broadcast.POSITION_CHANGED");
            filter.addAction("com.weltavik.sdfasfawetqads.broadcast.TRACK_CHANGED");
            filter.addAction("com.weltavik.sdfasfawetqads.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register the receiver
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        // Results of SetRingtoneService arrive through this receiver.
        if (ringtoneReceiver == null) {
            filter = new IntentFilter(
                    "com.weltavik.sdfasfawetqads.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.weltavik.sdfasfawetqads.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Register the receiver
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Load, not-loaded, save, expand and error results of the playlist manager arrive through
        // this receiver.
        if (playlistReceiver == null) {
            filter = new IntentFilter(
                    "com.weltavik.sdfasfawetqads.Audio282781.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.weltavik.sdfasfawetqads.Audio282781.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.weltavik.sdfasfawetqads.Audio282781.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.weltavik.sdfasfawetqads.Audio282781.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.weltavik.sdfasfawetqads.Audio282781.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register the receiver
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // On a first start audioService is still null here, so the seek bar is disabled until
        // onServiceConnected calls this again.
        updateSeekBar();

    }

    /**
     * Saves the playlist if needed, cancels the cache task, unbinds both services, unregisters the
     * receivers, drops cached views, stops the blink and hides the spinner. The cache task is
     * cancelled before the cache service is unbound, so it stops before the binding goes away.
     */
    @Override
    protected void onStop() {

        super.onStop();

        if (playlistExpandable) {
            // Skipped while the manager is already saving or expanding, so a second save does not
            // overlap one in progress.
            if (!Audio282781_PlaylistManager.isSavingOrExpanding(Audio282781.this)) {

                // (Re)Save the playlist
                savePlaylist();
            }
        }

        // cancel(true) also asks for the worker thread to be interrupted; the task's loop checks
        // isCancelled on each item.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unbinds even when only a request is pending, matching the bindService call made in
        // onStart or playTrackAt.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unregistering here pairs with registering in onStart; the field is nulled so onStart
        // registers a new receiver.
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

        // Forces fresh lookups on the next start, and lets updateSeekBar set the track title
        // again.
        trackTitleView = null;
        seekBar = null;

        // The blink restarts from onServiceConnected when the activity starts again.
        if (progressTicker != null) {
            // The blink restarts from onServiceConnected when the activity starts again; the label
            // is made visible so it doesn't stay hidden meanwhile.
            progressTicker.stop();
        }
        // currentTimeView is kept, unlike the seek bar and title view.
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Make sure the icon's not on anymore
        hideRefreshIcon();

    }

    /**
     * A swatch of -1 means none was found, so the controls keep their background. The text color
     * is passed on, where -1 makes applyThemeColors fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // Only the colour is kept when no music_controls view exists in the layout.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Request code 50 is the one used by requestWriteSettingsPermission. If settings can now be
     * written, the stored group and position continue into requestRingtonePermission; otherwise
     * the pending request is dropped. Example: ringtone for row 3 leaves 1 and 3 pending, giving
     * requestRingtonePermission(1, 3).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write settings screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both values must still be set; a flow cancelled in the meantime has reset them
                // to -1.
                if (pendingPermissionA != -1 && pendingPermissionB != -1) {
                    requestRingtonePermission(pendingPermissionA, pendingPermissionB);
                }
            }
            else {
                pendingPermissionA = -1;
                pendingPermissionB = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog drops them. The track
     * info dialog inflates a new view each time it is created. The progress dialog cancels the
     * running fetch when dismissed by the user.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
                // reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder diagBuilder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        // OK and cancel both clear the flag, so a later rotation
                                        // does not bring the dialog back.
                                        showingTrackInfo = false;
                                    }

                                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = diagBuilder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:

                // Indeterminate progress, since the fetch does not report any progress.
                ProgressDialog d = new ProgressDialog(this);
                d.setMessage(getString(R.string.getting_track_info));
                d.setIndeterminate(true);
                d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // To stop the async task if the user cancels it.
                        if (trackInfoTask != null) {
                            // The null check means a cancel after the task already finished does
                            // nothing here.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            // Removing the dialog makes the next showDialog create it anew and run
                            // onPrepareDialog, which starts the next fetch.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                });
                dialog = d;
                break;
            default:
                // Unknown ids go to the base class.
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    // Prepare for dialog box if needed
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before each show of a managed dialog, so the track info dialog is refilled and the
        // progress dialog starts a fetch every time it is shown.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:

                // Nothing is filled unless the dialog is meant to be showing and its view exists.
                if (showingTrackInfo && trackInfoView != null) {

                    TextView textView = (TextView) trackInfoView
                            .findViewById(R.id.title_text);

                    if (textView != null) {
                        // An empty or null title shows the track_has_no_title text in its place.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        }
                        else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Artist, album, year, shoutcast and description each follow one pattern:
                    // heading, divider and text are shown together when the text is non-empty and
                    // hidden together otherwise.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The saved offset is reapplied only when a description exists; it is
                            // posted so it runs after the dialog's views have been laid out.
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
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
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;
            // Picks a fetch route for the pending item: live streams use MetadataTask unless their
            // url equals lastBadHtml, assets use AssetInfoTask on an opened file descriptor, and
            // anything else uses RemoteInfoTask on the url. The running task goes into
            // trackInfoTask so cancel and onDestroy can stop it.
            case DIALOG_GETTING_TRACK_INFO: {
                // Copied into a final local so the runnables below keep the item even after the
                // field is cleared.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream whose url is null or equal to lastBadHtml skips the fetch
                        // and goes straight to showing empty info.
                        if (hasNewTrackInfo(item.url)) {
                            // Fetch the stream's info in the background
                            this.pendingTrackInfoItem = item;
                            // The callback receives this activity and the item; the task gets the
                            // stream url as its only argument.
                            MetadataTask fetcher = new MetadataTask(new AudioLoadCallback(this, item));
                            trackInfoTask = fetcher;
                            fetcher.execute(new String[] {
                                item.url
                            });
                        }
                        else {
                            // No need to get new track info, just display the
                            // version that we know
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    }
                    else {
                        // Setup callback and get the track info
                        this.pendingTrackInfoItem = item;
                        // One callback serves both the asset and the remote route.
                        TrackInfoListener trackInfoCallback = new AudioInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(trackInfoCallback);
                            trackInfoTask = assetTask;
                            // getAssets().openFd throws IOException when the asset is missing or
                            // cannot be opened as a descriptor.
                            try {
                                // Get the asset itself
                                String path = item.url;
                                // The path is prefixed with the playlist folder when one is set.
                                // Folder "music" with url "a.mp3" gives "music/a.mp3"; a null or
                                // empty folder leaves "a.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                // Use folder if available
                                String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                                assetTask.execute(new AssetFileDescriptor[] {
                                    getAssets().openFd(assetPath)
                                });
                            } catch (IOException ex) {
                                // On failure the task and pending item are cleared and empty info
                                // is shown through the handler, so it runs after onPrepareDialog
                                // has returned.
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, TrackInfo2.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            // Non-asset, non-live tracks are fetched from their url in the
                            // background.
                            RemoteInfoTask fileTask = new RemoteInfoTask(trackInfoCallback);
                            trackInfoTask = fileTask;
                            fileTask.execute(new String[] {
                                item.url
                            });
                        }
                    }
                }
                else {
                    // Nothing to show info for
                    if (handler != null) {
                        // With no item there is nothing to fetch, so the progress dialog is
                        // removed on the next pass of the UI loop rather than during its own
                        // prepare call.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
            default:

                break;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are resynced: an EXPANDED status expands again, and a SAVED
        // status reloads with a one-day age limit. Other statuses leave the playlist as it is.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus ps = Audio282781_PlaylistManager.getStatus(Audio282781.this);

            if (ps == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (ps == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * True for a non-null url that differs from lastBadHtml. A null url gives false, which routes
     * live streams to the empty-info path.
     */
    private boolean hasNewTrackInfo(final String info) {
        return (info != null && (!info.equals(lastBadHtml)));
    }

    // Whether the cached file for the given url exists
    private boolean isCachedFileAvailable(String key) {
        // Needs a cache service, a non-empty key and an existing file at the cache path. This
        // checks the file system, and CacheRefreshTask calls it from its background thread.
        return audioCacheService != null && key != null && key.length() > 0
                && new File(audioCacheService.getCacheFilePath(key)).exists();
    }

    /**
     * Runs off the UI thread to bring each playlist entry's cache record in line with the file
     * system and with the service's playback state. It returns whether anything changed, and
     * onPostExecute then refreshes the list. The activity field must be set before execute, as
     * cacheConnection does.
     */
    final class CacheRefreshTask extends AsyncTask {

        Audio282781 activity;

        @Override
        protected final Object doInBackground(Object... params) {

            boolean changed;
            // Read once into locals so the loop works on one playlist and service even if the
            // activity fields are reassigned meanwhile.
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            if (playlist != null && activity.audioCacheService != null) {
                // Both settings are read once per run and apply to every item.
                boolean cached = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    // Playback state is copied into the cache only when the service is playing
                    // this very playlist.
                    boolean forCurrentTrack = playlist.isSameAs(audioService
                            .getPlaylist());
                    // When another playlist is playing, the empty item stands in as "current", and
                    // the entries are compared against it.
                    AudioItem current = forCurrentTrack ? audioService.getCurrentItem()
                            : AudioItem.empty();
                    int size = playlist.size();
                    changed = false;
                    // The loop stops early once cancelled; changed then reflects only the items
                    // handled so far.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String key = item.url;
                            // isNewTrack marks the entry that the service is currently playing.
                            boolean isNewTrack = item.matches(current);

                            // The per-entry fixes below apply only to items that already have a
                            // cache record.
                            if (activity.audioCacheService.contains(key)) {
                                CacheItem cacheItem = activity.audioCacheService
                                        .get(key);
                                // Auto-remove
                                if (cacheItem.downloaded && !(cached && activity.isCachedFileAvailable(key))) {
                                    // Example: a record marked downloaded whose file was deleted,
                                    // or any downloaded record while caching is disabled, is
                                    // unmarked and counts as a change.
                                    activity.audioCacheService.setDownloaded(key, false);
                                    changed = true;
                                }

                                // Auto-download
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued records resume downloading only when auto-download is on
                                // and the item is downloadable and not a live stream.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    // Resume downloads
                                    if (item.isDownloadable()
                                            && !item.type.isLiveStream()) {
                                        // Started without autoplay, in the background.
                                        activity.audioCacheService.download(item.url,
                                                false, false);
                                    }
                                }

                                // Update current playing track, if changed
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        &&
                                        (!forCurrentTrack || !isNewTrack)) {
                                    // Because this is an else-if on the queued test, any
                                    // non-queued record still marked PLAYING or STREAMING is reset
                                    // to STOPPED when it is not the service's current item of this
                                    // playlist.
                                    activity.audioCacheService.setState(key,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }

                            }

                            // Runs whether or not the key had a cache record above, so the current
                            // item's state is written in either case.
                            if (forCurrentTrack && isNewTrack) {
                                // Playing gives STREAMING or PLAYING depending on whether the
                                // service streams; paused gives PAUSED; any other service state
                                // leaves the record untouched.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.audioCacheService.setState(key,
                                                CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        activity.audioCacheService.setState(key,
                                                CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }

                                }
                                else if (audioService.isPaused()) {
                                    activity.audioCacheService.setState(key,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }

                        }

                    }

                }
                else {

                    // Without a service, only the auto-remove fix is applied, since no playback
                    // state is known.
                    int size = playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String key = item.url;
                            // Auto-remove
                            if (activity.audioCacheService.contains(key)
                                    && activity.audioCacheService.get(key).downloaded
                                    && !(cached && activity.isCachedFileAvailable(key))) {
                                // Same rule as above: downloaded but no usable file, or caching
                                // disabled, clears the flag.
                                activity.audioCacheService.setDownloaded(key, false);
                                changed = true;
                            }
                        }
                    }

                }

            }
            else {
                // No playlist or no cache service means nothing to check, so the result is
                // "unchanged".
                if (playlist != null) {
                    AudioCacheService cache = activity.audioCacheService;
                }
                changed = false;
            }

            // Boxed because the raw AsyncTask passes results as Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // onPostExecute runs on the UI thread, so touching the adapter here is allowed.
            Boolean changed = (Boolean) result;
            // The whole list is redrawn only when a record changed and the task was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView
                        .getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's -1 for "no position", are ignored.
        if (position >= 0) {
            playTrackAt(position);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {

        // Items go into numbered groups that onContextItemSelected switches on: 6 track info, 1
        // ringtone, 2 notification, 3 alarm, 4 share. The row position is used as the item id so
        // the handler can recover the row.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                // With a null item only the generic title is set and no track info entry is added;
                // the sound and share entries are still offered.
                contextMenu.setHeaderTitle(item.title);

                // Add track info menu item
                contextMenu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on devices with phone service, matching the check
            // in setAsSound.
            if (ringtoneEnabled && hasPhoneService()) {
                contextMenu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                contextMenu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                contextMenu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                contextMenu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }

        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Each group handled here returns true, even when its guard leaves nothing to do; unknown
        // groups and a -1 id go to the base class.
        boolean b = false;
        // Get the selected menu item's menu item ID
        int position = item.getItemId();
        // Menu items are created with the row position as their id, so -1 cannot belong to a row.
        if (position != -1) {

            int groupID = item.getGroupId();
            switch (groupID) {
                // Groups 1 to 3 first make sure settings can be written, then go through the
                // storage permission in requestRingtonePermission. Example: alarm on row 5 becomes
                // requestRingtonePermission(3, 5) and finally setAsSound(5, 4).
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, position);
                        }
                        else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    b = true;
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, position);
                        }
                        else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    b = true;
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, position);
                        }
                        else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    b = true;
                    break;
                case 4:
                    // The shared text comes from buildNowPlayingText for the row, or the
                    // listening_to text with the app name when that gives nothing.
                    if (shareEnabled) {
                        Intent in = null;

                        String shareText = "";

                        if (playlist != null) {
                            AudioItem i = playlist.getItem(position);

                            if (i != null) {
                                // An empty result happens when the item has neither a title nor a
                                // url.
                                String nowPlayingText = buildNowPlayingText(i);
                                if (nowPlayingText.length() != 0) {
                                    shareText = nowPlayingText;
                                }
                                else {
                                    shareText = getString(
                                            R.string.listening_to,
                                            AppUtils
                                                    .getAppName(this,
                                                            accentColor));
                                }

                                in = new Intent(Intent.ACTION_SEND);
                                in.setType("text/plain");
                                in.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (in != null) {
                            startActivity(in);

                        }
                    }
                    b = true;
                    break;

                // Track info: the item is stored as pending and the progress dialog shown;
                // onPrepareDialog picks the item up and starts the fetch.
                case 6:
                    // Track info
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            track.type.isLiveStream();
                            pendingTrackInfoItem = track;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    b = true;
                    break;

                // Download and play: a bound cache service is called directly with autoplay;
                // otherwise a DOWNLOAD intent starts the cache service with AUTOPLAY true. Only
                // downloadable, non-live tracks qualify.
                case 11:
                    // Download and play
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null && (track.isDownloadable())
                                && !track.type.isLiveStream()) {

                            if (audioCacheService != null) {
                                audioCacheService.download(track.url, false, true);
                            }
                            else {
                                Intent in = new Intent("com.weltavik.sdfasfawetqads.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                in.putExtra("com.weltavik.sdfasfawetqads.extra.FROM_URI",
                                        track.url);
                                in.putExtra("com.weltavik.sdfasfawetqads.extra.AUTOPLAY",
                                        true);
                                startService(in);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();

                        }
                    }
                    b = true;
                    break;

                // Background download: same routing as group 11, with autoplay off.
                case 12:
                    // Download in Background
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null && (track.isDownloadable())
                                && !track.type.isLiveStream()) {

                            if (audioCacheService != null) {
                                audioCacheService.download(track.url, false, false);
                            }
                            else {
                                Intent in = new Intent("com.weltavik.sdfasfawetqads.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                in.putExtra("com.weltavik.sdfasfawetqads.extra.FROM_URI",
                                        track.url);
                                in.putExtra("com.weltavik.sdfasfawetqads.extra.AUTOPLAY",
                                        false);
                                startService(in);
                            }
                        }
                    }
                    b = true;
                    break;
                // Remove from cache: cancelDownload is called only when a cache service is bound;
                // there is no intent fallback here.
                case 13:
                    // Remove from cache
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.url);
                        }
                    }
                    b = true;
                    break;
                // Groups 14 and 15 both just play the row.
                case 14:
                    playTrackAt(position);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    b = true;
                    break;
                case 15:
                    playTrackAt(position);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    b = true;
                    break;
                // Pause is sent only when the row is the current track of the playlist the service
                // is playing.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutostart(false);
                        Intent in = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(in);
                    }
                    b = true;
                    break;
                // Stop follows the same current-track test as pause.
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutostart(false);
                        Intent in = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(in);
                    }
                    b = true;
                    break;
                // Resets a track's saved seek position to 0. For the playing track the service
                // also seeks to 0; for others only the cache record is updated. The list is
                // redrawn when either happened.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean adjusted = false;
                        // Is seek position being adjusted for the current track
                        boolean forCurrentTrack = playlist.isSameAs(audioService
                                .getPlaylist())
                                && playlist.isCurrentIndex(position);
                        if (forCurrentTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutostart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setSeekPosition(playlist.getUrl(position),
                                        0);
                            }
                            adjusted = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setSeekPosition(playlist.getUrl(position),
                                    0);
                            adjusted = true;
                        }

                        if (adjusted) {
                            RecyclerView.Adapter adapter = recyclerView
                                    .getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }

                    }
                    b = true;
                    break;

                // Delete the cached file: directly through the bound cache service, otherwise
                // through a DELETE intent with the track url.
                case 19:
                    // Delete the cached file
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {

                            if (audioCacheService != null) {
                                audioCacheService.delete(track.url);
                            }
                            else {
                                Intent in = new Intent("com.weltavik.sdfasfawetqads.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                in.putExtra("com.weltavik.sdfasfawetqads.extra.FROM_URI",
                                        track.url);
                                startService(in);
                            }

                        }
                    }
                    b = true;
                    break;
                default:
                    b = super.onContextItemSelected(item);

            }

        }
        else {
            b = super.onContextItemSelected(item);
        }

        return b;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!"com.weltavik.sdfasfawetqads.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
                "com.weltavik.sdfasfawetqads.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this playlist. STATE_CHANGED
     * updates the buttons, seek bar, blink and title for the new state and then redraws the list.
     * POSITION_CHANGED moves the seek bar, NOW_PLAYING_TEXT_CHANGED sets the title and ERROR shows
     * the message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        // Process broadcasted intents
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            RecyclerView.Adapter adapter = null;
            if (isPlayingPlaylist()) {
                if ("com.weltavik.sdfasfawetqads.broadcast.STATE_CHANGED"
                        .equals(action)) {
                    String key = intent
                            .getStringExtra("com.weltavik.sdfasfawetqads.extra.STATE");

                    intent.getIntExtra("com.weltavik.sdfasfawetqads.extra.PLAYER_TYPE", 0);

                    // valueOf needs the STATE extra to hold an exact PlaybackState name; a null or
                    // unknown value throws.
                    AudioService.PlaybackState state = AudioService.PlaybackState
                            .valueOf(key);
                    switch (state) {
                        // Paused: the play button shows and the time label starts blinking.
                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (progressTicker != null) {
                                progressTicker.start();
                            }
                        }
                            break;
                        case Stopped: {
                            // The seek bar may have been cleared by onStop, so it is looked up
                            // again before being reset.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (progressTicker != null
                                    && currentTimeView != null) {
                                progressTicker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // The title is blanked unless it already shows the no_track text.
                            // Example: "Song A" becomes "", while the no_track text stays.
                            if (statusText != null
                                    && !statusText
                                            .equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }

                        }
                            break;

                        case Playing: {

                            // Playing runs the full seek bar refresh, which also schedules the
                            // once-a-second position poll.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (progressTicker != null
                                    && currentTimeView != null) {
                                progressTicker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                        }
                            break;
                        case Preparing: {
                            // Preparing shows the service's now-playing text and the pause button
                            // while the seek bar restarts from 0.
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (progressTicker != null
                                    && currentTimeView != null) {
                                progressTicker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                        }
                            break;

                        default: {

                        }
                            break;
                    }

                    // Rows are redrawn after every state change so their icons follow playback.
                    adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.weltavik.sdfasfawetqads.broadcast.POSITION_CHANGED"
                        .equals(action)) {
                    // Uses the SEEK_POSITION extra, defaulting to 0, and only while the seek bar
                    // is cached.
                    if (seekBar != null) {
                        int position = intent
                                .getIntExtra(
                                        "com.weltavik.sdfasfawetqads.extra.SEEK_POSITION",
                                        0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter
                                .format(position));
                    }
                }
                else if ("com.weltavik.sdfasfawetqads.broadcast.NOW_PLAYING_TEXT_CHANGED"
                        .equals(action)) {
                    String text = intent
                            .getStringExtra("com.weltavik.sdfasfawetqads.extra.NOW_PLAYING_TEXT");
                    // A missing or empty text becomes the no_track text. A non-empty text that
                    // arrives while the service is stopped is blanked unless the title already
                    // shows no_track.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    }
                    else {
                        if (audioService != null
                                && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null
                                    && !statusText
                                            .equals(getString(R.string.no_track))) {
                                text = "";
                            }

                        }

                    }

                    setTrackTitle(text);

                }
                else if ("com.weltavik.sdfasfawetqads.broadcast.TRACK_CHANGED"
                        .equals(action)) {

                }
                else if ("com.weltavik.sdfasfawetqads.broadcast.ERROR"
                        .equals(action)) {
                    // Errors replace the title only when the broadcast carries a message.
                    String errorMessage = intent
                            .getStringExtra("com.weltavik.sdfasfawetqads.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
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

    /**
     * Applies the manager's results: a loaded or expanded playlist replaces the current one and
     * gets the stored modes; a failed load starts an expand; an expand error hides the spinner.
     * Saved results need no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        // Process broadcasted intents
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.weltavik.sdfasfawetqads.Audio282781.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {

                // False when there is no service or the service holds a different playlist. True
                // when its playlist is the same one or null.
                boolean serviceHasPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    serviceHasPlaylist = false;
                }

                // Modes are read before the playlist is replaced, so the user's stored choice
                // overrides what the loaded file carried.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode order = getShuffleMode();

                // The manager hands over the playlist through its static slot; a null there leaves
                // everything unchanged.
                Playlist p = Audio282781_PlaylistManager.getCurrentPlaylist();

                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = order;
                    // syncServicePlaylist carries the service's current track and player state
                    // into the new playlist before the list is redrawn.
                    syncServicePlaylist(playlist);

                    refreshList();
                    // Now update shuffle/repeat indicators, since they
                    // weren't set yet
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist is saved straight back, so the file picks up the current
                    // modes and track.
                    savePlaylist();

                    // Update service with playlist
                    if (serviceHasPlaylist) {
                        // serviceHasPlaylist was computed before the swap, against the previous
                        // playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Runs now that the service may be playing this playlist, so the seek bar and
                    // buttons can come alive.
                    updateSeekBar();

                    // If currently paused, make sure the blinking is started
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (progressTicker != null) {
                            progressTicker.start();
                        }
                    }

                }
            }
            else if ("com.weltavik.sdfasfawetqads.Audio282781.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved playlist, so it is rebuilt from resources; the expand also saves
                // its result.
                expandPlaylist();

            }
            else if ("com.weltavik.sdfasfawetqads.Audio282781.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                // Same handling as a load, except there is no save here (the expand request asked
                // the manager to save) and no seek bar refresh.
                boolean serviceHasPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    serviceHasPlaylist = false;
                }

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode order = getShuffleMode();

                Playlist p = Audio282781_PlaylistManager.getCurrentPlaylist();

                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = order;
                    syncServicePlaylist(playlist);

                    refreshList();
                    // Now update shuffle/repeat indicators, since they
                    // weren't set yet
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Update service with playlist
                    if (serviceHasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                }
                // The spinner started by expandPlaylist is hidden even when no playlist came back.
                hideRefreshIcon();
            }
            else if ("com.weltavik.sdfasfawetqads.Audio282781.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            }
            else if ("com.weltavik.sdfasfawetqads.Audio282781.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString = intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must be an exact PlaylistStatus name. Only ERROR_EXPANDING
                    // needs a reaction, since only expanding shows the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshIcon();
                            break;
                        default:
                            break;
                    }
                }

            }

        }
    }

    // Hand the new playlist to the service, keeping the track that is currently playing
    private void syncServicePlaylist(Playlist otherPlaylist) {
        // Needs both a service and a playlist. If the service has no playlist, the new one is
        // simply handed over.
        if (audioService != null && otherPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // When the service's playlist no longer matches ours but names the same playlist,
                // the current track is carried over. When it names a different playlist, the
                // method returns and the service keeps its own.
                if (!servicePlaylist.matches(playlist)) {

                    if (!servicePlaylist.isSameAs(otherPlaylist)) {
                        return;
                    }

                    // Keep the service's current track. Its index in servicePlaylist is trusted only if it
                    // still names the service's current item. Otherwise the item is looked up in
                    // the new list, first as an item and then by its url. If none is found, the
                    // new list's index is left as it is.
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();

                    // Example: the service's index is 4 but its current item is no longer at 4, so
                    // the item is looked up in the new list. It is found at 6, so 6 becomes the
                    // new index. If it is found neither as an item nor by url, the index stays -1
                    // and is not applied.
                    if (currentTrackIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            currentTrackIndex = otherPlaylist.indexOf(current);
                            if (currentTrackIndex == -1) {
                                // Same track may have been stored under its url
                                currentTrackIndex = otherPlaylist.indexOfUrl(current.url);
                            }
                        }
                        else {
                            currentTrackIndex = -1;
                        }
                    }

                    // isValidIndex rejects -1, so a track that cannot be found leaves the new
                    // list's index as it was.
                    if (otherPlaylist.isValidIndex(currentTrackIndex)) {
                        otherPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // The playback state is copied whenever the service had a playlist, including when
                // the two matched.
                otherPlaylist.playerState = audioService.getState();
            }
            // Update the service with the playlist...
            audioService.setPlaylist(otherPlaylist);
            // Reset offset values
            audioService.startIndex = 0;
        }
    }

    /**
     * Stores the request, then asks the user to open the system screen that grants write-settings
     * access. OK opens it with request code 50, which onActivityResult checks. Cancel, back, or
     * any other button drops the request.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int position) {

        // Firstly, store the permission request details in case the permission
        // isn't granted and a request is needed
        pendingPermissionA = ringtoneType;
        pendingPermissionB = position;

        // showConfirmDialog gives one listener to both buttons, hence the switch on which button
        // was pressed.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {

                            case DialogInterface.BUTTON_POSITIVE:

                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens this app's own entry on the settings
                                // screen.
                                intent.setData(Uri.parse("package:com.weltavik.sdfasfawetqads"));
                                // Returns at once so the pending values survive until
                                // onActivityResult.
                                startActivityForResult(intent, 50);
                                return;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionA = -1;
                                pendingPermissionB = -1;
                                break;

                            default:
                                pendingPermissionA = -1;
                                pendingPermissionB = -1;
                                break;

                        }

                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionA = -1;
                        pendingPermissionB = -1;
                    }

                });

    }

    /**
     * Stores the request, then makes sure the storage write permission is granted. When it is
     * missing, the group number (1 to 3) is used as the request code so onRequestPermissionsResult
     * can map it back, and the position waits in pendingPermissionB. When it is already granted,
     * the track is set at once and the request cleared.
     */
    private void requestRingtonePermission(final int ringtoneType, final int position) {
        // Firstly, store the permission request details in case the permission
        // isn't granted and a request is needed
        pendingPermissionA = ringtoneType;
        // These values are read later by the dialog listener and onRequestPermissionsResult.
        pendingPermissionB = position;

        // Request the storage permission if it is not yet granted.
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE")
                 != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // Show an explanation to the user; after the user
                // sees the explanation, request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionA still holds the group stored at the
                                        // start of this method, unless a cancel has reset it in
                                        // the meantime.
                                        ActivityCompat.requestPermissions(
                                                Audio282781.this,
                                                new String[] {
                                                    "android.permission.WRITE_EXTERNAL_STORAGE"
                                                },
                                                pendingPermissionA);
                                        return;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionA = -1;
                                        pendingPermissionB = -1;
                                        break;

                                    default:
                                        pendingPermissionA = -1;
                                        pendingPermissionB = -1;
                                        break;

                                }

                            }
                        }, new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionA = -1;
                                pendingPermissionB = -1;
                            }

                        });
            }

            else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this, new String[] {
                    "android.permission.WRITE_EXTERNAL_STORAGE"
                }, ringtoneType);
            }
        }
        else {
            // Maps menu group to sound type: 1 to 1, 2 to 2, and 3 to 4, the alarm code that
            // getSoundTypeName accepts.
            switch (ringtoneType) {
                case 1:
                    setAsSound(position, 1);
                    break;

                case 2:
                    setAsSound(position, 2);
                    break;

                case 3:
                    setAsSound(position, 4);
                    break;

                default:
                    break;

            }
            // Cleared after a direct call, since no later callback needs them.
            pendingPermissionA = -1;
            pendingPermissionB = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
            int[] grantResults) {
        // Request codes 1 to 3 are the menu groups passed to requestPermissions. A grant sets the
        // pending position with types 1, 2 or 4. Empty results, which come with a cancelled
        // request, do nothing. Example: code 3 granted with row 5 pending calls setAsSound(5, 4).
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingPermissionB carries the row chosen in the context menu.
                    setAsSound(pendingPermissionB, 1);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionB, 2);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionB, 4);
                }
                break;
            }

            default:
                // Codes not set up here go to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared for every request code, including ones passed to the base class.
        pendingPermissionA = -1;
        pendingPermissionB = -1;
    }

    /**
     * From API 23 on, the user must grant write-settings access, which Settings.System.canWrite
     * reports; earlier versions return true.
     */
    private boolean canWriteSettings() {

        // Before Android M the settings can always be written

        return (Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true);

    }

    private void refreshList() {

        // The first call creates the adapter with this activity as context and both listeners;
        // later calls only give it the new playlist. It then scrolls to the saved row, and if a
        // refresh is pending and the service is idle for us, plays the first track.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this,
                        this, playlist, R.layout.audio_list_row_audio282781);
                recyclerView.setAdapter(adapter);
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                // LISTINDEX defaults to 0, so a first visit starts at the top.
                int index = preferences.getInt(LISTINDEX, 0);
                // Scroll to known position

                if (layoutManager != null) {

                    layoutManager.scrollToPosition(index);
                }
            }

            // Playback starts only when the service is stopped, or paused on a different playlist,
            // so a track that is playing or paused for us is not interrupted.
            if (refreshPending && playlist != null && audioService != null) {
                boolean forCurrentPlaylist = playlist.isSameAs(audioService
                        .getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !forCurrentPlaylist)) {
                    int initialTrack = 0;
                    playTrackAt(initialTrack);
                }
                // Cleared whether or not a track was started, so the refresh acts once.
                refreshPending = false;
            }

        }

    }

    private void showRefreshIcon() {
        // Without a menu item yet, the request is remembered so onCreateOptionsMenu can show the
        // spinner once the menu exists.
        if (refreshMenuItem != null) {

            // Expanding the refresh item's action view is what shows the progress indicator.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshIcon() {
        if (refreshMenuItem != null) {

            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        }
        // Cleared even without a menu item, so a show that was waiting for the menu is cancelled
        // too.
        startProgressWhenReady = false;
    }

    /**
     * Marks the track as current in the playlist, then asks the service to play it by index. It
     * does nothing beyond that first step when no adapter exists, the adapter has no item at that
     * index, or there is no service.
     */
    private void playTrackAt(int trackIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        // The item comes from the adapter, so the adapter must be attached before a track can be
        // played.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {

            // Make sure the audio service is playing this track's playlist
            // and then ask it to play this track.

            audioService.setPlaylist(playlist);

            // Reset offset values
            audioService.startIndex = 0;
            // Playing a track always replaces the service's playlist with ours and resets its
            // start offset and autostart.
            audioService.setAutostart(false);

            // Start buffering and playing the indicated stream
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());

            // The track index travels in the intent; the service picks the item from the playlist
            // just handed to it.
            intent.putExtra(
                    "com.weltavik.sdfasfawetqads.extra.TRACK_INDEX",
                    trackIndex);

            startService(intent);

            // Reset track title view
            trackTitleView = null;

            // With no binding active, for instance after onServiceDisconnected left audioService
            // set, the play intent doubles as the bind intent, and bindRequested lets onStop
            // release it.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                // When bound, the seek bar and buttons are refreshed right away for the new track.
                updateSeekBar();
            }

        }

    }

    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener okListener,
            DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons, so it has to check which button was pressed. Back or a
        // tap outside goes to the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays and to save it after
     * expanding. An expander-built playlist carrying the id, source, modes and activity class is
     * placed in the manager first. The result comes back as PLAYLIST_EXPANDED, and the spinner
     * shows until then.
     */
    private void expandPlaylist() {
        // Set up the playlist expander with the relative path for the playlist
        // itself, along with the appropriate filenames and metadata.

        Intent in = new Intent("com.weltavik.sdfasfawetqads.Audio282781.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio282781_PlaylistManager.class);
        // Built without tracks; the intent's resource ids tell the manager which arrays to expand.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(
                this);

        // The same id as the one built in onCreate, so both routes give playlists that carry one
        // id.
        playlistExpander.id = "Audio282781/playlist_768761_703316_282781";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();

        playlistExpander.activityClass = getClass().getName();

        Audio282781_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        // Resource ids rather than contents are sent; the four arrays are read in parallel by
        // index.
        in.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILES_RES_ID", R.array.Audio282781_track_files);
        in.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio282781_track_titles);
        in.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio282781_track_descriptions);
        in.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio282781_track_types);
        in.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", "Audio282781_playlist.json");
        // With saving requested here, the PLAYLIST_EXPANDED handler does not call savePlaylist
        // itself.
        in.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The intent names the application context so the request does not hold this activity.
        startService(in);

        // Show progress until the playlist has been expanded
        showRefreshIcon();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // With shareOnToolbar the share item always shows as a toolbar icon; otherwise it is
        // removed from the menu.
        if (shareOnToolbar) {
            final int id = R.id.share;
            MenuItem item = menu.findItem(id);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    int iconId = R.drawable.ic_share_black_24dp;
                    item.setIcon(iconId);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needed. A spinner requested before the menu existed
        // is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshIcon();
            }
        }
        else {
            // With no refresh item, showRefreshIcon can only record a request.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return (super.onCreateOptionsMenu(menuInflater, menu, false));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Checks the submenu entries that match the current modes each time the menu opens. Any
        // shuffle mode other than SEQUENTIAL checks the "on" entry.
        MenuItem myItem = menu.findItem(R.id.shuffle_mode);
        if (myItem != null) {
            SubMenu sub = myItem.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode o = getShuffleMode();
                int actualItemId = (o == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem item = sub.findItem(actualItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }

        }
        myItem = menu.findItem(R.id.repeat_mode);
        if (myItem != null) {
            SubMenu sub = myItem.getSubMenu();
            if (sub != null) {
                int actualItemId = R.id.repeat_mode_off;

                Playlist.RepeatMode r = getRepeatMode();
                // Each of the three repeat modes maps to its own entry; the "off" entry is the
                // starting value.
                switch (r) {
                    case OFF:
                        actualItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        actualItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        actualItemId = R.id.repeat_mode_all;
                        break;

                }
                MenuItem item = sub.findItem(actualItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return (super.onPrepareOptionsMenu(menu));
    }

    /**
     * Show the track info dialog for the given track
     */
    void showTrackInfo(final AudioItem item,
            final TrackInfo2 info) {
        // Make sure the task is not referenced (to avoid leaks)
        trackInfoTask = null;

        // Clearing the pending item here keeps onCreate, after a rotation, from treating the fetch
        // as still running.
        pendingTrackInfoItem = null;

        // Populate the dialog with the actual data on the UI thread
        if (handler != null) {
            // All dialog work is posted to the handler, so it runs on the UI thread whichever
            // thread calls this.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // Dismiss the track info "in-progress" dialog
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // The progress dialog is removed first, so the info dialog replaces it.
                    fillTrackInfo(item, info);

                    // A fresh dialog starts at the top; onPrepareDialog posts a scroll to this
                    // offset.
                    trackInfoScrollY = 0;

                    // The flag must be true before showDialog, because onPrepareDialog fills the
                    // view only when it is set.
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    hasNewTrackInfo(item.url);

                }
            });
        }

    }

    // Set the texts shown in the track info dialog
    private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
        // Info counts only when non-null and not the TrackInfo2.empty() instance, compared by
        // reference. With info, the song title goes after two line separators and a status block
        // is built; without it, only the track title is kept and the shoutcast section hides.
        if (info != null && info != TrackInfo2.empty()) {
            String lineSep = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                // Example: track "Station" and song "Tune" give "Station", two line breaks, then
                // "Tune".
                trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }
            // Five lines: online or offline status, current and unique listeners, peak, maximum,
            // and bitrate, each from a string resource with its number filled in.
            trackInfoShoutcast = new StringBuilder()
                    .append(info.online != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(lineSep)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(lineSep)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners)))
                    .append(lineSep)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners)))
                    .append(lineSep)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate)))
                    .toString();
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // These three are set to empty here, so their sections hide when the dialog is filled from
        // this method.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description always comes from the playlist item, whatever the fetched info held.
        trackInfoDescription = item.description;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item sets b to true; other ids, and repeat choices made without a playlist,
        // fall through to the base class.
        boolean b = false;
        switch (item.getItemId()) {
            // Shuffle entries pass a null message, so unlike the indicator tap no toast appears.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.share:

                String shareText = "";

                // While the service has a track, the text describes what the service plays, even
                // if it comes from another playlist; without one, it describes this playlist's
                // current item.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // A now-playing text equal to the no_track text counts as none.
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to,
                                trackTitle);
                    }

                    AudioItem i = audioService.getCurrentItem();
                    if (i != null) {
                        // The url is added after a space when the item allows sharing it, or
                        // stands alone when there is no title text.
                        if (i.shouldShareUrl()) {
                            if (shareText.length() > 0) {
                                shareText = shareText + " ";
                            }
                            shareText = shareText + i.url;

                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem i = playlist.getCurrentItem();
                    shareText = buildNowPlayingText(i);

                }

                // When nothing describes the track, the listening_to text names the app instead.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppUtils.getAppName(this, accentColor));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);

                b = true;
                break;

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                b = true;
            }
                break;

            case R.id.refresh:
                // Save the list position before expanding the playlist again
                saveListPosition();
                // The position is saved first so the rebuilt list reopens at the same row.
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                b = true;
                break;

            case R.id.repeat_mode_off:
                // Repeat changes need a loaded playlist; without one the item is left to the base
                // class.
                if (playlist != null) {

                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    b = true;
                }

                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {

                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    b = true;
                }

                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    b = true;
                }

                break;

            // Stop goes to the service as an intent; nothing happens without a service.
            case R.id.stop:
                if (audioService != null) {
                    Intent in = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(in);
                }
                b = true;
                break;

        }
        return b || super.onOptionsItemSelected(item);
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts, then appends the url when the
     * item allows it, all inside the listening_to text. Title "Song", artist "A" and album "B"
     * give "Song (A, B)". Without a title, the url alone is used, or an empty string without the
     * listening_to text.
     */
    private String buildNowPlayingText(AudioItem i) {
        StringBuilder sb = new StringBuilder();

        String description;
        if (i != null) {
            description = i.title;
            if (description != null && description.length() > 0) {
                String artist = i.artist;
                String album = i.album;
                String year = i.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Example with only a year: title "Song" and year "1999" give "Song (1999)"; with
                // nothing but the title, no brackets are added.
                if (hasArtist || hasAlbum || hasYear) {
                    description = description
                            + " (";
                    if (hasArtist) {
                        description = description + artist;

                        if (hasAlbum) {
                            description = description + ", " + album;
                        }

                        if (hasYear) {
                            description = description + ", " + year;
                        }

                    }
                    else if (hasAlbum) {
                        description = description + album;

                        if (hasYear) {
                            description = description + ", " + year;
                        }

                    }
                    else if (hasYear) {
                        description = description + year;
                    }

                    description = description
                            + ")";
                }

                // Example: "Song (A)" with a shareable url becomes "Song (A)" followed by a space
                // and the url.
                if (i.shouldShareUrl()) {
                    if (description.length() > 0) {
                        description = description + " ";
                    }
                    description = description + i.url;

                }
            }
            else {
                // Without a title, the url alone is used; with neither, the result below stays
                // empty.
                String url = i.url;
                if (url != null && url.length() > 0) {
                    description = i.url;
                }
                else {
                    description = "";
                }
            }
        }
        else {
            description = "";
        }

        // A non-empty description is placed inside the listening_to text; an empty one returns "".
        sb.append(description.length() > 0 ? getString(R.string.listening_to, description) : "");

        return sb.toString();
    }

    private void setRepeatMode(Playlist.RepeatMode r, String message) {

        // Updates the service, the playlist, the indicator and the stored preference in that
        // order. A toast appears only for a non-empty message, so menu choices that pass null stay
        // silent.
        if (audioService != null) {
            audioService.setRepeatMode(r);
        }

        if (playlist != null) {
            playlist.repeatMode = r;
        }

        updateRepeatIndicator(r);

        // Save the changes in shared preferences
        SharedPreferences preferences = getSharedPreferences("com.weltavik.sdfasfawetqads.AudioActivity",
                MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, r.name());
                // commit writes synchronously, so getRepeatMode reads the new value right away.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode o, String message) {

        // Choosing SHUFFLE reshuffles the playlist each time; SEQUENTIAL only changes the mode
        // field here.
        if (playlist != null) {
            playlist.shuffleMode = o;
            if (o == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's playlist gets the same mode. With no playlist of our own, the service's is
        // shuffled too.
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        // When both are the same instance, as after onServiceConnected adopts the service's
        // playlist, it already has the same order as the one just shuffled, so it is not shuffled
        // a second time.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = o;
            // Shuffle the service's playlist too, unless it is the one shuffled above
            if (o == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        // Indicator, stored preference and optional toast follow, in the same way as in
        // setRepeatMode.
        updateShuffleIndicator(o);

        // Save the changes in shared preferences
        SharedPreferences preferences = getSharedPreferences("com.weltavik.sdfasfawetqads.AudioActivity",
                MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_ORDER, o.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is created lazily and reused, its text replaced on each call.
            if (infoToast == null) {
                infoToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (infoToast != null) {
                infoToast.setText(message);
                infoToast.show();
            }

        }
    }

    private void setTrackTitle(String title) {

        // statusText is stored even when no title view exists; it is saved across rotation and
        // compared against the no_track text by the receiver.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }

    }

    private void updateShuffleIndicator(Playlist.ShuffleMode o) {

        // SEQUENTIAL and unknown modes show the shuffle icon in the dimmed activeColor; SHUFFLE
        // keeps the current icon and tints it normalColor.
        ImageView imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (o) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(activeColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageView.setColorFilter(normalColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(activeColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode o) {

        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // OFF shows the repeat icon dimmed, ONE_TRACK the repeat-one icon in normalColor, and
            // ALL_TRACKS the repeat icon in normalColor; unknown modes look like OFF.
            switch (o) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(activeColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(normalColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(normalColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(activeColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {

        // Play, pause and stop become service intents. Previous and next go to the service when it
        // plays this playlist; otherwise they only move the selection in the local playlist and
        // redraw the list. The two indicators toggle shuffle and cycle repeat.
        if (v != null) {

            int id = v.getId();
            if (id == R.id.play) {

                if (audioService != null) {
                    // Play hands our playlist to the service first, replacing whatever it held.
                    audioService.setPlaylist(playlist);

                    // Reset offset values
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());

                    // The current index is sent, or 0 when there is no playlist.
                    intent.putExtra(
                            "com.weltavik.sdfasfawetqads.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);

                    intent.putExtra(
                            "com.weltavik.sdfasfawetqads.extra.PLAYER_TYPE",
                            0);

                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();

                }
            }
            else if (id == R.id.pause) {

                // Pause and stop need a service; without one the tap does nothing.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }

            }
            else if (id == R.id.stop) {

                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }

            }
            else if (id == R.id.prev) {
                // Only while the service plays this playlist does previous skip playback;
                // otherwise the selection moves without starting a track.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        // The list is redrawn so the new current row shows.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {

                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        // MANUAL is the reason passed for this advance.
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {

                Playlist.ShuffleMode o = getShuffleMode();
                Playlist.ShuffleMode newOrder = null;
                String text = "";

                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast with the new state.
                if (o == Playlist.ShuffleMode.SEQUENTIAL) {
                    newOrder = Playlist.ShuffleMode.SHUFFLE;
                    text = getString(R.string.audio_shuffle_is_on);
                }
                else {
                    newOrder = Playlist.ShuffleMode.SEQUENTIAL;
                    text = getString(R.string.audio_shuffle_is_off);
                }

                setShuffleMode(newOrder, text);

            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode c = getRepeatMode();

                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // each new mode.
                switch (c) {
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

}
