/*
 * Runs an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, seek, shuffle and repeat requests to a bound AudioService, while a bound
 * AudioCacheService keeps per-track download and playback states. Playlist contents arrive in one
 * of two ways: at once from string-array resources, or later through Audio282870_PlaylistManager
 * broadcasts after a load or expand request. Playback state arrives as AudioService broadcasts
 * that update the seek bar, the time texts, the title and the play/pause buttons. onStart binds
 * both services and registers three receivers, and onStop undoes each of these. Choosing a sound
 * from a row's menu goes through a write-settings check, then a storage permission request, then
 * SetRingtoneService. Track details are fetched behind a progress dialog and then shown in a
 * second dialog filled from the trackInfo fields.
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

/**
 * Activity that handles the player buttons itself and receives row taps and row context-menu
 * requests from PlaylistAdapter as a row position; every action on a row looks that position up in
 * the playlist field.
 */
public class Audio282870 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    ///////////////////////////////////////////////////////////////////////////
    // App-specific values
    ///////////////////////////////////////////////////////////////////////////

    // The name of the file that caches playlist data.
    private final static String PLAYLIST_FILENAME = "Audio282870_playlist.json";
    // The name of the audio cache file.
    private final static String CACHE_FILENAME = "Audio282870_cache.dat";
    // The specific R.array resources for playlist data.
    private final static int files = R.array.Audio282870_track_files;
    /**
     * Resource ids of the track arrays. onCreate passes them together to fromResources for a fixed
     * playlist, and expandPlaylist puts them in the EXPAND request to the PlaylistManager.
     */
    private final static int types = R.array.Audio282870_track_types;
    private final static int titles = R.array.Audio282870_track_titles;
    private final static int descriptions = R.array.Audio282870_track_descriptions;

    // Dialog ids
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Showing this dialog id is what starts a metadata fetch: onCreateDialog only builds the
     * spinner, and onPrepareDialog launches the task for pendingTrackItem each time the dialog is
     * shown.
     */
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    // Context menu groups
    private static final int MENU_RINGTONE = 1;
    /**
     * These values are used as menu group ids and name the action. The menu item id holds the row
     * position, so onContextItemSelected gets both the action and the row from a single MenuItem.
     */
    private static final int MENU_NOTIFICATION_SOUND = 2;
    private static final int MENU_ALARM_SOUND = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_PLAY_CACHED = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_RESTART_STREAM_CACHE = 18;
    private static final int MENU_DELETE_CACHE = 19;

    // Permission request codes, they also select the kind of sound to set
    private static final int EXTERNAL_STORAGE_REQUEST_RINGTONE_PERMISSION = 1;
    /**
     * Each code is used both as the storage permission request code and, through
     * pendingPermissionRequest, as the kind of sound to set: 1 maps to TYPE_RINGTONE, 2 to
     * TYPE_NOTIFICATION and 3 to TYPE_ALARM, in onRequestPermissionsResult and in
     * requestStoragePermission.
     */
    private static final int EXTERNAL_STORAGE_REQUEST_NOTIFICATION_PERMISSION = 2;
    private static final int EXTERNAL_STORAGE_REQUEST_ALARM_PERMISSION = 3;
    /**
     * Request code for the system write-settings screen started by requestWriteSettingsPermission;
     * onActivityResult matches it to continue the pending sound request.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    // Control color used until the theme colors are applied
    private static final int DEFAULT_COLOR = -536870913;

    /**
     * -1 means not yet resolved; onCreate fills it once from AppUtils.getThemeColor, and it is
     * later passed to AppUtils.getAppName when share text falls back to the app name.
     */
    int themeId = -1;

    private static boolean initialized = true;
    /**
     * Static, so all instances of this activity share it; isParentReachable asks it whether the
     * parent screen can be reached, using the "material" key.
     */
    private static AndromoActivity.ParentChecker activityChecker = new AndromoActivity.ParentChecker();

    /**
     * Last swatch color received in onToolbarSwatchReady, used as the background of the player
     * control bar.
     */
    private int toolbarColor;

    /**
     * Text last given to setTrackTitleText. It is saved in onSaveInstanceState so onCreate can
     * restore the title, and the receiver compares it with the no_track string to decide when to
     * blank the title.
     */
    private String statusText;

    // playlists and services
    private Playlist playlist;
    /**
     * Set in playerConnection once binding completes and cleared in onDestroy. Binding finishes
     * some time after onStart, so each use checks it for null first.
     */
    private AudioService audioService;
    /**
     * True after onServiceConnected. serviceBinding, below, is set as soon as bindService is
     * called, so onStart does not bind again while a connection is still pending.
     */
    private boolean serviceBound = false;
    /**
     * Null until cacheConnection connects. Download and delete actions then start
     * AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;

    // receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver field is null while unregistered. onStart registers only when a field is null,
     * and onStop unregisters and nulls it, so registrations never pile up across restarts.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Background reconciliation pass, started each time the cache service connects and cancelled
     * in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    // dialog
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's ScrollView. It is captured in onSaveInstanceState while
     * the dialog shows, restored in onCreate, and reapplied by a posted scrollTo in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Values shown by the info dialog. Both TrackInfoLoadListener and showTrackInfo fill them
     * before calling showDialog. A null or empty value hides that section's heading, divider and
     * text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched. It is set before the progress dialog is shown and
     * cleared when a result arrives or on failure. It is saved as a Parcelable so a recreated
     * activity can start the fetch again.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL compared with a stream's URL in isNewTrackInfoHtml; when they are equal, the stream
     * query is skipped and empty info is shown. It is saved and restored under its own bundle key.
     */
    volatile String lastTrackInfoHtml;

    // list
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList or service connection starts playing track 0. onCreate
     * resets it to false.
     */
    private boolean refreshPending;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    // views
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The toolbar refresh item, or null when the menu has not been built or the item was removed.
     * showRefreshAction uses the null case to defer its work.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh-progress request made before the options menu existed; onCreateOptionsMenu
     * replays it once the item is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is set only when the playlist is
     * expandable, and it survives recreation through the saved state.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog should be shown. It is cleared by the dialog's OK and cancel
     * handlers and saved across recreation.
     */
    boolean showingTrackInfo;

    // progress
    private CacheSession cacheMonitor;

    // controls
    private SeekBar seekBar;
    /**
     * The time, title and button views are looked up lazily by the setter methods. onStop nulls
     * seekBar and trackTitleView so they are found again after a restart.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so a quick series of mode changes updates one message
     * instead of queueing several.
     */
    private Toast toast = null;
    /**
     * Both colors start at DEFAULT_COLOR until applyColors runs in onCreate and again when the
     * toolbar swatch arrives. accentColor marks active controls and tintColor marks inactive
     * indicators.
     */
    private int accentColor = DEFAULT_COLOR;
    private int tintColor = DEFAULT_COLOR;

    /**
     * Each flag controls both whether its entry is added to a row's context menu and whether
     * onContextItemSelected acts on it.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;

    /**
     * Controls whether the toolbar share action is kept and pinned, or removed from the menu.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Holds the result of bindService, so onStop unbinds the cache connection only when the bind
     * was accepted.
     */
    private boolean cacheBound;
    private boolean serviceBinding = false;

    // Visibility of the current time while blinking
    private boolean blinkVisible = false;

    /**
     * Rotation of the default display, read once in onCreate; it stays -1 if no display is
     * returned.
     */
    private int displayRotation = -1;

    /**
     * pendingPermissionRequest holds one of the three storage request codes, and
     * pendingRingtoneType holds the playlist position of the chosen track, as passed from
     * onContextItemSelected. Both go back to -1 when the flow ends, is declined or is cancelled.
     */
    private int pendingPermissionRequest = -1;
    private int pendingRingtoneType = -1;

    ///////////////////////////////////////////////////////////////////////////
    // Activity lifecycle
    ///////////////////////////////////////////////////////////////////////////

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
        // -1 means no swatch color was found: the player bar keeps its layout background, but the
        // accent colors are still applied below.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout playerLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (playerLayout != null) {
                playerLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(accentColor);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio282870_activity_title);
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
    protected boolean isParentReachable() {
        return activityChecker.isReachable(this, "material");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio282870_activity_title);

        // Inflate the music control view stub with our custom controls
        ViewStub playerStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub exists only in layouts that provide it; each later lookup of a control checks
        // for null, so the screen still works without the bar.
        if (playerStub != null) {
            playerStub.setLayoutResource(R.layout.music_controls);
            // With -1, which is View.NO_ID, the inflated root keeps the id from its own layout
            // instead of taking a new one.
            playerStub.setInflatedId(-1);
            if (playerStub.inflate() == null) {
                playerStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseVisibility toggles them on
        // each playback state broadcast.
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

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The layout must contain this RecyclerView; later code such as playTrackAt dereferences
        // recyclerView without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Tells RecyclerView that adapter changes do not change its own size, so item changes need
        // no full relayout of the parent.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1){
            themeId = AppUtils.getThemeColor(this);
        }

        boolean startPlaying = false;
        // Restores the track-info state. If a dialog was showing or a fetch was pending,
        // startPlaying becomes true, which below sets maxAge to 0 for the playlist load.
        if (savedInstanceState != null){
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo",false);
            lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html",null);
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            startPlaying = showingTrackInfo;
            if (pendingTrackItem != null){
                startPlaying = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle",null);
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum",null);
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist",null);
            trackInfoYear = savedInstanceState.getString("TrackInfoYear",null);
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast",null);
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription",null);
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null){
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;

        // A new load is requested only when the PlaylistManager is not already loading; otherwise
        // its pending broadcast will deliver the playlist to PlaylistManagerReceiver.
        if (!Audio282870_PlaylistManager.isLoading(this)) {
            // Expandable playlists are loaded from the cached file or fetched by the manager;
            // non-expandable ones are built from resources right away.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio282870_track_types,
                    R.array.Audio282870_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Saved playlist may be at most 24 hours old
                long maxAge = 24 * 60 * 60 * 1000;
                // Normally maxAge is 86,400,000 ms (24 times 60 times 60 times 1000). When a
                // dialog or fetch is being restored it becomes 0, which the comment below
                // describes as returning the saved playlist without an age check.
                if (showingTrackInfo || startPlaying){
                    // Return saved playlist without checking age
                    maxAge = 0;
                }
                // The answer arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
                // the second one makes the receiver call expandPlaylist.
                loadPlaylistWithMaxAge(maxAge);
            } else {
                // The list is defined in resources, so no refresh action required

                // Retrieve playlist from string/int array resources and create list immediately
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // expandPlaylist sets this same id on the playlists it builds.
                expander.id = "Audio282870/playlist_768761_703316_282870";

                Playlist.PlaylistExpander resourceExpander =
                        expander.fromResources(this,files,titles,descriptions,types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle and repeat modes come from the shared preferences, so the list starts
                // with the user's last choice.
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.activityClass = getClass().getName();
                playlist = resourceExpander.build();
                // Creates the adapter for the new playlist and restores the saved scroll position.
                refreshList();
            }
        } else {
            // PlaylistManager is already running
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio282870_track_types,
                        R.array.Audio282870_track_files);
                // On a fresh start the refresh action follows expandability; after recreation the
                // restored needRefreshAction is kept.
                needRefreshAction = playlistExpandable;
            }
            // A running expansion shows the refresh progress. The menu usually does not exist yet,
            // so showRefreshAction may only set startProgressWhenReady.
            if (Audio282870_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The hardware volume keys then change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get default screen rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation is recorded only when a display is returned; otherwise displayRotation
        // stays -1.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyColors to take the accent from the toolbar theme; a swatch color passed
        // later by onToolbarSwatchReady replaces it.
        applyColors(-1); // Sets the colored highlights, based on the theme colors
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        LayoutInflater inflater = LayoutInflater.from(this);
        switch (id) {
            // The inflated view is kept in trackInfoView so onPrepareDialog can fill its fields
            // and onSaveInstanceState can read its scroll position.
            case TRACK_INFO_DIALOG:
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Both OK and cancel clear showingTrackInfo, so a later save does not
                            // restore a dialog the user closed.
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case TRACK_INFO_PROGRESS_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels the running fetch, drops the pending track, and
                // removes the managed dialog so it is rebuilt the next time it is shown.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Managed dialogs go through onPrepareDialog on every showDialog call, so the values set
        // just before showDialog are the ones displayed.
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // A null or empty title falls back to the track_has_no_title string.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    // Every optional section follows the same pattern: with a non-empty value its
                    // heading, divider and text are shown; with null or an empty string all three
                    // become GONE, so no blank sections remain.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text has been laid
                            // out; an immediate scrollTo could be limited by the old content
                            // height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == TRACK_INFO_PROGRESS_DIALOG){
            // The progress dialog is where the fetch starts. The track type selects the source: a
            // metadata query for streams, a reader on the asset file for bundled tracks, or a
            // remote reader for other files.
            if (pendingTrackItem != null) {
                final AudioItem trackItem = pendingTrackItem;
                if (trackItem.type.isStream()) {
                    // Track is an online station
                    if (isNewTrackInfoHtml(trackItem.url)) {
                        pendingTrackItem = trackItem;
                        MetadataTask metadataTask = new MetadataTask(new MetadataResultListener(this, trackItem));
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{trackItem.url});
                    } else {
                        showTrackInfo(trackItem,TrackInfo2.empty());
                    }
                } else {
                    // Track is a file
                    pendingTrackItem = trackItem;
                    TrackInfoListener listener = new TrackInfoLoadListener(this, trackItem);
                    // Both file readers report to TrackInfoLoadListener, which fills the dialog
                    // fields and shows the info dialog.
                    if (trackItem.isAsset()) {
                        // Track is an asset of the app
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String assetPath = trackItem.url;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            // Example: with playlist.folder "music" and url "a.mp3", the asset
                            // opened is "music/a.mp3"; with a null or empty folder, the url is
                            // used as it is.
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                assetPath = audioFolder + "/" + assetPath;
                            }
                            // openFd runs here on the UI thread before the task starts, so a
                            // missing asset throws IOException in this method and is handled
                            // below.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            // The error runnable is posted so the progress dialog is removed after
                            // onPrepareDialog returns, rather than while it is being prepared.
                            if (handler != null) {
                                handler.post(new TrackInfoErrorTask(this));
                            }
                        }
                    } else {
                        // Track is a remote file
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{trackItem.url});
                    }
                }
            } else {
                // With no pending track there is nothing to fetch, so the spinner is removed as
                // soon as the handler runs.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, the share item is pinned to the toolbar with its icon; otherwise it is
        // removed from the menu.
        if (shareMenuEnabled) {
            // Show as action
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Non-expandable playlists have nothing to refresh, so the refresh item is removed and
        // refreshMenuItem is cleared.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays a refresh-progress request that arrived before the menu existed.
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shuffle mode
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        // The submenu entry matching the saved mode is checked each time the menu opens, so it
        // matches changes made with the on-screen indicators.
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the shuffle_mode_on entry.
                int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = subMenu.findItem(itemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        // Repeat mode
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId;
                // OFF and any unlisted value check repeat_mode_off; ONE_TRACK and ALL_TRACKS map
                // to their own entries.
                switch (repeatMode) {
                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem subItem = subMenu.findItem(itemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            // Refresh first saves the scroll position and player state, then asks the
            // PlaylistManager for a fresh expansion and shows the refresh progress.
            case R.id.refresh: {
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
            }
            break;
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
            }
            break;
            // Each repeat choice is applied only when a playlist exists; without one, result stays
            // false and the base class receives the item.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
            }
            break;
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
            }
            break;
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
            }
            break;
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;
            case R.id.stop: {
                // Stop is sent as an intent to the service, using the action name the service
                // provides.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
            }
            break;
            case R.id.share: {
                // The share text is chosen in order: the service's now-playing text plus the URL
                // of remote content, else the playlist's current track from describeTrack, else
                // the app name.
                String listeningTo = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    // Name of the track the service is playing
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 &&
                            !trackName.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, trackName);
                    }
                    // Append the address of remote content
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isRemote()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += currentTrack.url;
                    }
                } else {
                    // Name of the current playlist track
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentTrack = playlist.getCurrentItem();
                        listeningTo = describeTrack(currentTrack);
                    }
                }
                if (listeningTo.length() == 0) {
                    // No track, use the name of the app
                    listeningTo = getString(R.string.listening_to, AppUtils.getAppName(this,themeId));
                }

                // A plain-text ACTION_SEND lets the user pick any app that accepts shared text.
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
                startActivity(shareIntent);

                result = true;
            }
            break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Entries are added only for a valid position. Each entry's item id is the position, so
        // onContextItemSelected can find the row again.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            // A null item still gets a generic header and the sound and share entries, but no
            // track-info entry.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs hasPhoneService to report a phone type.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean result = false;
        // The item id holds the row position set in onCreateItemContextMenu; -1 skips all handling
        // and goes to the base class.
        int position = menuItem.getItemId();

        if (position != -1) {
            AudioItem item;
            switch (menuItem.getGroupId()) {
                case MENU_TRACK_INFO:
                    if (playlist != null) {
                        item = playlist.getItem(position);
                        if (item != null) {
                            item.type.isStream();
                            // pendingTrackItem must be set before showDialog, because
                            // onPrepareDialog reads it to start the fetch.
                            pendingTrackItem = item;
                            showDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                    result = true;
                    break;
                case MENU_DOWNLOAD:
                    if (playlist != null) {
                        item = playlist.getItem(position);
                        // Only downloadable, non-stream items are downloaded. In the fallback
                        // intent, AUTOPLAY matches the last startDownload argument: false here and
                        // true for download-and-play.
                        if (item != null && item.isDownloadable()) {
                            if (!item.type.isStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(item.url,false,false);
                                } else {
                                    // Fallback, start the cache service
                                    Intent intent = new Intent("com.weltavik.sdfasfawetqads.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.weltavik.sdfasfawetqads.extra.FROM_URI",item.url);
                                    intent.putExtra("com.weltavik.sdfasfawetqads.extra.AUTOPLAY",false);
                                    // Without a bound cache service, the request is sent as a
                                    // DOWNLOAD intent so it still reaches the service.
                                    startService(intent);
                                }
                            }
                        }
                    }
                    result = true;
                    break;
                case MENU_PAUSE:
                    if (playlist != null && audioService != null) {
                        // Pause and stop act only when the service holds this playlist and the row
                        // is its current track; in every other case the choice does nothing.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)){
                            audioService.startIndex = 0;
                            audioService.setCaching(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    result = true;
                    break;
                case MENU_STOP:
                    if (playlist != null && audioService != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setCaching(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    result = true;
                    break;
                case MENU_RESTART_STREAM_CACHE:
                    if (playlist != null && audioService != null) {
                        boolean performedAction = false;
                        // For the playing track, restart also seeks the service to 0; for any
                        // other track, only the cache progress is reset, and only when the cache
                        // service is bound.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setCaching(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getTrackUri(position), 0);
                            }
                            performedAction = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getTrackUri(position), 0);
                            performedAction = true;
                        }
                        if (performedAction) {
                            // Rows are rebound after a change so they show the new state.
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    result = true;
                    break;
                case MENU_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        item = playlist.getItem(position);
                        if (item != null && item.isDownloadable() && !item.type.isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item.url,false,true);
                            } else {
                                // Fallback, start the cache service
                                Intent intent = new Intent("com.weltavik.sdfasfawetqads.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.weltavik.sdfasfawetqads.extra.FROM_URI",item.url);
                                intent.putExtra("com.weltavik.sdfasfawetqads.extra.AUTOPLAY",true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    result = true;
                    break;
                case MENU_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        item = playlist.getItem(position);
                        if (item != null) {
                            // Cancelling a download needs the bound cache service; there is no
                            // intent fallback here.
                            audioCacheService.cancelDownload(item.url);
                        }
                    }
                    result = true;
                    break;
                case MENU_PLAY:
                    // Play and play-cached both go through playTrackAt, which gives the playlist
                    // to the service and sends a play intent.
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    result = true;
                    break;
                case MENU_PLAY_CACHED:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    result = true;
                    break;
                case MENU_DELETE_CACHE:
                    if (playlist != null) {
                        item = playlist.getItem(position);
                        if (item != null) {
                            if (audioCacheService != null) {
                                // Deleting a cached file uses the bound service, or a DELETE
                                // intent when it is not bound.
                                audioCacheService.deleteCachedFile(item.url);
                            } else {
                                // Fallback, start the cache service
                                Intent intent = new Intent("com.weltavik.sdfasfawetqads.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.weltavik.sdfasfawetqads.extra.FROM_URI",item.url);
                                startService(intent);
                            }
                        }
                    }
                    result = true;
                    break;
                case MENU_RINGTONE:
                    if (ringtoneEnabled) {
                        // Setting a sound needs write-settings access on API 23 and later, and
                        // then storage access. The row position travels with the request code so
                        // the track is still known once both are granted.
                        if (!canWriteSettings()){
                            requestWriteSettingsPermission(EXTERNAL_STORAGE_REQUEST_RINGTONE_PERMISSION, position);
                        } else {
                            requestStoragePermission(EXTERNAL_STORAGE_REQUEST_RINGTONE_PERMISSION, position);
                        }
                    }
                    result = true;
                    break;
                case MENU_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (!canWriteSettings()){
                            requestWriteSettingsPermission(EXTERNAL_STORAGE_REQUEST_NOTIFICATION_PERMISSION, position);
                        } else {
                            requestStoragePermission(EXTERNAL_STORAGE_REQUEST_NOTIFICATION_PERMISSION, position);
                        }
                    }
                    result = true;
                    break;
                case MENU_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (!canWriteSettings()){
                            requestWriteSettingsPermission(EXTERNAL_STORAGE_REQUEST_ALARM_PERMISSION, position);
                        } else {
                            requestStoragePermission(EXTERNAL_STORAGE_REQUEST_ALARM_PERMISSION, position);
                        }
                    }
                    result = true;
                    break;
                case MENU_SHARE:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            item = playlist.getItem(position);
                            if (item != null) {
                                // describeTrack returns an empty string only when the item has
                                // neither a title nor a url; the app name is used instead.
                                String listeningTo = describeTrack(item);
                                if (listeningTo.length() == 0) {
                                    // Use name of app
                                    listeningTo = getString(R.string.listening_to, AppUtils.getAppName(this,themeId));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
                            } else {
                                // Each failure here only shows a toast; shareIntent stays null and
                                // nothing is started.
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    result = true;
                    break;
            }
        }

        return result || super.onContextItemSelected(menuItem);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The write-settings screen is checked with canWriteSettings rather than through
        // resultCode.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            // Check whether Write Settings permission was granted, else clear pending values
            if (canWriteSettings()) {
                // If access was granted, the saved request code and position continue into the
                // storage permission step.
                if (pendingPermissionRequest != -1 && pendingRingtoneType != -1) {
                    requestStoragePermission(pendingPermissionRequest, pendingRingtoneType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults array means the request was interrupted; a sound is set only when
        // the first result is PERMISSION_GRANTED.
        switch (requestCode) {
            case EXTERNAL_STORAGE_REQUEST_RINGTONE_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingRingtoneType holds the row position here, so setAsSound receives it
                    // as its selection argument.
                    setAsSound(pendingRingtoneType,RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case EXTERNAL_STORAGE_REQUEST_NOTIFICATION_PERMISSION: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType,RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case EXTERNAL_STORAGE_REQUEST_ALARM_PERMISSION: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType,RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            // Other requests
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }

        // Pending values are cleared after every permission result, including results for other
        // request codes.
        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding covers the time between bindService and onServiceConnected, so a second
        // onStart in that time does not bind again.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // Start the service
            Intent intent = new Intent("com.weltavik.sdfasfawetqads.audio.action.START",
                    null, this, AudioService.class);
            // Binding does not deliver this intent to onStartCommand, so the START action and
            // PLAYER_TYPE extra only identify the binding here.
            intent.putExtra("com.weltavik.sdfasfawetqads.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService returns false when the service cannot be bound; cacheBound then stays
            // false, and onStop skips unbindService for it.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Playback broadcasts from AudioService: state, now-playing text, seek position, track
            // change and error.
            final IntentFilter filter = new IntentFilter("com.weltavik.sdfasfawetqads.broadcast.STATE_CHANGED");
            filter.addAction("com.weltavik.sdfasfawetqads.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.weltavik.sdfasfawetqads.broadcast.POSITION_CHANGED");
            filter.addAction("com.weltavik.sdfasfawetqads.broadcast.TRACK_CHANGED");
            filter.addAction("com.weltavik.sdfasfawetqads.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null){
            final IntentFilter filter = new IntentFilter("com.weltavik.sdfasfawetqads.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.weltavik.sdfasfawetqads.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null){
            // Results of load, expand and save requests sent to the PlaylistManager.
            final IntentFilter filter = new IntentFilter(
                    "com.weltavik.sdfasfawetqads.Audio282870.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.weltavik.sdfasfawetqads.Audio282870.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.weltavik.sdfasfawetqads.Audio282870.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.weltavik.sdfasfawetqads.Audio282870.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.weltavik.sdfasfawetqads.Audio282870.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // The controls are refreshed here as well, but they stay disabled until the service
        // connects and onServiceConnected calls updatePlayerControls again.
        updatePlayerControls();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the scroll position and player state each time the activity leaves the foreground,
        // so refreshList can restore the scroll later.
        savePlaylistState();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is written back to PLAYLIST_FILENAME unless the manager is
        // already saving.
        if (playlistExpandable && !Audio282870_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // A cache pass still running is cancelled; its loop checks isCancelled, and onPostExecute
        // skips the redraw.
        if (cacheSyncTask != null) {
            // In progress, stop it
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // unbindService is also called when a bind was only requested, because a pending
        // bindService must be undone as well.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clean up UI
        trackTitleView = null;
        // Dropping these view references makes updatePlayerControls and setTrackTitleText look
        // them up again after a restart.
        seekBar = null;
        // Blinking stops and the time is left visible, so a restart never begins with the time
        // hidden.
        if (progressBlinker != null) {
            progressBlinker.stopBlinking();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A fetch still running when the activity is destroyed is cancelled, and the pending track
        // is dropped.
        if (trackInfoTask != null){
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return to the screen, an EXPANDED status triggers another expansion, while a SAVED
        // status reloads the file if it is less than 86,400,000 ms (24 hours) old. Fixed playlists
        // are left as they are.
        if (playlistExpandable) {
            AdManager.reload();
            PlaylistStatus status = Audio282870_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is saved only while a fetch is running; onCreate then sets startPlaying
        // and the progress dialog restarts the fetch.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo",pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html",lastTrackInfoHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo",showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // no offset is written.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle",trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum",trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist",trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear",trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast",trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription",trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady",startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction",needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable",playlistExpandable);
        savedInstanceState.putString("StatusText",statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    ///////////////////////////////////////////////////////////////////////////
    // User interaction
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play first gives this playlist to the service, so the service plays the list
                    // on screen. The index is the playlist's current one, or 0 when there is no
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.weltavik.sdfasfawetqads.extra.TRACK_INDEX", (playlist == null) ? 0 : playlist.getCurrentIndex());
                    intent.putExtra("com.weltavik.sdfasfawetqads.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                // Play button visibility is handled by AudioService broadcast
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                // Pause button visibility is handled by AudioService broadcast
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // Prev and next go through the service only while it holds this playlist;
                // otherwise only the local selection moves, and the rows are redrawn to show it.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between the two modes. Each change is stored in
                // preferences and confirmed with a toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to
                // OFF.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Builds share text for one track. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)"; a remote item then gets a space and its url. An item without a title
     * gives just its url. The result is wrapped in the listening_to string, or is empty when
     * nothing is found.
     */
    private String describeTrack(AudioItem item) {
        String trackName = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                trackName = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of artist, album or year is
                // present, and the present values are joined with commas in that order.
                if (hasArtist || hasAlbum || hasYear) {
                    // Append artist, album and year
                    trackName += " (";
                    if (hasArtist) {
                        trackName += artist;
                        if (hasAlbum) {
                            trackName += ", " + album;
                        }
                        if (hasYear) {
                            trackName += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackName += album;
                        if (hasYear) {
                            trackName += ", " + year;
                        }
                    } else if (hasYear) {
                        trackName += year;
                    }
                    trackName += ")";
                }
                if (item.isRemote()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += item.url;
                }
            } else if (item.url != null && item.url.length() > 0) {
                // No title, use the address
                trackName = item.url;
            }
        }
        return trackName.length() > 0 ? getString(R.string.listening_to, trackName) : "";
    }

    // Blinks the current time while playback is paused
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        // Each tick applies the current blinkVisible value and then flips it, so the time
        // alternates between visible and invisible for as long as BlinkTimer keeps calling it.
        public void run() {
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

    ///////////////////////////////////////////////////////////////////////////
    // Helpers
    ///////////////////////////////////////////////////////////////////////////

    private final Handler handler = new Handler();

    private boolean canWriteSettings() {
        // Before API 23 (M) there is no separate write-settings permission, so true is returned.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A null TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as having
        // none.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void requestWriteSettingsPermission(final int notifyPermission, final int ringtoneType) {
        // The request is stored before asking, because the answer arrives later in
        // onActivityResult.
        pendingPermissionRequest = notifyPermission;
        pendingRingtoneType = ringtoneType;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Launch the write settings screen
                                Intent preferencesIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the write-settings page for this app
                                // instead of the full list.
                                preferencesIntent.setData(Uri.parse("package:com.weltavik.sdfasfawetqads"));
                                startActivityForResult(preferencesIntent, WRITE_SETTINGS_REQUEST_CODE);
                            }
                            break;
                            // Cancel, and any other button, drops the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                            }
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                    }

                });
    }

    private void requestStoragePermission(final int notifyPermission, final int ringtoneType) {
        pendingPermissionRequest = notifyPermission;
        pendingRingtoneType = ringtoneType;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // Three outcomes: a rationale dialog and then the request, a direct request, or, when
        // access is already granted, setting the sound at once.
        if (ContextCompat.checkSelfPermission(this, permission)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    permission)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored pendingPermissionRequest is used as the
                                        // request code, so onRequestPermissionsResult knows which
                                        // sound to set.
                                        ActivityCompat.requestPermissions(Audio282870.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingPermissionRequest = -1;
                                        pendingRingtoneType = -1;
                                    }
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                            }

                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        notifyPermission);
            }
        } else {
            // Already have permission, continue normally
            switch (notifyPermission) {
                // No permission callback will come in this branch, so the sound is set here and
                // the pending values are cleared right after.
                case EXTERNAL_STORAGE_REQUEST_RINGTONE_PERMISSION:
                    setAsSound(ringtoneType,RingtoneManager.TYPE_RINGTONE);
                    break;
                case EXTERNAL_STORAGE_REQUEST_NOTIFICATION_PERMISSION:
                    setAsSound(ringtoneType,RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case EXTERNAL_STORAGE_REQUEST_ALARM_PERMISSION:
                    setAsSound(ringtoneType,RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingRingtoneType = -1;
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves OK and Cancel and tells them apart by its which argument;
        // dismissing the dialog in another way calls cancelListener.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    // Save selected sound as ringtone, notification or alarm sound
    private void setAsSound(final int selection, int ringtoneType) {
        // Checks in order: external storage mounted, a playlist present, a valid position, a
        // non-stream track, and telephony when setting a ringtone. Each failure shows a toast and
        // stops.
        String ext = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(ext)) {
            // External storage is available
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(selection)) {
                    item = playlist.getItem(selection);
                }
                if (item != null) {
                    if (item.type.isStream()) {
                        // Track is an online station, can't set ringtone
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The work goes to SetRingtoneService with the item, the playlist
                            // folder and the RingtoneManager type; its outcome comes back as a
                            // broadcast to SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.weltavik.sdfasfawetqads.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.weltavik.sdfasfawetqads.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.weltavik.sdfasfawetqads.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this,R.string.error_could_not_get_selected_item,Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
            }
        } else {
            // No external storage
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        String displayName;
        // Any value other than the three RingtoneManager types throws IllegalArgumentException;
        // the callers in this class pass only those three.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                displayName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                displayName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                displayName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return displayName;
    }

    /**
     * accentColor colors play, pause, prev, next and the title and time texts; tintColor, derived
     * from the toolbar theme's accent, colors the shuffle and repeat indicators. If the theme
     * attribute is missing (0), accentColor keeps its previous value and tintColor equals it.
     */
    private void applyColors(int color) {
        if (color == -1) {
            // Take the color from the toolbar theme
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.accentColor = ThemeUtils.getControlColor(ThemeUtils.getThemeAccent(this, toolbarTheme));
            }
        } else {
            this.accentColor = color;
        }
        this.tintColor = this.accentColor;
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeAccent(this, toolbarTheme),
                    this.accentColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView nowPlayingTv = (TextView) findViewById(R.id.track_title);
        if (nowPlayingTv != null) {
            nowPlayingTv.setTextColor(this.accentColor);
        }
        TextView currentTimeTv = (TextView) findViewById(R.id.time_current);
        if (currentTimeTv != null) {
            currentTimeTv.setTextColor(this.accentColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.tintColor,PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.tintColor,PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeTv = (TextView) findViewById(R.id.time_total);
        if (totalTimeTv != null) {
            totalTimeTv.setTextColor(this.accentColor);
        }
    }

    private void showToast(String message) {
        // Null or empty messages are ignored.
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

    private boolean isNewTrackInfoHtml(String url){
        // A null url returns false, so a stream without an address counts as already seen and gets
        // empty info.
        boolean isNew = false;
        if (url != null){
            isNew = !url.equals(lastTrackInfoHtml);
        }
        return isNew;
    }

    // Whether the cached file of the given track exists
    private boolean isCachedFileAvailable(String uri) {
        // Short-circuits: with no cache service or an empty uri, the file system is not checked
        // and false is returned.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * Clears the fetch state at once, then posts the dialog work to handler, which runs it on the
     * main thread after the current call returns.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    String newline = System.getProperty("line.separator");
                    // TrackInfo2.empty() is compared by identity, so only that exact instance
                    // counts as no data.
                    if (info != null && info != TrackInfo2.empty()) {
                        if (info.getTitle().length() > 0) {
                            // Example: item title "Radio" and stream title "Live" give "Radio",
                            // two line separators, and then "Live".
                            trackInfoTitle = item.title + newline + newline + info.getTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Station status and listener statistics
                        trackInfoShoutcast = (info.online != 0) ? getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);
                        // Adds listener counts, peak, maximum and bitrate, each on its own line
                        // after the online or offline status.
                        trackInfoShoutcast += newline + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) +
                                newline + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                newline + getString(R.string.metadata_max_listeners, info.maxListeners) +
                                newline + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked for streams, which hides those sections
                    // in onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewTrackInfoHtml(item.url);
                }
            });
        }
    }

    private void loadPlaylistWithMaxAge(long maxAgeMillisecs) {
        // Issue request
        Intent intent = new Intent("com.weltavik.sdfasfawetqads.Audio282870.PlaylistManager.action.LOAD",
                null, this, Audio282870_PlaylistManager.class);
        // The answer arrives as a PlaylistManager broadcast; the loaded playlist itself is read
        // through getCurrentPlaylist.
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * The seek bar is enabled only while the service holds this playlist. Its maximum is then the
     * track duration and its progress the current position, and a value of -1 from the service is
     * shown as 0:00.
     */
    private void updatePlayerControls() {
        // Set playlist clock, progress bar, and play/pause
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when trackTitleView is null, which
                    // is the case after onStop or playTrackAt cleared it.
                    if (trackTitleView == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Resume the progress update if the service is playing
                    if (audioService.isPlaying()) {
                        // Starts the one-second progress loop only while the service is playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Set up seekbar listener
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            public void onProgressChanged(SeekBar seekBar, int progress,
                                                          boolean fromUser) {
                                // Only user drags seek. setProgress calls from the updater and the
                                // receiver report fromUser as false and are ignored here.
                                if (fromUser && audioService != null) {
                                    if (isCurrentPlaylistPlaying()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(TimeFormatter.format(progress));
                                }
                            }

                            public void onStartTrackingTouch(SeekBar seekBar) {
                                // ignored
                            }

                            public void onStopTrackingTouch(SeekBar seekBar) {
                                // ignored
                            }
                        }
                );

                // Set the play/pause button visibility
                boolean isPlaying = audioService.isPlaying();
                // Play and pause visibility follow the service's playing state.
                updatePlayPauseVisibility(isPlaying);
            }
        }
    }

    /**
     * Reschedules itself every 1000 ms while the service is playing, and stops by itself once
     * playback pauses or stops. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    // Resume the progress update if the service is playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void showRefreshAction (){
        // With the menu built, the refresh item's action view is expanded at once; otherwise
        // startProgressWhenReady keeps the request for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItem item = refreshMenuItem;
            MenuItemCompat.expandActionView(item);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction (){
        if (refreshMenuItem != null) {
            MenuItem item = refreshMenuItem;
            MenuItemCompat.collapseActionView(item);
        }
        // Clearing the flag also cancels any request still waiting for the menu.
        startProgressWhenReady = false;
    }

    /**
     * Builds a playlist with the shared id and the current modes and publishes it through
     * setCurrentPlaylist. Then it asks the PlaylistManager to fill it from the resource arrays and
     * save it to PLAYLIST_FILENAME. The result arrives as a PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist () {
        // Start download
        Intent intent = new Intent("com.weltavik.sdfasfawetqads.Audio282870.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio282870_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio282870/playlist_768761_703316_282870";

        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClass = getClass().getName();
        Playlist expandedPlaylist = expander.build();
        Audio282870_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILES_RES_ID", files);
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TITLES_RES_ID", titles);
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptions);
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TRACK_TYPES_RES_ID", types);

        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshAction();
    }

    /**
     * The playlist is handed over through the static setCurrentPlaylist, not through the intent;
     * only the filename is sent as an extra.
     */
    private void savePlaylist(){
        Intent intent = new Intent("com.weltavik.sdfasfawetqads.Audio282870.PlaylistManager.action.SAVE", null,
                this, Audio282870_PlaylistManager.class);
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio282870_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on the first call and swaps its playlist on later calls, then scrolls to
     * the saved top row. When refreshPending is set, it starts track 0 if the service is stopped,
     * or paused on another playlist.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null){
                PlaylistAdapter adapter = new PlaylistAdapter(this,
                        this, this,
                        playlist, R.layout.audio_list_row_audio282870);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // getPreferences is private to this activity; listIndex is written by
            // savePlaylistState.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex",0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (refreshPending) {
                if (playlist != null && audioService != null) {
                    // Start from the top when the service is stopped, or paused on another playlist
                    boolean isPlaying = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                    if (isPlaying) {
                        // refreshPending is cleared only once both a playlist and the service
                        // exist, so an early call keeps the request for later.
                        playTrackAt(0);
                    }
                    refreshPending = false;
                }
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Get from preferences
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.weltavik.sdfasfawetqads.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            // Reads REPEAT_MODE from a preferences file shared with setRepeatMode, defaulting to
            // OFF when absent; valueOf throws IllegalArgumentException for a stored name that is
            // not a constant.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            // No value in preferences, get from playlist or audio service or default
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Get from preferences
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.weltavik.sdfasfawetqads.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            // Reads PLAYLIST_MODE from the same file, defaulting to SEQUENTIAL when absent.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            // No value in preferences, get from playlist or audio service or default
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null){
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Applies the mode to the service, the playlist and the indicator, then commits it to
     * preferences so getRepeatMode returns it next time.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatButton(mode);

        // Save the repeat mode preference
        SharedPreferences prefs = getSharedPreferences("com.weltavik.sdfasfawetqads.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null){
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shuffling the local playlist happens first. The service's playlist is then shuffled only if
     * there is no local playlist or hasSameOrder reports a different order.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                svcPlaylist.shuffleMode = mode;
                if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !svcPlaylist.hasSameOrder(playlist))) {
                    svcPlaylist.shuffle();
                }
            }
        }
        updateShuffleButton(mode);

        // Save the shuffle mode preference
        SharedPreferences prefs = getSharedPreferences("com.weltavik.sdfasfawetqads.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null){
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so the new mode is stored before the toast is
                // shown.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in tintColor, ONE_TRACK the repeat-one icon in accentColor,
     * and ALL_TRACKS the plain icon in accentColor.
     */
    private void updateRepeatButton(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(tintColor,PorterDuff.Mode.SRC_IN);
                }
                break;
                case ONE_TRACK: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor,PorterDuff.Mode.SRC_IN);
                }
                break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this,R.attr.colorPrimary));
                    imageView.setColorFilter(accentColor,PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(tintColor,PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SEQUENTIAL sets the shuffle icon in tintColor; SHUFFLE only recolors the current drawable in
     * accentColor.
     */
    private void updateShuffleButton(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(tintColor,PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(accentColor,PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(tintColor,PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void savePlaylistState() {
        if (layoutManager != null){
            // If a scroll is pending this might not be ready, default to top of list
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1){
                index = 0;
            }
            // Remember index value of top item in list
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // The top row index is stored together with the player state name and the
                    // current track index in one commit.
                    editor.putInt("listIndex",index);
                    // Save current player state
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Each text setter looks up its view on first use and skips the update when the view is
     * missing.
     */
    private void setCurrentTimeText(String time) {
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

    private void setTrackTitleText(String text) {
        // statusText is updated even when the view is missing, so the text still reaches
        // onSaveInstanceState.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Inner classes
    ///////////////////////////////////////////////////////////////////////////

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to ServiceBinder, and the service is taken from its serviceRef.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updatePlayerControls();
            // If the service is already paused on this playlist, the time starts blinking at once.
            boolean isPaused = audioService.getPlaybackState() == AudioService.PlaybackState.Paused;
            if (isPaused && isCurrentPlaylistPlaying()) {
                progressBlinker.startBlinking();
            }
            // Use the service's playlist if it is the same one, else give ours to the service
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                // A non-empty service playlist with the same identity replaces the local one, so
                // the list shows the service's current position. A missing or empty service
                // playlist is replaced by the local one, and a different non-empty one is left
                // alone.
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(svcPlaylist)) {
                        playlist = svcPlaylist;
                        audioService.startIndex = 0;
                        audioService.setCaching(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setCaching(false);
                }

                // A refresh request that waited for the service starts track 0 now.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            // Set the shuffle/repeat indicators
            updateShuffleButton(getShuffleMode());
            updateRepeatButton(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Each connection selects CACHE_FILENAME and starts a new CacheSyncTask that
            // reconciles cache states with the playlist.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // Set the cache filename in the service
            audioCacheService.selectCache(CACHE_FILENAME);
            cacheMonitor = audioCacheService;
            cacheSyncTask = new CacheSyncTask();
            // The activity must be set before execute, because doInBackground reads all its inputs
            // through it.
            cacheSyncTask.activity = Audio282870.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheMonitor = null;
        }
    };

    /**
     * Ignores every broadcast unless the service holds this activity's playlist, so playback of
     * another list never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isCurrentPlaylistPlaying()) {
                if ("com.weltavik.sdfasfawetqads.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.weltavik.sdfasfawetqads.extra.STATE");
                    intent.getIntExtra("com.weltavik.sdfasfawetqads.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing shows the new title, shows the pause button, stops blinking
                        // and resets the position to 0:00.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseVisibility(true);
                            // Stop blinking the current time
                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stopBlinking();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                        }
                        break;
                        case Playing:
                            // Playing refreshes the full controls, which also restarts the
                            // progress loop.
                            updatePlayerControls();
                            updatePlayPauseVisibility(true);
                            // Stop blinking the current time
                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stopBlinking();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            // Paused shows the play button and blinks the current time.
                            updatePlayPauseVisibility(false);
                            // Blink the current time
                            if (progressBlinker != null) {
                                progressBlinker.startBlinking();
                            }
                            break;
                        case Stopped:
                            // Stopped resets the position and clears the title unless it already
                            // shows no_track.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseVisibility(false);
                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stopBlinking();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && (! statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitleText("");
                            }
                            break;
                        default:
                            break;
                    }

                    // Each state change redraws the rows so they can show the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.weltavik.sdfasfawetqads.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int currentPosition = intent.getIntExtra("com.weltavik.sdfasfawetqads.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                } else if ("com.weltavik.sdfasfawetqads.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.weltavik.sdfasfawetqads.extra.NOW_PLAYING_TEXT");
                    // A missing or empty text becomes no_track. A non-empty text is blanked when
                    // the service is stopped and the title is not no_track.
                    if (nowPlaying != null && (nowPlaying.length() != 0)) {
                        if (audioService != null) {
                            if ((audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                                    (statusText != null && (! statusText.equals(getString(R.string.no_track))))) {
                                nowPlaying = "";
                            }
                        }
                    } else {
                        nowPlaying = getString(R.string.no_track);
                    }

                    setTrackTitleText(nowPlaying);
                } else if ("com.weltavik.sdfasfawetqads.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.weltavik.sdfasfawetqads.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        // Errors are shown in the title view; a null message changes nothing.
                        setTrackTitleText(errorMessage);
                    }
                }
            }
        }
    }

    private void updatePlayPauseVisibility(boolean isPlaying){
        // Pause is visible only when playing and the service holds this playlist; in every other
        // case play is visible and pause is hidden.
        boolean isPlaylistPlaying = isPlaying &&
                isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaylistPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaylistPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isCurrentPlaylistPlaying() {
        // Playlists are compared with isSamePlaylist, not by reference.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.weltavik.sdfasfawetqads.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Do nothing
            } else if ("com.weltavik.sdfasfawetqads.SetRingtoneService.ERROR".equals(action)) {
                // Do nothing
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.weltavik.sdfasfawetqads.Audio282870.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced: the service switches to the loaded list
                // only if it has none or already holds the old list.
                boolean switchToExpandedPlaylist = (audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist(playlist)));
                // Playlist was loaded
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio282870_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored modes override whatever modes came with the loaded playlist.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adjustServicePlaylist(playlist);
                    refreshList();
                    // Set the shuffle/repeat indicators
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());

                    // The loaded playlist is saved back at once through the PlaylistManager.
                    savePlaylist();

                    if (switchToExpandedPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Set the audio service play/pause buttons
                    updatePlayerControls();
                    // Blinking restarts when the service is paused on this playlist.
                    if (audioService != null && isCurrentPlaylistPlaying() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        progressBlinker.startBlinking();
                    }
                }
            } else if ("com.weltavik.sdfasfawetqads.Audio282870.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist
                expandPlaylist();
            } else if ("com.weltavik.sdfasfawetqads.Audio282870.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Playlist was expanded
                boolean switchToExpandedPlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
                // Handled like a load, without the extra save, since the EXPAND request already
                // asked the manager to save; the refresh progress is hidden at the end.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio282870_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null){
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adjustServicePlaylist(playlist);
                    refreshList();
                    // Set the shuffle/repeat indicators
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());
                    if (switchToExpandedPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.weltavik.sdfasfawetqads.Audio282870.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Playlist was saved
            } else if ("com.weltavik.sdfasfawetqads.Audio282870.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Check status in intent
                String response = intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS");
                if (response != null) {
                    // The status string is converted with valueOf; only ERROR_EXPANDING changes
                    // the screen, by hiding the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(response);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            // Reset the refresh button
                            hideRefreshAction();
                        }
                        break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the given playlist to the audio service, keeping the track it plays current
    private void adjustServicePlaylist(Playlist pl){
        // Returns without changing the service when its playlist differs both in content and in
        // identity. For the same playlist with changed content, the service's current track is
        // carried into pl: first by the service's index, if that still points at its current item,
        // then by indexOf on the item, then by the item's url.
        if (audioService != null && pl != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.sync();
                if (!svcPlaylist.matches((Object) playlist)) {
                    if (!svcPlaylist.isSamePlaylist(pl)) {
                        return;
                    }
                    int trackPosition = svcPlaylist.getCurrentIndex();
                    // Example: the service is at index 3, but item 3 in its list is no longer its
                    // current item, so the item is searched for in pl instead.
                    if (trackPosition == -1 ||
                            !AudioItem.areSame(svcPlaylist.getItem(trackPosition),audioService.getCurrentItem())){
                        // Find the service's current item in the new playlist
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackPosition = pl.indexOf(item);
                            if (trackPosition == -1) {
                                // Title no longer matches, use the address
                                trackPosition = pl.indexOfUri(item.url);
                            }
                        } else {
                            trackPosition = -1;
                        }
                    }
                    // A position of -1 from every lookup leaves pl's current index unchanged.
                    if (pl.isValidIndex(trackPosition)) {
                        pl.setCurrentIndex(trackPosition);
                    }
                }
                // The playback state is copied whenever the service had a playlist.
                pl.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(pl);
            audioService.startIndex = 0;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Navigation
    ///////////////////////////////////////////////////////////////////////////

    private void playTrackAt(int index) {
        // Selects index locally and gets the item through the adapter. Only with an item and a
        // connected service does it give the playlist to the service and send a play intent with
        // TRACK_INDEX.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setCaching(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.weltavik.sdfasfawetqads.extra.TRACK_INDEX", index);
            startService(intent);
            // trackTitleView is cleared so the next updatePlayerControls reads the new title from
            // the service.
            trackTitleView = null;
            // When the service is not bound, the play intent is also used to bind; otherwise the
            // controls are refreshed now.
            if (! serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerControls();
            }
        }
    }

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Walks the playlist off the main thread to match each cache entry with the files on disk and
     * with the service, then returns whether anything changed, so onPostExecute redraws the rows
     * at most once.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio282870 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            if (playlist != null && activity.audioCacheService != null) {
                // Update playlist cache status
                boolean isCacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    // Whether the service holds this playlist decides if any row can be the
                    // current track.
                    boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentSvcTrack;
                    if (playlistPlaying) {
                        currentSvcTrack = audioService.getCurrentItem();
                    } else {
                        currentSvcTrack = AudioItem.empty();
                    }

                    int count = playlist.size();
                    changed = false;
                    // isCancelled is checked on every pass, so a cancel from onStop ends the loop
                    // early.
                    for (int i=0; i<count && ! isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.url;
                            final boolean isCurrentTrack = item.isSameTrack(currentSvcTrack);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A downloaded file that can't be used is marked as not downloaded
                                if (cacheItem.downloaded &&
                                        !(isCacheEnabled && activity.isCachedFileAvailable(uri))) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }

                                final CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a QUEUED entry for a downloadable,
                                // non-stream item starts its download.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isStream()) {
                                        activity.audioCacheService.startDownload(item.url,false,
                                                false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING)) {
                                    // An entry left as PLAYING or STREAMING is set to STOPPED
                                    // unless this playlist is playing and the item is the
                                    // service's current track.
                                    if (!playlistPlaying || !isCurrentTrack){
                                        // The track is no longer played
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Check for audio service status
                            if (playlistPlaying) {
                                // The service's current track then gets STREAMING, PLAYING or
                                // PAUSED from the service state, and the pass counts as changed.
                                if (isCurrentTrack) {
                                    if (audioService.isPlaying()) {
                                        if (audioService.isStreaming()) {
                                            activity.audioCacheService.setStatus(uri,
                                                    CacheItem.CacheState.STREAMING);
                                            changed = true;
                                        } else {
                                            activity.audioCacheService.setStatus(uri,
                                                    CacheItem.CacheState.PLAYING);
                                            changed = true;
                                        }
                                    }
                                    else if (audioService.isPaused()) {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }

                        }
                    }
                } else {
                    // Only mark missing downloaded files
                    int count = playlist.size();
                    // Without a connected audio service, only the downloaded flags are checked.
                    changed = false;
                    for (int i=0; i<count && ! isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.url;
                            if (activity.audioCacheService.hasItem(uri)
                                    && activity.audioCacheService.getCacheItem(uri).downloaded
                                    && !(isCacheEnabled && activity.isCachedFileAvailable(uri))) {
                                activity.audioCacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            // The flag is boxed because this raw AsyncTask returns an Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // Check for changes
            Boolean changed = (Boolean)result;
            // A cancelled task does not touch the list, and the rows are not redrawn when no entry
            // changed.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null){
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

/**
 * Posted when an asset cannot be opened: removes the progress dialog and shows a long toast with
 * unable_to_get_track_info.
 */
static final class TrackInfoErrorTask
implements Runnable
{
	final Audio282870 activity;
	
	TrackInfoErrorTask(final Audio282870 activity) { this.activity = activity; }
	
	@Override
	public final void run()
	{
		activity.removeDialog(TRACK_INFO_PROGRESS_DIALOG);
		Toast.makeText( activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
}

/**
 * Receives file metadata for one track. It copies artist, album and year into the activity, blank
 * when there is no metadata, clears the stream section and the fetch state, and shows the info
 * dialog.
 */
static final class TrackInfoLoadListener
implements TrackInfoListener
{
	final Audio282870 activity;
	final AudioItem item;

	TrackInfoLoadListener(final Audio282870 activity, final AudioItem item) { this.activity = activity; this.item = item; }
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		activity.removeDialog(TRACK_INFO_PROGRESS_DIALOG);
		// Clearing the pending track means a later save no longer restarts this fetch.
		activity.pendingTrackItem = null;
		
		activity.trackInfoTitle = item.title;
		
		if(trackInfo != null)
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		
		activity.trackInfoShoutcast = "";
		
		activity.trackInfoDescription = item.description;
		
		// The fields must be filled before showDialog, or the dialog shows stale values.
		activity.trackInfoScrollY = 0;
		
		activity.showingTrackInfo = true;
		
		// Clearing the task means a later cancel or destroy has nothing left to cancel.
		activity.trackInfoTask = null;
		
		activity.showDialog(TRACK_INFO_DIALOG);
	}
}
}
