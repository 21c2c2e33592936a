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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Audio282809 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean allowAutoplay;
    /**
     * One helper shared by every instance through the static field; isParentReachable asks it
     * whether a parent screen can be reached, passing this activity and "material".
     */
    private static AndromoActivity.ParentChecker navigationHelper;
    /**
     * Last swatch colour passed to onToolbarSwatchReady other than -1; it becomes the background
     * colour of the music controls layout.
     */
    private int toolbarColor;
    /**
     * Text last given to setTrackTitle, recorded even when the title view cannot be found. It is
     * saved as StatusText for recreation, and AudioServiceReceiver compares it with the no_track
     * string to decide whether to blank the title once playback stops.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it stays set
     * after onStop unbinds. It is null until the first connection, so reads are guarded by a null
     * check, either directly or through isServicePlayingPlaylist.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Holds the return value of bindService in onStart and is set true again on connection; onStop
     * unbinds only while it is true, so a failed bind is never unbound.
     */
    private boolean cacheServiceBound;
    /**
     * Bound cache service. CacheSyncTask reads it on a background thread, and the download,
     * cancel, rewind and delete context actions call it directly when set, or fall back to
     * starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * A new task is created on each cache service connection; onStop cancels the latest one and
     * drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated when dialog 2 is first created; onPrepareDialog fills its sections and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's scroll view, captured in onSaveInstanceState and
     * restored by a posted scrollTo in onPrepareDialog; presentTrackInfo resets it to 0 so fresh
     * info starts at the top.
     */
    int trackInfoScrollY;
    /**
     * These strings hold the text of the info dialog's sections. showTrackInfo fills them, the
     * instance bundle keeps them across recreation, and onPrepareDialog hides each section whose
     * string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is non-null while the progress dialog 3 is up and is
     * saved as GettingTrackInfo, so a recreated activity restarts the fetch when the dialog is
     * prepared again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Fetch task started by onPrepareDialog for dialog 3; cancelled when that dialog is cancelled
     * or the activity is destroyed, and cleared by presentTrackInfo once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Declared volatile, so a write on one thread is seen on others. isNewStatusHtml compares a
     * stream url against it, and it survives recreation under the LastBad7Html bundle key.
     */
    volatile String lastStatusHtml;
    /**
     * True when the track resources need expanding through the playlist manager; it gates the
     * reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, whichever comes first of refreshTrackList or the audio service connection starts
     * track 0 and clears the flag; onCreate resets it to false.
     */
    private boolean pendingRefresh;
    private boolean retainingInstance;
    /**
     * onCreate sets trackList and layoutManager before any listener is attached; several later
     * methods read trackList without a null check, so that order must stay.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only after onCreateOptionsMenu has kept the refresh item; showRefreshAction and
     * hideRefreshAction expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh-progress request made before the options menu existed;
     * onCreateOptionsMenu replays it, and it survives recreation in the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; set when the playlist is expandable and
     * saved in the bundle.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is on screen; the dialog's OK button and cancel listener clear it, and
     * onPrepareDialog fills the view only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * The activity's list. After onServiceConnected adopts the service's equal list, the activity
     * and the service refer to the same Playlist instance.
     */
    private Playlist playlist;
    private CacheSession cacheSession;
    /**
     * These views are looked up lazily and cached. onStop clears seekBar and trackTitleView so
     * they are found again, and a null trackTitleView also makes updateSeekBar reload the title
     * from the service.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate resolves it through AppUtils.getThemeColor; it is passed to
     * AppUtils.getAppName for the share text used when nothing else is known.
     */
    int themeColor;
    /**
     * Pending context-menu request: the code is 1, 2 or 3 for ringtone, notification or alarm, and
     * pendingRingtoneType holds the track's list position, which setAsSound takes as its index.
     * Both are -1 when nothing is pending and are reset once the request ends.
     */
    private int pendingRequestCode;
    private int pendingRingtoneType;
    private PlayerType playerType;
    /**
     * One Toast is created on first use and reused, so each new message replaces the text of the
     * same toast object.
     */
    private Toast toast;
    /**
     * Both start as white with alpha 0xDF and are replaced by applyColorTheme; activeColor tints
     * enabled controls and inactiveColor tints the shuffle and repeat indicators when off.
     */
    private int activeColor;
    private int inactiveColor;
    /**
     * serviceBound is true only between onServiceConnected and disconnection; serviceBindRequested
     * marks a bindService call already made, so onStart and playTrackAt never bind twice and
     * onStop unbinds whenever either is set.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    /**
     * These flags gate which context menu entries onCreateItemContextMenu adds and which groups
     * onContextItemSelected acts on.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareActionEnabled;
    /**
     * Phase of the blinking time label, flipped on each blinkTimer tick.
     */
    private boolean blinkVisible;
    /**
     * Handler() binds to the looper of the thread running the constructor, which for an activity
     * is the main thread; presentTrackInfo and the dialog code post UI work through it.
     */
    private final Handler mainHandler;
    private int displayRotation;
    /**
     * The connections and runnables are built in the constructor because they capture this
     * activity.
     */
    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;
    private BlinkTimer blinkTimer;
    private Runnable progressRunnable;

    static {
        allowAutoplay = true;
        navigationHelper = new AndromoActivity.ParentChecker();
    }

    /**
     * Initial state: -1 marks an unset theme colour, no pending permission request and an unknown
     * display rotation.
     */
    public Audio282809() {
        super();
        this.themeColor = -1;
        this.pendingRequestCode = -1;
        this.pendingRingtoneType = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.activeColor = 0xDFFFFFFF;
        this.inactiveColor = 0xDFFFFFFF;
        this.serviceBound = false;
        this.serviceBindRequested = false;
        this.ringtoneMenuEnabled = true;
        this.notificationMenuEnabled = true;
        this.alarmMenuEnabled = true;
        this.shareMenuEnabled = true;
        this.shareActionEnabled = true;
        this.blinkVisible = false;
        this.mainHandler = new Handler();
        this.displayRotation = -1;
        this.audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName name, final IBinder binder) {
                // The cast assumes the bound service hands back a ServiceBinder; serviceRef.get()
                // yields the service instance, which must be stored before updateSeekBar reads it.
                Audio282809.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                Audio282809.this.serviceBound = true;
                Audio282809.this.updateSeekBar();
                // A service paused on this list shows a blinking time label from the moment the
                // activity reconnects.
                if (Audio282809.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused
                        && Audio282809.this.isServicePlayingPlaylist()) {
                    Audio282809.this.startBlinking();
                }
                // Reconciles the two lists. When the service already holds a non-empty list that
                // is sameAs this one, the activity adopts the service's instance; a non-empty but
                // different list is left alone so the service keeps playing it; an empty or
                // missing list gets this activity's list. For example, if another screen's list A
                // is playing and this one is B, neither list changes.
                if (Audio282809.this.playlist != null && Audio282809.this.audioService != null) {
                    final Playlist servicePlaylist = Audio282809.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Audio282809.this.playlist.sameAs(servicePlaylist)) {
                            Audio282809.this.playlist = servicePlaylist;
                            // Every handover in this class resets startIndex to 0 and the
                            // auto-start flag to false on the service.
                            Audio282809.this.audioService.startIndex = 0;
                            Audio282809.this.audioService.setAutoStart(false);
                            // The adapter is pointed at the adopted instance so the rows draw the
                            // service's current track and state.
                            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio282809.this.trackList.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        Audio282809.this.audioService.setPlaylist(Audio282809.this.playlist);
                        Audio282809.this.audioService.startIndex = 0;
                        Audio282809.this.audioService.setAutoStart(false);
                    }
                    // A track 0 start deferred because the service was not yet bound runs here
                    // once it is.
                    if (Audio282809.this.pendingRefresh) {
                        Audio282809.this.playTrackAt(0);
                        Audio282809.this.pendingRefresh = false;
                    }
                }
                // Mode icons come from shared preferences, not from the service's list.
                Audio282809.this.updateModeIcons();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName name) {
                Audio282809.this.serviceBound = false;
            }
        };

        this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName name, final IBinder binder) {
                Audio282809.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                Audio282809.this.cacheServiceBound = true;
                // The cache file is selected before the sync task starts, because the task reads
                // cache records for this screen's tracks.
                Audio282809.this.audioCacheService.selectCache("Audio282809_cache.dat");
                Audio282809.this.cacheSession = Audio282809.this.audioCacheService;
                // Each connection starts a fresh CacheSyncTask; the task reads the activity
                // through its activity field, which must be set before execute.
                Audio282809.this.cacheSyncTask = new CacheSyncTask();
                Audio282809.this.cacheSyncTask.activity = Audio282809.this;
                Audio282809.this.cacheSyncTask.execute();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName name) {
                Audio282809.this.cacheServiceBound = false;
                Audio282809.this.cacheSession = null;
            }
        };
        // Each tick shows the label when blinkVisible is true and hides it otherwise, then flips
        // the flag. Starting from false, the first tick sets visibility 4 (INVISIBLE) and the next
        // sets 0 (VISIBLE).
        this.blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Audio282809.this.currentTimeView != null) {
                    if (Audio282809.this.blinkVisible) {
                        Audio282809.this.currentTimeView.setVisibility(0);
                    } else {
                        Audio282809.this.currentTimeView.setVisibility(4);
                    }
                    Audio282809.this.blinkVisible = !Audio282809.this.blinkVisible;
                }
            }
        });
        // Refreshes the seek bar and elapsed time from the service. A position of -1 means none is
        // known, so the label shows 0:00 and the bar receives -1, which a SeekBar clamps to its
        // minimum.
        this.progressRunnable = new Runnable() {
            @Override
            public final void run() {
                if (Audio282809.this.audioService != null && Audio282809.this.seekBar != null) {
                    final int position = Audio282809.this.audioService.getPosition();
                    if (position != -1) {
                        Audio282809.this.seekBar.setProgress(position);
                        Audio282809.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio282809.this.seekBar.setProgress(position);
                        Audio282809.this.setCurrentTimeText("0:00");
                    }
                    // The runnable reposts itself every 1000 ms only while the service reports
                    // playing, so the loop ends on pause or stop and updateSeekBar starts it
                    // again.
                    if (Audio282809.this.audioService.isPlaying()) {
                        Audio282809.this.seekBar.postDelayed(Audio282809.this.progressRunnable, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Builds the share text. Title "Song", album "Live", artist "Band" and no year give "Song
     * (Live, Band)". A stream adds a space and its url. Without a title the url alone is used, and
     * with neither the result is empty. Otherwise it is wrapped in the listening_to string.
     */
    private String formatNowPlaying(final AudioItem audioItem) {
        String content;
        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
            content = audioItem.title;
            final String album = audioItem.album;
            final String artist = audioItem.artist;
            final String year = audioItem.year;
            // A field counts only when non-null and non-empty, so an empty album string is skipped
            // exactly like a missing one.
            final boolean hasAlbum = album != null && album.length() > 0;
            final boolean hasArtist = artist != null && artist.length() > 0;
            final boolean hasYear = year != null && year.length() > 0;
            // Album, artist and year are joined with ", " in that fixed order and any subset
            // works; artist "Band" and year "1999" alone give "Song (Band, 1999)".
            if (hasAlbum || hasArtist || hasYear) {
                content += " (";
                if (hasAlbum) {
                    content += album;
                    if (hasArtist) {
                        content = content + ", " + artist;
                    }
                    if (hasYear) {
                        content = content + ", " + year;
                    }
                }
                else if (hasArtist) {
                    content += artist;
                    if (hasYear) {
                        content = content + ", " + year;
                    }
                }
                else if (hasYear) {
                    content += year;
                }
                content += ")";
            }
            // Only a stream item has its url appended; for a file the share text carries just the
            // metadata.
            if (audioItem.isStream()) {
                if (content.length() > 0) {
                    content += " ";
                }
                content += audioItem.url;
            }
        }
        else if (audioItem != null && audioItem.url != null && audioItem.url.length() > 0) {
            content = audioItem.url;
        }
        else {
            content = "";
        }
        // The listening_to string takes the built text as its single format argument.
        return content.length() > 0 ? this.getString(R.string.listening_to, new Object[] { content }) : "";
    }

    /**
     * Records the request, then takes one of three paths. Without WRITE_EXTERNAL_STORAGE and with
     * a rationale due, it asks through showPermissionDialog; without it and no rationale, it asks
     * the system with the request code itself, answered in onRequestPermissionsResult; with it
     * granted, it sets the sound at once.
     */
    private void handleStoragePermission(final int pendingRequestCode, final int pendingRingtoneType) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingRingtoneType = pendingRingtoneType;
        // checkSelfPermission returns 0 (PERMISSION_GRANTED) when the permission is held.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // One listener serves both buttons: -2 is the negative (Cancel) button and
                        // clears the request, -1 is the positive (OK) button and asks the system.
                        switch (which) {
                            case -2: {
                                Audio282809.this.pendingRequestCode = -1;
                                Audio282809.this.pendingRingtoneType = -1;
                                break;
                            }
                            case -1:
                                // The request code read here is the field recorded above, which
                                // onRequestPermissionsResult maps back to a sound type.
                                ActivityCompat.requestPermissions(Audio282809.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio282809.this.pendingRequestCode);
                                break;
                            default: {
                                Audio282809.this.pendingRequestCode = -1;
                                Audio282809.this.pendingRingtoneType = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio282809.this.pendingRequestCode = -1;
                        Audio282809.this.pendingRingtoneType = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
            }
        }
        else {
            // Request codes map to sound types 1 to 1, 2 to 2 and 3 to 4, the values
            // getSoundTypeName accepts for ringtone, notification and alarm.
            switch (pendingRequestCode) {
                case 1:
                    this.setAsSound(pendingRingtoneType, 1);
                    break;
                case 2:
                    this.setAsSound(pendingRingtoneType, 2);
                    break;
                case 3:
                    this.setAsSound(pendingRingtoneType, 4);
                    break;
                default:
                    break;
            }
            // Clearing both fields stops a later onActivityResult from repeating the request.
            this.pendingRequestCode = -1;
            this.pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON list, passing maxAge in
     * milliseconds. PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED
     * broadcasts it listens for.
     */
    private void requestPlaylistLoad(final long maxAge) {
        final Intent intent = new Intent("com.weltavik.sdfasfawetqads.Audio282809.PlaylistManager.action.LOAD", null, this, Audio282809_PlaylistManager.class);
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", "Audio282809_playlist.json");
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Fills the dialog strings for an item, which must be non-null. Info that is neither null nor
     * the TrackInfo2.empty() instance adds the description under the title, separated by a blank
     * line, and builds the listener block: online status, then current and unique listeners, peak,
     * maximum and bitrate, one per line. Any other info leaves the title bare and the listener
     * block empty.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        // The empty() check compares references, so it matches only that exact instance.
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            final String separator = System.getProperty("line.separator");
            if (trackInfo.getDescription().length() > 0) {
                this.trackInfoTitle = audioItem.title + separator + separator + trackInfo.getDescription();
            }
            else {
                this.trackInfoTitle = audioItem.title;
            }
            String status;
            if (trackInfo.online != 0) {
                status = this.getString(R.string.metadata_status_online);
            }
            else {
                status = this.getString(R.string.metadata_status_offline);
            }
            this.trackInfoShoutcast = status + separator + this.getString(R.string.metadata_current_listeners, new Object[] { trackInfo.currentListeners, trackInfo.uniqueListeners }) + separator + this.getString(R.string.metadata_peak_listeners, new Object[] { trackInfo.peakListeners }) + separator + this.getString(R.string.metadata_max_listeners, new Object[] { trackInfo.maxListeners }) + separator + this.getString(R.string.metadata_bitrate, new Object[] { trackInfo.bitrate });
        }
        else {
            this.trackInfoTitle = audioItem.title;
            this.trackInfoShoutcast = "";
        }
        // Artist, album and year are always blanked here, so their sections are hidden in dialog
        // 2; the description comes from the item itself.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Clears the task and pending item at once, then swaps the progress dialog 3 for the details
     * dialog 2 on the main thread through mainHandler, so it can be called from any thread.
     */
    void presentTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio282809.this.removeDialog(3);
                    Audio282809.this.showTrackInfo(audioItem, trackInfo);
                    Audio282809.this.trackInfoScrollY = 0;
                    // showingTrackInfo must be true before showDialog, because onPrepareDialog
                    // fills the view only while it is set.
                    Audio282809.this.showingTrackInfo = true;
                    Audio282809.this.showDialog(2);
                    Audio282809.this.isNewStatusHtml(audioItem.url);
                }
            });
        }
    }

    /**
     * SHUFFLE tints the button with the active colour; any other mode resets the shuffle drawable
     * and uses the inactive tint.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to both the activity's list and the service's list, then persists it.
     * message is an optional toast message; null or empty shows nothing.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            // Choosing SHUFFLE calls shuffle on the activity's list; choosing SEQUENTIAL only
            // changes the mode field.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled separately unless isSameInstance reports it is the
            // activity's own list, which the branch above has already shuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.isSameInstance(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIcon(shuffleMode);
        // The mode is stored by name under PLAYLIST_MODE in the shared AudioActivity preferences,
        // where getShuffleMode reads it back; commit writes synchronously.
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.weltavik.sdfasfawetqads.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both in the active tint.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and to the activity's list, updates the icon and stores the
     * mode by name under REPEAT_MODE. The options menu passes a null message, so no toast appears
     * there.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.weltavik.sdfasfawetqads.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * The same click listener serves OK and Cancel, told apart by the button id; back-pressing or
     * tapping outside reaches the cancel listener.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * The pause button shows only when playing is true and the service holds this list; otherwise
     * play shows. With another screen's list playing, this screen still shows play. Visibility 8
     * is GONE and 0 is VISIBLE.
     */
    private void updatePlayPauseVisibility(final boolean playing) {
        final boolean showPause = playing && this.isServicePlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(8);
            }
            else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(0);
            }
            else {
                this.pauseButton.setVisibility(8);
            }
        }
    }

    /**
     * True only when the cache service is bound, the url is non-empty and a file exists at the
     * path the service gives for that url.
     */
    private boolean isCachedFile(final String url) {
        return this.audioCacheService != null && url != null && url.length() > 0 && new File(this.audioCacheService.getCachedFilePath(url)).exists();
    }

    /**
     * True for a non-null url that differs from lastStatusHtml; a null url gives false.
     */
    private boolean isNewStatusHtml(final String url) {
        return url != null && !url.equals(this.lastStatusHtml);
    }

    /**
     * Records the request and asks the user to allow writing system settings. OK opens the system
     * screen for this package with request code 50, whose result onActivityResult checks before
     * going on to the storage step; Cancel or dismissing clears the request.
     */
    private void handleWriteSettingsPermission(final int pendingRequestCode, final int pendingRingtoneType) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingRingtoneType = pendingRingtoneType;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case -2: {
                        Audio282809.this.pendingRequestCode = -1;
                        Audio282809.this.pendingRingtoneType = -1;
                        break;
                    }
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.weltavik.sdfasfawetqads"));
                        Audio282809.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Audio282809.this.pendingRequestCode = -1;
                        Audio282809.this.pendingRingtoneType = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio282809.this.pendingRequestCode = -1;
                Audio282809.this.pendingRingtoneType = -1;
            }
        });
    }

    // Hands the loaded playlist to the service, keeping the service's current track when it plays an equivalent list.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // When the service's list matches the activity's current list, no index is copied
                // and only the playback state is carried over.
                if (!servicePlaylist.matches((Object) this.playlist)) {
                    if (!servicePlaylist.sameAs(newPlaylist)) {
                        // The service is playing an unrelated list, so nothing is handed over and
                        // it keeps that list.
                        return;
                    }
                    // The service's index is kept when its item there is the track the service is
                    // playing; otherwise the playing item is looked up in the new list, first by
                    // item and then by url. With index -1 and the playing track at position 5 of
                    // the new list, position 5 becomes current.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1, or one out of range, leaves the new list's own index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copying the state lets the new list's rows show whether the service is playing
                // or paused.
                newPlaylist.playerState = this.audioService.getPlaybackState();
            }
            // Also reached when the service has no list at all, so the new list is handed over in
            // that case too.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * An argument of -1 takes the active colour from the toolbar theme's foreground; any other
     * value is used as given. The inactive colour starts equal to the active one and is blended
     * from the toolbar theme when that theme resolves to a non-zero resource. Each control found
     * is then tinted, the shuffle and repeat indicators with the inactive colour.
     */
    private void applyColorTheme(final int activeColor) {
        if (activeColor == -1) {
            final int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeContext(this, toolbarTheme));
            }
        }
        else {
            this.activeColor = activeColor;
        }
        this.inactiveColor = this.activeColor;
        final int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveColor = ThemeUtils.blendColor(ThemeUtils.getThemeContext(this, toolbarTheme), this.activeColor);
        }
        final ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.activeColor);
        }
        final TextView timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(this.activeColor);
        }
        final ImageView prevView = (ImageView) this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = (ImageView) this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView timeTotalView = (TextView) this.findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(this.activeColor);
        }
    }

    /**
     * Needs external storage in the mounted state, a playlist and a valid index. Live items are
     * refused and a ringtone is refused on a device with no phone; otherwise SetRingtoneService
     * gets the item, the playlist folder and the type. Each refusal shows a long toast (duration
     * 1).
     */
    private void setAsSound(final int index, final int soundType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem current;
                if (this.playlist.isValidIndex(index)) {
                    current = this.playlist.getItem(index);
                }
                else {
                    current = null;
                }
                if (current != null) {
                    if (current.type.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.getSoundTypeName(soundType) }), 1).show();
                    }
                    else if (!this.isPhoneAvailable() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                    }
                    else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.weltavik.sdfasfawetqads.SetRingtoneService.AUDIO_ITEM", current);
                        intent.putExtra("com.weltavik.sdfasfawetqads.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.weltavik.sdfasfawetqads.SetRingtoneService.RINGTONE_TYPE", soundType);
                        this.startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.getSoundTypeName(soundType) }), 1).show();
        }
    }

    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Moves the list's cursor, then takes the item from the adapter; with no adapter, or no bound
     * service, nothing plays. Otherwise the list goes to the service and a play intent carries the
     * index as TRACK_INDEX.
     */
    private void playTrackAt(final int currentIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(currentIndex);
        }
        AudioItem audioItem = null;
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.trackList.getAdapter();
        if (playlistAdapter != null) {
            audioItem = (AudioItem) playlistAdapter.getItem(currentIndex);
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoStart(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.weltavik.sdfasfawetqads.extra.TRACK_INDEX", currentIndex);
            this.startService(intent);
            // Dropping the cached view makes updateSeekBar's null check pass, so the title is
            // reloaded from the service's now-playing text.
            this.trackTitleView = null;
            // serviceBindRequested stops onStart from binding a second time.
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                // The play intent doubles as the bind intent, and onServiceConnected then
                // refreshes the seek bar.
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three sound types used by this screen to their display strings; any other value
     * throws IllegalArgumentException, and setAsSound only passes 1, 2 or 4.
     */
    private String getSoundTypeName(final int type) {
        String string;
        switch (type) {
            case 1:
                string = this.getString(R.string.ringtone);
                break;
            case 2:
                string = this.getString(R.string.notification_sound);
                break;
            case 4:
                string = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return string;
    }

    /**
     * Records the text in statusText before touching the view, so it is saved for recreation even
     * when the view is absent.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * Builds a playlist descriptor with this list's id, the stored modes and this class name, and
     * publishes it through setCurrentPlaylist before starting the EXPAND action. The intent
     * carries the four resource array ids and the JSON file name, and asks for a save afterwards.
     * The refresh progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.weltavik.sdfasfawetqads.Audio282809.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio282809_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio282809/playlist_768761_703316_282809";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.activityClass = this.getClass().getName();
        Audio282809_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILES_RES_ID", R.array.Audio282809_track_files);
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio282809_track_titles);
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio282809_track_descriptions);
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio282809_track_types);
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", "Audio282809_playlist.json");
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    /**
     * Creates the adapter on first use, with this activity as click and context-menu listener, and
     * otherwise points the existing adapter at the current list. The scroll position saved as
     * listIndex by savePlaybackState is then restored.
     */
    private void refreshTrackList() {
        if (this.trackList != null) {
            if (this.trackList.getAdapter() == null) {
                this.trackList.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio282809));
            }
            else {
                final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.trackList.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            // A pending start plays track 0 when the service is stopped, or when it is paused on a
            // different list; a service paused on this list keeps its place.
            if (this.pendingRefresh && this.playlist != null && this.audioService != null) {
                final boolean sameAs = this.playlist.sameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAs)) {
                    this.playTrackAt(0);
                }
                this.pendingRefresh = false;
            }
        }
    }

    /**
     * The stored name is read first with OFF as the default. valueOf throws
     * IllegalArgumentException on an unknown name and never returns null, so the fallbacks below
     * run only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.weltavik.sdfasfawetqads.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Works like getRepeatMode, with PLAYLIST_MODE as the key and SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.weltavik.sdfasfawetqads.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row as listIndex, using 0 when no row is fully visible (-1),
     * plus the list's player state and current index. Nothing is saved before onCreate has set the
     * layout manager.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a list sameAs this activity's, whether it is playing, paused
     * or stopped.
     */
    private boolean isServicePlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.sameAs(this.audioService.getPlaylist());
    }

    /**
     * Below API 23 no runtime write-settings grant exists, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * Stopping leaves the label visible, whatever phase the blink was in.
     */
    private void stopBlinking() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(0);
        }
    }

    /**
     * A missing TelephonyManager counts as available; otherwise the phone type must not be 0
     * (PHONE_TYPE_NONE).
     */
    private boolean isPhoneAvailable() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Before the menu exists the request is only remembered, and onCreateOptionsMenu replays it.
     */
    private void showRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        }
        else {
            this.startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * Always looks up the seek bar again. It is enabled only while the service holds this list:
     * the maximum becomes the track duration, progress and both time labels follow the service,
     * the progress loop starts when playing, and user drags seek. A service on another list leaves
     * the bar disabled.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isServicePlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    final int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        this.setTotalTimeText("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // Only user drags act; the setProgress calls from the progress loop arrive
                        // with fromUser false, so they never feed back into seekTo.
                        if (fromUser && Audio282809.this.audioService != null) {
                            // If the service moved to another list meanwhile, a drag changes only
                            // the label.
                            if (Audio282809.this.isServicePlayingPlaylist()) {
                                Audio282809.this.audioService.seekTo(progress);
                            }
                            Audio282809.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseVisibility(this.audioService.isPlaying());
            }
            else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The list is published through the static setCurrentPlaylist before the SAVE intent starts,
     * because the intent carries only the file name.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.weltavik.sdfasfawetqads.Audio282809.PlaylistManager.action.SAVE", null, this, Audio282809_PlaylistManager.class);
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", "Audio282809_playlist.json");
        Audio282809_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    private void updateModeIcons() {
        this.updateShuffleIcon(this.getShuffleMode());
        this.updateRepeatIcon(this.getRepeatMode());
    }

    /**
     * Negative positions, such as a RecyclerView's -1 for no position, are ignored.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position >= 0) {
            this.playTrackAt(position);
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * The group id names the action and the item id carries the track position, which
     * onContextItemSelected uses as its index. Groups are 6 for info, 1 for ringtone (only with a
     * phone), 2 for notification, 3 for alarm and 4 for share.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && this.isPhoneAvailable()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio282809_activity_title);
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
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Audio282809.navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by handleWriteSettingsPermission. If
     * writing is now allowed and a request is pending, it continues to the storage step; otherwise
     * the request is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingRingtoneType != -1) {
                    this.handleStoragePermission(this.pendingRequestCode, this.pendingRingtoneType);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the list to the service and starts it at the list's current index, or 0 with no
     * list. Previous and next go through the service when it holds this list, and otherwise only
     * move the list's cursor and redraw the rows. Shuffle toggles, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS, OFF, each with a toast.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // An index of -1, when the list has no current track, is passed through
                    // unchanged.
                    intent.putExtra("com.weltavik.sdfasfawetqads.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.weltavik.sdfasfawetqads.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                if (this.isServicePlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isServicePlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                switch (this.getRepeatMode()) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * A menu item id of -1 goes straight to super. Groups 1 to 3 need write-settings access first
     * on API 23 and above, then go through the storage step. Groups 11 to 19 act on the item at
     * the given position: download with or without autoplay, cancel, play, pause, stop, rewind or
     * delete the cached file. Any matched group returns true even when nothing was done, and
     * unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                case 1:
                    if (this.ringtoneMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.handleStoragePermission(1, itemId);
                            break;
                        }
                        this.handleWriteSettingsPermission(1, itemId);
                    }
                    break;
                case 2:
                    if (this.notificationMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.handleStoragePermission(2, itemId);
                            break;
                        }
                        this.handleWriteSettingsPermission(2, itemId);
                    }
                    break;
                case 3:
                    if (this.alarmMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.handleStoragePermission(3, itemId);
                            break;
                        }
                        this.handleWriteSettingsPermission(3, itemId);
                    }
                    break;
                case 4:
                    if (this.shareMenuEnabled) {
                        Intent intent;
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                final String content = this.formatNowPlaying(item);
                                final String text = content.length() == 0
                                        ? this.getString(R.string.listening_to, AppUtils.getAppName(this, this.themeColor)) : content;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                                intent = null;
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, 1).show();
                            intent = null;
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            item.type.isLive();
                            this.pendingTrackInfoItem = item;
                            // showDialog(3) shows the progress dialog and calls onPrepareDialog,
                            // which starts the fetch for pendingTrackInfoItem, so that field must
                            // be set first.
                            this.showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        // Only remote, non-live items can be downloaded; the bound service is used
                        // when available, otherwise the DOWNLOAD intent starts it with AUTOPLAY
                        // true.
                        if (item != null && item.isRemote() && !item.type.isLive()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(item.url, false, true);
                            }
                            else {
                                final Intent intent = new Intent("com.weltavik.sdfasfawetqads.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.weltavik.sdfasfawetqads.extra.FROM_URI", item.url);
                                intent.putExtra("com.weltavik.sdfasfawetqads.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }
                            getAnalyticsEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null && item.isRemote() && !item.type.isLive()) {
                            // Same as group 11 but with autoplay false.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(item.url, false, false);
                                break;
                            }
                            final Intent intent = new Intent("com.weltavik.sdfasfawetqads.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.weltavik.sdfasfawetqads.extra.FROM_URI", item.url);
                            intent.putExtra("com.weltavik.sdfasfawetqads.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                    break;
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            this.audioCacheService.cancelDownload(item.url);
                        }
                    }
                    break;
                case 14: {
                    this.playTrackAt(itemId);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    this.playTrackAt(itemId);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                case 16:
                    // Pause and stop act only when the service holds this list and the list is at
                    // that position, so other rows' items leave playback alone.
                    if (this.audioService != null && this.playlist != null && this.playlist.sameAs(this.audioService.getPlaylist()) && this.playlist.isAt(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null && this.playlist.sameAs(this.audioService.getPlaylist()) && this.playlist.isAt(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed;
                        // Rewinding the current item seeks to 0 and resets its stored cache
                        // progress; for any other item only the stored progress is reset, which
                        // needs the cache service. The rows are redrawn only when something
                        // changed.
                        if (this.playlist.sameAs(this.audioService.getPlaylist()) && this.playlist.isAt(itemId)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoStart(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUrl(itemId), 0);
                            }
                            changed = true;
                        }
                        else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUrl(itemId), 0);
                            changed = true;
                        }
                        else {
                            changed = false;
                        }
                        if (changed) {
                            final RecyclerView.Adapter adapter = this.trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            // The bound service deletes directly; otherwise the DELETE intent
                            // starts the service with the item's url.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(item.url);
                                break;
                            }
                            final Intent intent = new Intent("com.weltavik.sdfasfawetqads.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.weltavik.sdfasfawetqads.extra.FROM_URI", item.url);
                            this.startService(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            handled = true;
        }
        else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Inflates the controls, wires the buttons to onClick and sets up the list, then restores the
     * saved state and obtains the playlist. If the manager is not expanding, an expandable list is
     * loaded from the manager and any other list is built at once from the four resource arrays.
     * If it is expanding, the flags are recomputed on a fresh start and the refresh progress is
     * shown while a load runs.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Audio282809_activity_title);
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // An inflated id of -1 (View.NO_ID) leaves the inflated layout's own id unchanged.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(8);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.trackList = (RecyclerView) this.findViewById(R.id.recycler);
        this.trackList.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.trackList.setLayoutManager(this.layoutManager);
        if (this.themeColor == -1) {
            this.themeColor = AppUtils.getThemeColor(this);
        }
        boolean showingTrackInfo;
        if (bundle != null) {
            // The local flag also becomes true while a fetch is pending, so a recreation during a
            // track-info fetch counts as showing info.
            showingTrackInfo = (this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo"));
            this.lastStatusHtml = bundle.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                showingTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            showingTrackInfo = false;
        }
        this.pendingRefresh = false;
        if (!Audio282809_PlaylistManager.isExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio282809_track_types, R.array.Audio282809_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge;
                // A normal start asks for a list at most 86400000 milliseconds (24 hours) old;
                // with track info showing or pending, maxAge is 0.
                if (!this.showingTrackInfo && !showingTrackInfo) {
                    maxAge = 86400000L;
                }
                else {
                    maxAge = 0L;
                }
                this.requestPlaylistLoad(maxAge);
            }
            else {
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio282809/playlist_768761_703316_282809";
                final Playlist.PlaylistExpander withResources = expander.withResources(this, R.array.Audio282809_track_files, R.array.Audio282809_track_titles, R.array.Audio282809_track_descriptions, R.array.Audio282809_track_types);
                withResources.source = Playlist.PlaylistSource.AUTOMATIC;
                withResources.shuffleMode = this.getShuffleMode();
                withResources.repeatMode = this.getRepeatMode();
                withResources.activityClass = this.getClass().getName();
                this.playlist = withResources.build();
                this.refreshTrackList();
            }
        }
        else {
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio282809_track_types, R.array.Audio282809_track_files);
            }
            if (Audio282809_PlaylistManager.isLoading(this)) {
                this.showRefreshAction();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this
        // screen.
        this.setVolumeControlStream(3);
        AdManager.loadInto(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyColorTheme take its colour from the toolbar theme.
        this.applyColorTheme(-1);
    }

    /**
     * Creates the two managed dialogs: 2 shows the details view and clears showingTrackInfo when
     * closed; 3 is an indeterminate progress dialog whose cancel also cancels the fetch and
     * removes the dialog so a fresh one is created next time.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio282809.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio282809.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio282809.this.trackInfoTask != null) {
                            Audio282809.this.trackInfoTask.cancel(true);
                            Audio282809.this.trackInfoTask = null;
                            Audio282809.this.pendingTrackInfoItem = null;
                            Audio282809.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Share is pinned to the action bar (2 is SHOW_AS_ACTION_ALWAYS) or removed. The refresh item
     * is kept only when needRefreshAction is set, and a remembered progress request is replayed
     * once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshAction();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancels any fetch so its result never reaches this activity, and drops the service
     * reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // This item always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, 1).show();
                handled = true;
                break;
            case R.id.refresh: {
                // The scroll position is saved before expanding, so refreshTrackList can restore
                // it when the new list arrives.
                this.savePlaybackState();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // The repeat items count as handled only when a list exists.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // With a track in the service, the text comes from its now-playing text, skipping the
            // no_track placeholder, plus the url for a stream. Without one, the list's current
            // item goes through formatNowPlaying. If both are empty, the app name is used.
            case R.id.share: {
                String content = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String nowPlayingText = this.audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(this.getString(R.string.no_track))) {
                        content = this.getString(R.string.listening_to, new Object[] { nowPlayingText });
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isStream()) {
                        if (content.length() > 0) {
                            content += " ";
                        }
                        content += currentItem.url;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    content = this.formatNowPlaying(this.playlist.getCurrent());
                }
                final String text = content.length() == 0
                        ? this.getString(R.string.listening_to, new Object[] { AppUtils.getAppName(this, this.themeColor) }) : content;
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // The shuffle items return false, so super.onOptionsItemSelected also sees them.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves scroll position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * For dialog 2 each section is filled and shown, or hidden when its text is empty; a missing
     * title shows track_has_no_title. For dialog 3 a fetch starts by item type: a live stream uses
     * MetadataTask, an asset uses AssetInfoTask and anything else RemoteInfoTask. With no pending
     * item, as after the fetch has ended, the progress dialog is removed in a posted runnable.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    }
                    else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll is applied in a posted runnable so it runs after the
                        // new text has been laid out.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio282809.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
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
        else if (id == 3) {
            final AudioItem pendingTrackInfoItem = this.pendingTrackInfoItem;
            if (pendingTrackInfoItem != null) {
                if (pendingTrackInfoItem.type.isLive()) {
                    // A stream url equal to lastStatusHtml skips the fetch and shows empty info at
                    // once.
                    if (this.isNewStatusHtml(pendingTrackInfoItem.url)) {
                        this.pendingTrackInfoItem = pendingTrackInfoItem;
                        final Fetcher.FetchListener streamCallbacks = new Audio282809FetchListener(this, pendingTrackInfoItem);
                        final MetadataTask streamInfoTask = new MetadataTask(streamCallbacks);
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { pendingTrackInfoItem.url });
                    }
                    else {
                        this.presentTrackInfo(pendingTrackInfoItem, TrackInfo2.empty());
                    }
                }
                else {
                    this.pendingTrackInfoItem = pendingTrackInfoItem;
                    final TrackInfoListener fileCallbacks = new Audio282809TrackInfoListener(this, pendingTrackInfoItem);
                    if (pendingTrackInfoItem.isAsset()) {
                        final AssetInfoTask assetInfoTask = new AssetInfoTask(fileCallbacks);
                        this.trackInfoTask = assetInfoTask;
                        try {
                            final String url = pendingTrackInfoItem.url;
                            final String folder = this.playlist != null ? this.playlist.folder : null;
                            // Asset paths are joined onto the playlist folder: folder "music" and
                            // url "a.mp3" give "music/a.mp3"; a null or empty folder uses the url
                            // alone.
                            final String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        }
                        catch (IOException ex) {
                            // A missing asset ends the fetch with an error toast and no info
                            // dialog. Removal is posted so it runs after showDialog has returned.
                            ex.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (this.mainHandler != null) {
                                this.mainHandler.post(new Audio282809TrackInfoErrorRunnable(this));
                            }
                        }
                    }
                    else {
                        final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(fileCallbacks);
                        this.trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[] { pendingTrackInfoItem.url });
                    }
                }
            }
            else if (this.mainHandler != null) {
                this.mainHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio282809.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes, with OFF for any
     * unmatched repeat mode.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                final MenuItem shuffleChoice = shuffleSubMenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleChoice != null) {
                    shuffleChoice.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                int repeatChoiceId;
                switch (this.getRepeatMode()) {
                    case OFF:
                        repeatChoiceId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatChoiceId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatChoiceId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatChoiceId = R.id.repeat_mode_off;
                        break;
                }
                final MenuItem repeatChoice = repeatSubMenu.findItem(repeatChoiceId);
                if (repeatChoice != null) {
                    repeatChoice.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from handleStoragePermission and map to sound types 1, 2 and 4. A result
     * of 0 is PERMISSION_GRANTED, and an empty result array does nothing. The pending fields are
     * cleared for every code, including those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingRingtoneType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingRingtoneType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingRingtoneType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable list reloads here: an EXPANDED status expands again and a SAVED
        // status reloads with the 86400000 ms maximum age.
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio282809_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves every value onCreate reads back, under the same keys; the info dialog's scroll is
     * captured only while it shows and its view exists.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastStatusHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio service with the START action unless bound or already requested, binds the
     * cache service, and registers the audio, ringtone and playlist receivers. Each receiver field
     * is checked for null, so a repeated onStart never registers twice. The seek bar is then
     * refreshed from whatever service is known.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            final Intent intent = new Intent("com.weltavik.sdfasfawetqads.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.weltavik.sdfasfawetqads.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound) {
            this.cacheServiceBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter audioServiceFilter = new IntentFilter("com.weltavik.sdfasfawetqads.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.weltavik.sdfasfawetqads.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.weltavik.sdfasfawetqads.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.weltavik.sdfasfawetqads.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.weltavik.sdfasfawetqads.broadcast.ERROR");
            audioServiceFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, audioServiceFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter setRingtoneFilter = new IntentFilter("com.weltavik.sdfasfawetqads.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.weltavik.sdfasfawetqads.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.registerReceiver(this.setRingtoneReceiver, setRingtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter playlistManagerFilter = new IntentFilter("com.weltavik.sdfasfawetqads.Audio282809.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.weltavik.sdfasfawetqads.Audio282809.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.weltavik.sdfasfawetqads.Audio282809.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.weltavik.sdfasfawetqads.Audio282809.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.weltavik.sdfasfawetqads.Audio282809.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, playlistManagerFilter);
            }
        }
        this.updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // isSaving prevents starting a second save while one is running.
        if (this.playlistExpandable && !Audio282809_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Everything bound or registered in onStart is released here, each guarded by its flag or
        // field so nothing is released twice.
        if (this.cacheServiceBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
        }
        if (this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Dropping these cached views makes the next onStart look them up again, and makes
        // updateSeekBar reload the title.
        this.trackTitleView = null;
        this.seekBar = null;
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
        this.hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int theme) {
        // -1 means no swatch colour. The tint is still reapplied with theme, where -1 falls back to
        // the toolbar theme.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyColorTheme(theme);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.weltavik.sdfasfawetqads.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.weltavik.sdfasfawetqads.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * LOADED and EXPANDED adopt the manager's current list, reapply the stored modes, reconcile
     * with the service and redraw; LOADED also saves the list, refreshes the seek bar and restarts
     * the blink for a paused service. NOT_LOADED falls back to expanding from resources, EXPANDED
     * hides the refresh progress, and an ERROR with status ERROR_EXPANDING hides it too.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.weltavik.sdfasfawetqads.Audio282809.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the list is replaced, because it compares against the previous
                // list: it is true when the service is bound and has no list or holds one sameAs
                // the old list.
                final boolean serviceFollows = !(Audio282809.this.audioService == null
                        || Audio282809.this.audioService.getPlaylist() != null && !Audio282809.this.audioService.getPlaylist().sameAs(Audio282809.this.playlist));
                final Playlist.RepeatMode repeatMode = Audio282809.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio282809.this.getShuffleMode();
                final Playlist currentPlaylist = Audio282809_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio282809.this.playlist = currentPlaylist;
                    Audio282809.this.playlist.repeatMode = repeatMode;
                    Audio282809.this.playlist.shuffleMode = shuffleMode;
                    Audio282809.this.syncServicePlaylist(Audio282809.this.playlist);
                    Audio282809.this.refreshTrackList();
                    Audio282809.this.updateModeIcons();
                    Audio282809.this.savePlaylist();
                    // A service that was following the old list is given the new one; this runs
                    // after syncServicePlaylist, which may have returned without handing it over.
                    if (serviceFollows) {
                        Audio282809.this.audioService.setPlaylist(Audio282809.this.playlist);
                        Audio282809.this.audioService.startIndex = 0;
                    }
                    Audio282809.this.updateSeekBar();
                    if (Audio282809.this.audioService != null && Audio282809.this.isServicePlayingPlaylist()
                            && Audio282809.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio282809.this.startBlinking();
                    }
                }
            }
            else if ("com.weltavik.sdfasfawetqads.Audio282809.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio282809.this.expandPlaylist();
            }
            else if ("com.weltavik.sdfasfawetqads.Audio282809.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean serviceFollows = !(Audio282809.this.audioService == null
                        || Audio282809.this.audioService.getPlaylist() != null && !Audio282809.this.audioService.getPlaylist().sameAs(Audio282809.this.playlist));
                final Playlist.RepeatMode repeatMode = Audio282809.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio282809.this.getShuffleMode();
                final Playlist currentPlaylist = Audio282809_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio282809.this.playlist = currentPlaylist;
                    Audio282809.this.playlist.repeatMode = repeatMode;
                    Audio282809.this.playlist.shuffleMode = shuffleMode;
                    Audio282809.this.syncServicePlaylist(Audio282809.this.playlist);
                    Audio282809.this.refreshTrackList();
                    Audio282809.this.updateModeIcons();
                    if (serviceFollows) {
                        Audio282809.this.audioService.setPlaylist(Audio282809.this.playlist);
                        Audio282809.this.audioService.startIndex = 0;
                    }
                }
                Audio282809.this.hideRefreshAction();
            }
            else if (!"com.weltavik.sdfasfawetqads.Audio282809.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.weltavik.sdfasfawetqads.Audio282809.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PlaylistStatus.valueOf throws IllegalArgumentException on an unknown status
                // name.
                final String stringExtra = intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_EXPANDING:
                            Audio282809.this.hideRefreshAction();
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
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Broadcasts are ignored unless the service holds this list. STATE_CHANGED updates the
     * buttons, blink and title for each state and redraws the rows; POSITION_CHANGED moves the
     * seek bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows the error message as the
     * title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (Audio282809.this.isServicePlayingPlaylist()) {
                if ("com.weltavik.sdfasfawetqads.broadcast.STATE_CHANGED".equals(action)) {
                    final String state = intent.getStringExtra("com.weltavik.sdfasfawetqads.extra.STATE");
                    intent.getIntExtra("com.weltavik.sdfasfawetqads.extra.PLAYER_TYPE", 0);
                    // Enum.valueOf throws when the STATE extra is missing or holds an unknown
                    // name.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing:
                            if (Audio282809.this.audioService != null) {
                                Audio282809.this.setTrackTitle(Audio282809.this.audioService.getNowPlayingText());
                            }
                            Audio282809.this.updatePlayPauseVisibility(true);
                            Audio282809.this.stopBlinking();
                            if (Audio282809.this.seekBar != null) {
                                Audio282809.this.seekBar.setProgress(0);
                            }
                            Audio282809.this.setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            Audio282809.this.resetProgress();
                            Audio282809.this.updatePlayPauseVisibility(false);
                            Audio282809.this.stopBlinking();
                            // The title is blanked on stop unless it already shows no_track.
                            if (Audio282809.this.statusText != null
                                    && !Audio282809.this.statusText.equals(Audio282809.this.getString(R.string.no_track))) {
                                Audio282809.this.setTrackTitle("");
                            }
                            break;
                        case Playing: {
                            // updateSeekBar restarts the once-a-second progress loop, which ends
                            // by itself whenever playback pauses.
                            Audio282809.this.updateSeekBar();
                            Audio282809.this.updatePlayPauseVisibility(true);
                            Audio282809.this.stopBlinking();
                            break;
                        }
                        case Paused:
                            Audio282809.this.updatePlayPauseVisibility(false);
                            Audio282809.this.startBlinking();
                            break;
                        default:
                            break;
                    }
                    final RecyclerView.Adapter adapter = Audio282809.this.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.weltavik.sdfasfawetqads.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio282809.this.seekBar != null) {
                        // A missing SEEK_POSITION extra counts as position 0.
                        final int position = intent.getIntExtra("com.weltavik.sdfasfawetqads.extra.SEEK_POSITION", 0);
                        Audio282809.this.seekBar.setProgress(position);
                        Audio282809.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.weltavik.sdfasfawetqads.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.weltavik.sdfasfawetqads.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. Non-empty text is blanked while the service is
                    // stopped and the title holds real text, so a stopped player with title "Song"
                    // ends with an empty title.
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (Audio282809.this.audioService != null && Audio282809.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && Audio282809.this.statusText != null
                                && !Audio282809.this.statusText.equals(Audio282809.this.getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    else {
                        nowPlayingText = Audio282809.this.getString(R.string.no_track);
                    }
                    Audio282809.this.setTrackTitle(nowPlayingText);
                }
                else if (!"com.weltavik.sdfasfawetqads.broadcast.TRACK_CHANGED".equals(action)
                        && "com.weltavik.sdfasfawetqads.broadcast.ERROR".equals(action)) {
                    final String errorMessage = intent.getStringExtra("com.weltavik.sdfasfawetqads.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio282809.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache records with the files on disk and with the service's state on a background
     * thread, returning whether any record changed; onPostExecute redraws the rows only then. It
     * reads the activity's fields directly, so it relies on onStop cancelling it before those
     * fields are released.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio282809 activity;

        @Override
        protected final Object doInBackground(final Object[] array) {
            boolean changed;
            final Playlist playlist = activity.playlist;
            final AudioService audioService = activity.audioService;
            if (playlist != null && activity.audioCacheService != null) {
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // With a bound service, each item's downloaded flag is cleared when caching is off
                // or its file is missing, queued remote non-live items start downloading when
                // auto-download is on, stale PLAYING or STREAMING records become STOPPED, and the
                // current item gets STREAMING, PLAYING or PAUSED.
                if (audioService != null) {
                    final boolean sameAs = playlist.sameAs(audioService.getPlaylist());
                    // When the service holds another list, current is AudioItem.empty() instead of
                    // the service's item.
                    final AudioItem current = sameAs ? audioService.getCurrentItem() : AudioItem.empty();
                    final int size = playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each item so onStop can end it early.
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String url = item.url;
                            final boolean isCurrent = item.isSameAs(current);
                            if (activity.audioCacheService.hasItem(url)) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded && (!cacheEnabled || !activity.isCachedFile(url))) {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLive()) {
                                        activity.audioCacheService.startDownload(item.url, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameAs || !isCurrent)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // This status update runs even for items with no cache record.
                            if (sameAs && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service, only the downloaded flags are checked against the cache
                    // setting and the files on disk.
                    final int size = playlist.size();
                    changed = false;
                    for (int j = 0; j < size && !this.isCancelled(); ++j) {
                        final AudioItem item = playlist.getItem(j);
                        if (item != null) {
                            final String url = item.url;
                            if (activity.audioCacheService.hasItem(url) && activity.audioCacheService.getCacheItem(url).downloaded
                                    && (!cacheEnabled || !activity.isCachedFile(url))) {
                                activity.audioCacheService.setDownloaded(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                if (playlist != null) {
                    final AudioCacheService audioCacheService = activity.audioCacheService;
                }
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean result = (Boolean) o;
            // A cancelled task, a false result or a missing list view leaves the rows as they are.
            if (!this.isCancelled() && result && activity.trackList != null) {
                final RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
