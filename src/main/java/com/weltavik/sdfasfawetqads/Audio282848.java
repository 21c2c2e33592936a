/*
 * Drives a playlist screen: it builds or loads a list of tracks, shows it in a RecyclerView, and
 * sends play, pause, seek, next and previous requests to a bound AudioService. onStart binds the
 * playback and cache services and registers three broadcast receivers; onStop undoes this, and the
 * receivers feed state back into the seek bar, title and rows. Shuffle and repeat modes are kept
 * in shared preferences and copied onto both the activity's playlist and the service's playlist.
 * Context menu groups route per-track actions; track details flow through a progress dialog, a
 * background task and a listener into fields that onPrepareDialog renders.
 */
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
 * The three interfaces make this activity the click listener for its own control buttons, wired in
 * onCreate, and the item-click and context-menu callback for the PlaylistAdapter that setupList
 * creates. State is split between the activity's own Playlist and the one held by the bound
 * AudioService, and most methods first call isCurrentPlaylistPlaying to decide whether to act
 * through the service or only on the local list.
 */
public class Audio282848
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Passed as the FILENAME extra by savePlaylist, loadPlaylist and expandPlaylist, so the list
     * written on save is the one found on the next load; changing the name in only one place would
     * make loads miss earlier saves.
     */
    private static final String PLAYLIST_FILE = "Audio282848_playlist.json";

    private static boolean defaultEnabled = true;
    /**
     * Static, so every instance shares one checker; isParentReachable is its only caller here.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * MusicController
     */
    private boolean serviceBound = false;
    /**
     * True from a bindService call for the playback service until onStop unbinds. onStart checks
     * it together with serviceBound so a second bind is not issued while the first connection is
     * still pending, and onStop unbinds when either flag is set, even if onServiceConnected has
     * not run yet.
     */
    private boolean serviceBinding = false;
    /**
     * Filled from the binder in onServiceConnected and set to null only in onDestroy, so after
     * onServiceDisconnected it still points at the old service while serviceBound is false. Most
     * control paths check it for null before sending play, pause or seek requests.
     */
    private AudioService playbackService;
    /**
     * These view fields are looked up lazily with findViewById and cached; onStop clears titleView
     * and seekBar so the next start looks them up again in the current layout.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private CacheSession pendingCache;
    /**
     * Holds the return value of bindService from onStart rather than a connected state, so it is
     * true from the moment binding is accepted; onStop relies on it to decide whether to unbind
     * the cache connection.
     */
    private boolean cacheBound;
    /**
     * Null until the cache connection completes. The download and delete actions in
     * onContextItemSelected send intents to AudioCacheService while it is null, whereas cancelling
     * a download and resetting progress do nothing without it.
     */
    private AudioCacheService cacheService;
    private TextView titleView;
    /**
     * Status bar colour from onToolbarSwatchReady, used as the background of the inflated music
     * controls.
     */
    private int toolbarColor;
    /**
     * Lifecycle Stuff
     */
    private AudioServiceReceiver playbackReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * One task is started per cache connection and cancelled in onStop.
     */
    private CacheStatusTask cacheStatusTask;
    /**
     * Inflated by onCreateDialog for the details dialog and kept so that onPrepareDialog can fill
     * its child views and onSaveInstanceState can read the offset of its scroll view.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields below hold the text of the details dialog. fillStreamTrackInfo,
     * TrackInfoLoadedListener or TrackInfoFallbackRunnable fills them, onPrepareDialog renders
     * them, and onSaveInstanceState and onCreate carry them over recreation so an open dialog can
     * be rebuilt.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched. Context group 6 sets it before showing the progress
     * dialog, and onPrepareDialog reads it to start the fetch. It is saved as a parcelable, so a
     * fetch pending at recreation is started again when the restored progress dialog is prepared.
     */
    AudioItem trackInfoItem;
    /**
     * The running details fetch; cancelled when the progress dialog is cancelled and in onDestroy,
     * and cleared by each result path.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live stream whose metadata fetch failed with a page or read error. isNewHtml
     * compares against it, so the next request for the same stream opens the dialog with empty
     * metadata instead of fetching again. Being volatile, a write is visible to every thread that
     * reads it afterwards; it is saved under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports that the track arrays need the playlist manager. It
     * chooses between loading a saved list and building one in place in onCreate, and gates the
     * save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first of setupList or onServiceConnected to see both a playlist and a service
     * starts track 0 and clears the flag; onCreate resets it to false.
     */
    private boolean pendingRefresh;
    private boolean retainingConfig;
    /**
     * Service Connections
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder returned by the service is cast to ServiceBinder and the service instance
            // read from its serviceRef. The flag is set before any UI update so the helpers called
            // next see a connected service.
            ServiceBinder binder = (ServiceBinder) service;
            playbackService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Runs before the playlist reconciliation below, so the seek bar, title and buttons
            // show the service's state as soon as it is reachable; the seek bar stays disabled
            // while the service holds another list.
            updateSeekBar();

            // The Paused broadcast handler is what normally starts the blinker. Connecting to a
            // service that is already paused on this list has to start it here.
            if (playbackService.playbackState() == AudioService.PlaybackState.Paused &&
                    isCurrentPlaylistPlaying()) {
                if (Audio282848.this.refreshBlinker != null) {
                    Audio282848.this.refreshBlinker.start();
                }
            }

            if (Audio282848.this.playlist != null &&
                    Audio282848.this.playbackService != null) {

                // Three outcomes: if the service has no tracks, our list is handed over without
                // autostart; if it already holds the same list, the service's instance is adopted
                // and pushed into the adapter; if it holds a different list, nothing changes and
                // that playback continues.
                Playlist playlist = Audio282848.this.playbackService.currentPlaylist();
                if (playlist == null ||
                        playlist.size() == 0) {
                    // the service has no tracks yet, so give it ours
                    Audio282848.this.playbackService.setPlaylist(Audio282848.this.playlist);
                    Audio282848.this.playbackService.startIndex = 0;
                    Audio282848.this.playbackService.setAutoStart(false);
                } else if (Audio282848.this.playlist.isSameAs(playlist)) {
                    // After this assignment the activity and the service refer to one Playlist
                    // object, so a change of current index or mode made through either reference
                    // is seen by the other.
                    Audio282848.this.playlist = playlist;
                    Audio282848.this.playbackService.startIndex = 0;
                    Audio282848.this.playbackService.setAutoStart(false);
                    // also replace our own
                    PlaylistAdapter adapter = (PlaylistAdapter) Audio282848.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
                // pendingRefresh is consumed here or in setupList, whichever first has both a
                // playlist and a bound service.
                if (Audio282848.this.pendingRefresh) {
                    playTrackAt(0);
                    Audio282848.this.pendingRefresh = false;
                }
            }
            // Indicators are redrawn once the service is known; getShuffleMode and getRepeatMode
            // read the stored preferences and fall back to the list or the service only when no
            // preferences object is returned.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; playbackService keeps its old reference until
            // onDestroy, and serviceBinding keeps its value.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // The cache file for this screen is selected before CacheStatusTask starts, because
            // the task queries entries through the same service. The task reads the activity's
            // playlist and playbackService fields from its worker thread, so what it reconciles
            // depends on whether those have arrived yet.
            cacheService.selectCache("Audio282848_cache.dat");
            pendingCache = cacheService;
            cacheStatusTask = new CacheStatusTask();
            cacheStatusTask.activity = Audio282848.this;
            cacheStatusTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // On disconnect cacheService itself keeps its reference, so handlers that test it for
            // null still see the old instance.
            cacheBound = false;
            pendingCache = null;
        }
    };
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Records that a refresh animation was requested before the refresh menu item existed;
     * onCreateOptionsMenu replays the request once the item is found. It is saved in the instance
     * state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it true for
     * expandable lists.
     */
    private boolean needRefresh;
    /**
     * True while the details dialog should be visible; the dialog's OK button and cancel clear it.
     * A saved true value makes onCreate treat the launch as a restore and load the list with a
     * zero age limit.
     */
    boolean showingTrackInfo;
    // blinks the current time while playback is paused
    private BlinkTimer refreshBlinker = new BlinkTimer(new Runnable() {
        // Each tick flips blinkOn and shows or hides the current-time label, so the label
        // alternates while paused. The paths that stop the blinker in onStop and the receiver also
        // set the label visible again, otherwise it could stay hidden.
        @Override
        public void run() {
            if (Audio282848.this.currentTimeView != null) {
                if (Audio282848.this.blinkOn) {
                    Audio282848.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio282848.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio282848.this.blinkOn = !Audio282848.this.blinkOn;
            }
        }
    });

    /**
     * The playlist object
     **/
    private Playlist playlist;
    /**
     * -1 means not resolved yet; onCreate fills it from AppUtils.getThemeColor, and it is passed
     * to AppUtils.getAppName when building share text.
     */
    int themeColor = -1;
    /**
     * pendingType and pendingIndex remember which sound action and which track wait for a
     * permission, across the system dialog or the settings screen. -1 means nothing pending; the
     * grant, denial and cancel paths all reset both to -1.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused so repeated mode changes replace the visible text rather than queue
     * several toasts.
     */
    private Toast toast = null;
    /**
     * Starting tint for controls; applyThemeColors replaces it in onCreate and again when the
     * toolbar swatch is ready.
     */
    private int accentColor = -536870913;
    private String statusText;
    /**
     * applyThemeColors first copies the accent here and then, when the toolbar theme resolves,
     * replaces it with a blend of the accent and that theme; it tints the shuffle and repeat
     * indicators when they are off.
     */
    private int inactiveColor = -536870913;
    /**
     * Constants
     */
    private final static String SHARED_PREFS = "com.weltavik.sdfasfawetqads.AudioActivity";
    /**
     * Preferences
     */
    private final static String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Keys in the SHARED_PREFS file. The stored values are enum names, so renaming a ShuffleMode
     * or RepeatMode constant makes valueOf throw for values saved before.
     */
    private final static String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * These request codes also serve as pendingType values: checkStoragePermissionAndApply and
     * onRequestPermissionsResult map 1, 2 and 3 to TYPE_RINGTONE, TYPE_NOTIFICATION and
     * TYPE_ALARM, so the three places must stay in step.
     */
    private final static int PERMISSIONS_REQUEST_SET_RINGTONE = 1;
    private final static int PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private final static int PERMISSIONS_REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * pending sound action.
     */
    private final static int PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Dialog IDs
     **/
    private final static int ID_DIALOG_TRACK_INFO = 2;
    /**
     * Used with showDialog, removeDialog, onCreateDialog and onPrepareDialog: 2 is the details
     * dialog and 3 the progress dialog shown while details are fetched.
     */
    private final static int ID_DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * These flags gate both the context menu entries added in onCreateItemContextMenu and the
     * handlers in onContextItemSelected; shareMenuEnabled separately controls the toolbar share
     * item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean blinkOn = false;
    /**
     * Created with the activity, so posted runnables run on the main thread where activities are
     * created; details results go through it before they touch dialogs.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * Lower-cases the fixed type name, giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its localized name for toasts; any other value throws
     * IllegalArgumentException, so callers pass only the three types that setAsSound receives.
     */
    private String getSoundTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * statusText is stored even when the view cannot be found, because onSaveInstanceState saves
     * it and the Stopped and now-playing handlers compare against it. The view is looked up once
     * and cached; onStop and playTrackAt clear the cache.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    /**
     * The pause button shows only when active is true and this screen's list is the one in the
     * service; while the service holds another list, active true still leaves the play button
     * visible. Each button is looked up lazily and skipped if the layout lacks it.
     */
    private void updatePlayPauseButtons(boolean active) {
        boolean showPause = active &&
                this.isCurrentPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Same lazy lookup and caching as setCurrentTime; nothing changes when the layout has no
     * total-time view.
     */
    private void setTotalTime(String duration) {
        if (Audio282848.this.totalTimeView == null) {
            Audio282848.this.totalTimeView = (TextView) Audio282848.this.findViewById(R.id.time_total);
        }
        if (Audio282848.this.totalTimeView != null) {
            Audio282848.this.totalTimeView.setText(duration);
        }
    }

    /**
     * The cached currentTimeView is also the label the blinker hides and shows, so it must be
     * found here before the blinker can act on it.
     */
    private void setCurrentTime(String duration) {
        if (Audio282848.this.currentTimeView == null) {
            Audio282848.this.currentTimeView = (TextView) Audio282848.this.findViewById(R.id.time_current);
        }
        if (Audio282848.this.currentTimeView != null) {
            Audio282848.this.currentTimeView.setText(duration);
        }
    }

    /**
     * Helpers
     */
    private boolean isCurrentPlaylistPlaying() {
        // True when a service is bound and its current playlist isSameAs ours, whatever the
        // playback state, so a paused or stopped service holding our list still counts. False when
        // either side is null.
        boolean same = this.playbackService != null &&
                this.playlist != null &&
                this.playlist.isSameAs(this.playbackService.currentPlaylist());
        return same;
    }

    /**
     * SEQUENTIAL and unknown modes reset the shuffle drawable and tint it with inactiveColor;
     * SHUFFLE only changes the tint to accentColor and keeps whatever drawable is set.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (mode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The stored preference wins: an absent key yields SEQUENTIAL, and valueOf throws if the
     * stored name matches no constant. The playlist and service fallbacks apply only when no
     * preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.playbackService != null) {
                mode = this.playbackService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same lookup order as getShuffleMode, defaulting to OFF when nothing is stored.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.playbackService != null) {
                mode = this.playbackService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Sets the mode on our list and reshuffles it for SHUFFLE, then on the service's list. When
     * isSameList reports the service list equals ours it is not shuffled again, so the list is
     * shuffled once. Then the indicator is redrawn, the mode is written with commit, which writes
     * synchronously, and a non-empty message is shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        // The service's list takes the new mode whether or not it is this screen's list.
        if (this.playbackService != null) {
            Playlist servicePlaylist = this.playbackService.currentPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = mode;
                if (mode == Playlist.ShuffleMode.SHUFFLE) {
                    if (this.playlist != null) {
                        if (!servicePlaylist.isSameList(this.playlist)) {
                            servicePlaylist.shuffle();
                        }
                    } else {
                        servicePlaylist.shuffle();
                    }
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null &&
                message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and unknown values use the plain repeat drawable tinted inactive; ALL_TRACKS keeps that
     * drawable tinted with the accent; ONE_TRACK switches to the single-track drawable.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode through its setter while our list gets the field directly; then
     * the indicator, the stored preference and the optional message follow, as in setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.playbackService != null) {
            this.playbackService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null &&
                message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Null or empty messages show nothing. The toast is created once with empty text and
     * afterwards only its text changes.
     */
    private void showToast(String message) {
        if (message != null &&
                message.length() > 0) {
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
     * Both buttons share one click listener, which tells them apart by its which argument;
     * dismissing with back or an outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pending type and index are stored before any branch so onRequestPermissionsResult can
     * finish the action after the system dialog. With the permission already granted, the sound is
     * applied at once and the pending values cleared; without it, a rationale dialog or a direct
     * request follows.
     */
    private void checkStoragePermissionAndApply(int type, int index) {
        this.pendingType = type;
        this.pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Audio282848.this.pendingType = -1;
                                        Audio282848.this.pendingIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is pendingType, so the result arrives
                                        // in onRequestPermissionsResult under the code the context
                                        // menu chose.
                                        ActivityCompat.requestPermissions(
                                                Audio282848.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                Audio282848.this.pendingType
                                        );
                                        break;
                                    default:
                                        Audio282848.this.pendingType = -1;
                                        Audio282848.this.pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio282848.this.pendingType = -1;
                                Audio282848.this.pendingIndex = -1;
                            }
                        }
                );
            } else {
                // The request code equals the type, e.g. 2 for a notification sound, which
                // onRequestPermissionsResult maps back to TYPE_NOTIFICATION and applies to
                // pendingIndex.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        type
                );
            }
        } else {
            // Type values other than 1 to 3 do nothing here, but the pending values are still
            // cleared below.
            switch (type) {
                case PERMISSIONS_REQUEST_SET_RINGTONE:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSIONS_REQUEST_SET_ALARM_SOUND:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.pendingType = -1;
            this.pendingIndex = -1;
        }
    }

    /**
     * Stores the pending action, then asks the user to open the system write-settings screen. The
     * answer returns through onActivityResult with code 50, which checks canWriteSettings again
     * and continues with checkStoragePermissionAndApply; declining or cancelling here clears the
     * pending values.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        this.pendingType = type;
        this.pendingIndex = index;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio282848.this.pendingType = -1;
                                Audio282848.this.pendingIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The data URI names this application's package so the settings
                                // screen opens on its entry.
                                intent.setData(Uri.parse("package:com.weltavik.sdfasfawetqads"));
                                Audio282848.this.startActivityForResult(intent, PERMISSIONS_REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                Audio282848.this.pendingType = -1;
                                Audio282848.this.pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio282848.this.pendingType = -1;
                        Audio282848.this.pendingIndex = -1;
                    }
                }
        );
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index, a non-live
     * track and, for ringtones, telephony. Each failure shows a long toast; only when all pass is
     * the item handed to SetRingtoneService together with the playlist folder and the
     * RingtoneManager type.
     */
    private void setAsSound(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {

            AudioItem item = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }
                if (item != null) {
                    // Live stream items are refused with a message that includes the localized
                    // name from getSoundTypeName.
                    if (item.type.isLive()) {
                        Toast.makeText(this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG
                        ).show();
                    } else if (!hasTelephony() &&
                            type == RingtoneManager.TYPE_RINGTONE
                            ) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                        ).show();
                    } else {
                        // the service copies the sound and sets it
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.weltavik.sdfasfawetqads.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.weltavik.sdfasfawetqads.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.weltavik.sdfasfawetqads.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                ).show();
            }
        } else {
            Toast.makeText(this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)
                    ),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Returns true when no TelephonyManager is returned, otherwise true unless the phone type is
     * PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Builds the share text. Example: title "Song", artist "A" and album "B" give "Song (A, B)",
     * and a remote URL is appended after a space. An empty title falls back to the bare URL
     * without these extras. An item with no title and no URL gives "".
     */
    private String describeTrack(AudioItem item) {
        String title = "";
        if (item != null) {
            title = item.title;
            // Without a title the URL alone is used, and artist, album, year and the remote-URL
            // suffix are not added.
            if (title == null ||
                    title.length() == 0) {
                String url = item.url;
                if (url != null &&
                        url.length() > 0) {
                    title = item.url;
                } else {
                    title = "";
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example with no artist: album "B" and year "2001" give "Song (B, 2001)"; with
                // only a year the result is "Song (2001)".
                if (hasArtist ||
                        hasAlbum ||
                        hasYear) {
                    StringBuilder sb = new StringBuilder(title)
                            .append(" (");
                    if (hasArtist) {
                        sb.append(artist);
                        if (hasAlbum) {
                            sb.append(", ").append(album);
                        }
                        if (hasYear) {
                            sb.append(", ").append(year);
                        }
                    } else if (hasAlbum) {
                        sb.append(album);
                        if (hasYear) {
                            sb.append(", ").append(year);
                        }
                    } else if (hasYear) {
                        sb.append(year);
                    }
                    sb.append(")");
                    title = sb.toString();
                }
                // Remote URLs are appended after a space; the title is non-empty at this point, so
                // the space is always added.
                if (item.hasRemoteUrl()) {
                    StringBuilder sb = new StringBuilder(title);
                    if (sb.length() > 0) {
                        sb.append(" ");
                    }
                    sb.append(item.url);
                    title = sb.toString();
                }
            }
        }
        // Non-empty text is wrapped in the listening_to format string; an empty result stays empty
        // so callers can substitute the app name.
        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    /**
     * Below API 23 (M) no runtime check exists for writing system settings, so true is returned;
     * from M onward Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Used for live streams. When info is present and is not the TrackInfo2.empty() object,
     * compared by reference, the title gets two line separators and the stream title, and a status
     * block lists online state, current and unique listeners, peak, maximum and bitrate, one per
     * line. Otherwise the item title is used and the status block is empty. Artist, album and year
     * are blanked on both paths.
     */
    private void fillStreamTrackInfo(AudioItem item, TrackInfo2 info) {
        if (info != null && info != TrackInfo2.empty()) {
            String separator = System.getProperty("line.separator");
            if (info.streamTitle().length() > 0) {
                this.trackInfoTitle = item.title + separator + separator + info.streamTitle();
            } else {
                this.trackInfoTitle = item.title;
            }
            this.trackInfoShoutcast = new StringBuilder()
                    .append(info.online != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Can be called from a fetch callback: it clears the task and item fields at once, then posts
     * the dialog work to the handler, so removing the progress dialog, filling fields and showing
     * the details run on the handler's thread in that order.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio282848.this.removeDialog(ID_DIALOG_GETTING_TRACK_INFO);
                    Audio282848.this.fillStreamTrackInfo(item, info);
                    Audio282848.this.trackInfoScrollY = 0;
                    Audio282848.this.showingTrackInfo = true;
                    // showDialog leads to onPrepareDialog, which reads the fields filled just
                    // above, so fillStreamTrackInfo has to run first.
                    Audio282848.this.showDialog(ID_DIALOG_TRACK_INFO);
                    Audio282848.this.isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Hands a freshly loaded or expanded list to the service while keeping the service's current
     * track. If the service holds a list that neither matches our previous list nor isSameAs the
     * new one, it returns without touching the service. Otherwise the new list takes the service's
     * current index and playback state before setPlaylist; with no list in the service the new
     * list is handed over directly.
     */
    private void syncServicePlaylist(Playlist list) {
        if (this.playbackService != null && list != null) {
            Playlist servicePlaylist = this.playbackService.currentPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(list)) {
                        return;
                    }
                    // The service list's index is kept only if its item is the track the service
                    // reports as current; otherwise the new list is searched, first by item, then
                    // by URL. Example: the service is on index 3 and that item is current, so the
                    // new list is set to 3 if 3 is valid there.
                    int index = servicePlaylist.currentIndex();
                    if (index == -1 ||
                            !AudioItem.isSameTrack(servicePlaylist.getItem(index), this.playbackService.currentItem())) {
                        AudioItem item = this.playbackService.currentItem();
                        if (item != null) {
                            index = list.indexOf(item);
                            if (index == -1) {
                                index = list.indexOfUrl(item.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (list.isValidIndex(index)) {
                        list.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service has a list, including when it
                // matches our previous list and the index search is skipped.
                list.playerState = this.playbackService.playbackState();
            }
            this.playbackService.setPlaylist(list);
            this.playbackService.startIndex = 0;
        }
    }

    /**
     * Starts a refresh through the playlist manager: a base list with id, source, current modes
     * and this activity's class is stored as the manager's current list, and an EXPAND request
     * carries the resource IDs of the four track arrays, the file name and a save-after flag. The
     * reply arrives as a PLAYLIST_EXPANDED or ERROR broadcast, where PlaylistManagerReceiver stops
     * the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.weltavik.sdfasfawetqads.Audio282848.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio282848_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio282848/playlist_768761_703316_282848";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClass = getClass().getName();

        Audio282848_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio282848_track_files);
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio282848_track_titles);
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio282848_track_descriptions);
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio282848_track_types);
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILE);
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Moves our list to index, then plays the adapter's item at that index through the service.
     * Nothing is sent when the adapter or service is absent or the adapter has no item there,
     * though the local index still changes. The service receives our list first so the TRACK_INDEX
     * extra refers to that list.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null) {
            if (this.playbackService != null) {
                // always set playlist so service is in sync
                this.playbackService.setPlaylist(this.playlist);
                this.playbackService.startIndex = 0;
                this.playbackService.setAutoStart(false);

                Intent playIntent = new Intent(
                        this.playbackService.playAction(),
                        null,
                        this,
                        this.playbackService.getClass()
                );
                playIntent.putExtra("com.weltavik.sdfasfawetqads.extra.TRACK_INDEX",
                        index);
                startService(playIntent);
                // Clearing the cached title view makes the next updateSeekBar fetch the service's
                // current title, since it sets the title only when titleView is null.
                this.titleView = null;
                // When the service is not bound yet, binding with the play intent connects it and
                // onServiceConnected then calls updateSeekBar; otherwise the seek bar is refreshed
                // now.
                if (!this.serviceBound) {
                    this.serviceBinding = true;
                    bindService(
                            playIntent,
                            this.playbackConnection,
                            Context.BIND_AUTO_CREATE
                    );
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * The action view can expand only once the refresh item exists; before onCreateOptionsMenu the
     * request is recorded in startProgressWhenReady instead.
     */
    private void startRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the pending request, so a later onCreateOptionsMenu does not restart the
     * animation.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Enabled only while the service holds our list. With a track loaded, max is the duration,
     * progress and labels come from the service (-1 shows 0:00) and, while playing,
     * progressUpdater is scheduled one second later. The change listener is set on every call; a
     * user drag seeks the service only when our list is current, while the label follows the drag
     * whenever a service exists.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.playbackService != null &&
                    isCurrentPlaylistPlaying()) {
                this.seekBar.setEnabled(true);
                if (this.playbackService.hasTrack()) {
                    this.seekBar.setMax(this.playbackService.duration());
                    // The title is fetched only when no title view is cached, which playTrackAt
                    // and onStop arrange by clearing it.
                    if (this.titleView == null) {
                        setTrackTitle(this.playbackService.currentTitle());
                    }
                    int position = this.playbackService.currentPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = this.playbackService.duration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (this.playbackService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(final SeekBar seekBar, final int seek, final boolean fromUser) {
                        if (fromUser) {
                            if (Audio282848.this.playbackService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    Audio282848.this.playbackService.seekTo(seek);
                                }
                                setCurrentTime(TimeFormatter.format(seek));
                            }
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(this.playbackService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Runs once a second while the service plays: it copies the position into the seek bar and
     * label and posts itself again only if still playing, so the loop ends by itself after pause
     * or stop and updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (Audio282848.this.playbackService != null) {
                if (Audio282848.this.seekBar != null) {
                    int position = Audio282848.this.playbackService.currentPosition();
                    if (position != -1) {
                        Audio282848.this.seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Audio282848.this.seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (Audio282848.this.playbackService.isPlaying()) {
                        Audio282848.this.seekBar.postDelayed(Audio282848.this.progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Saves the first fully visible row, or 0 when findFirstCompletelyVisibleItemPosition returns
     * -1, into this activity's private preferences, together with our list's player state and
     * current track. setupList scrolls back to listIndex.
     */
    private void savePosition() {
        if (this.layoutManager != null) {
            int index =
                    this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.playlist != null) {
                        editor.putString(
                                "playerState",
                                this.playlist.playerState.name()
                        );
                        editor.putInt(
                                "currentTrack",
                                this.playlist.currentIndex()
                        );
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The list is stored as the manager's current list before SAVE is sent with the file name that
     * loadPlaylist also uses.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.weltavik.sdfasfawetqads.Audio282848.PlaylistManager.action.SAVE",
                null,
                this,
                Audio282848_PlaylistManager.class
        );
        intent.putExtra(
                "com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILE
        );
        Audio282848_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * onCreate passes 0 when it restores a dialog state and 86400000, one day in milliseconds,
     * otherwise; onRestart passes one day. The answer is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.weltavik.sdfasfawetqads.Audio282848.PlaylistManager.action.LOAD",
                null,
                this,
                Audio282848_PlaylistManager.class
        );
        intent.putExtra(
                "com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILE
        );
        intent.putExtra(
                "com.weltavik.sdfasfawetqads.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge
        );
        startService(intent);
    }

    /**
     * Creates the adapter the first time and later only swaps its playlist, then scrolls to the
     * row saved by savePosition. With pendingRefresh set and both a list and a service present,
     * track 0 starts when the service is idle or paused on another list; paused on our own list it
     * does not restart. The flag is cleared either way.
     */
    private void setupList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(
                        new PlaylistAdapter(
                                this,
                                this,
                                this,
                                this.playlist,
                                R.layout.audio_list_row_audio282848
                        )
                );
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(index);
                }
            }
            if (this.pendingRefresh &&
                    this.playlist != null &&
                    this.playbackService != null) {
                boolean same = this.playlist.isSameAs(this.playbackService.currentPlaylist());
                if (this.playbackService.isIdle() ||
                        (this.playbackService.isPaused() && !same)) {
                    playTrackAt(0);
                }
                this.pendingRefresh = false;
            }
        }
    }

    /**
     * Overrides
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs before each menu display, so the checked shuffle and repeat sub-items reflect the
        // stored modes even after the on-screen indicators changed them.
        MenuItem itemMenu = menu.findItem(R.id.shuffle_mode);
        if (itemMenu != null) {
            SubMenu subMenu = itemMenu.getSubMenu();
            if (subMenu != null) {
                MenuItem subItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        itemMenu = menu.findItem(R.id.repeat_mode);
        if (itemMenu != null) {
            SubMenu subMenu = itemMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                MenuItem subItem = null;
                switch (mode) {
                    case OFF:
                        subItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        subItem = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        subItem = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        subItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle items change the mode but leave handled false, so super also sees them; repeat items
     * count as handled only when a playlist exists. goto_current_track always answers with the
     * no_current_track toast, and refresh saves the scroll position before expanding.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG
                ).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (this.playbackService != null) {
                    startService(
                            new Intent(
                                    this.playbackService.stopAction(),
                                    null,
                                    this,
                                    this.playbackService.getClass()
                            )
                    );
                }
                handled = true;
                break;
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                // Share text is the service's current title, unless it is the no_track
                // placeholder, plus a remote URL; without a service track it is describeTrack of
                // our list's current item; if still empty, the listening_to text with the app
                // name.
                String description = "";
                if (this.playbackService != null &&
                        this.playbackService.hasTrack()) {
                    String title = this.playbackService.currentTitle();
                    if (title != null &&
                            title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = this.playbackService.currentItem();
                    if (currentItem != null &&
                            currentItem.hasRemoteUrl()) {
                        StringBuilder sb = new StringBuilder(description);
                        if (sb.length() > 0) {
                            sb.append(" ");
                        }
                        sb.append(currentItem.url);
                        description = sb.toString();
                    }
                } else if (this.playlist != null &&
                        this.playlist.currentIndex() != -1) {
                    description = describeTrack(this.playlist.currentItem());
                }
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, description);
                this.startActivity(sendIntent);
                handled = true;
                break;
        }
        return handled ||
                super.onOptionsItemSelected(item);
    }

    /**
     * False for null and for the last URL that failed; any other URL counts as new and is fetched.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Share is removed when shareMenuEnabled is false and otherwise pinned to the toolbar with its
     * icon. The refresh item is kept only when needRefresh is set, and an animation requested
     * earlier is replayed now that the item exists; otherwise refreshItem is cleared so the
     * animation helpers skip it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (!this.shareMenuEnabled) {
            menu.removeItem(R.id.share);
        } else {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * With -1, accentColor comes from the control colour of the toolbar theme and keeps its old
     * value when that theme does not resolve; another value is used as is. inactiveColor starts as
     * the accent and is blended with the toolbar theme when it resolves. Play, pause, previous,
     * next and the labels take the accent; shuffle and repeat take the inactive colour until their
     * update methods retint them.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.accentColor = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            this.accentColor = color;
        }
        this.inactiveColor = this.accentColor;
        int navbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (navbarTheme != 0) {
            this.inactiveColor = ThemeUtils.blendColor(
                    ThemeUtils.getThemedContext(this, navbarTheme),
                    this.accentColor
            );
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackView = (TextView) findViewById(R.id.track_title);
        if (trackView != null) {
            trackView.setTextColor(this.accentColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.accentColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(accentColor);
        }
    }


    /**
     * The item ID carries the track index and the group ID the action, matching the add calls in
     * onCreateItemContextMenu. ID -1 and unknown groups go to the superclass. Sound groups go
     * through write-settings, then storage permission, then setAsSound.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int index = item.getItemId();
        if (index != -1) {
            AudioItem trackToPlay;
            handled = true;
            switch (item.getGroupId()) {
                case 1:
                    if (this.ringtoneEnabled) {
                        // Write settings are checked first; the storage check runs only once that
                        // passes, here or after the settings screen returns through
                        // onActivityResult.
                        if (canWriteSettings()) {
                            checkStoragePermissionAndApply(
                                    PERMISSIONS_REQUEST_SET_RINGTONE,
                                    index
                            );
                        } else {
                            requestWriteSettingsPermission(
                                    PERMISSIONS_REQUEST_SET_RINGTONE,
                                    index
                            );
                        }
                    }
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndApply(
                                    PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND,
                                    index
                            );
                        } else {
                            requestWriteSettingsPermission(
                                    PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND,
                                    index
                            );
                        }
                    }
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndApply(
                                    PERMISSIONS_REQUEST_SET_ALARM_SOUND,
                                    index
                            );
                        } else {
                            requestWriteSettingsPermission(
                                    PERMISSIONS_REQUEST_SET_ALARM_SOUND,
                                    index
                            );
                        }
                    }
                    break;
                case 4:
                    // Shares describeTrack of the chosen item, falling back to the app name; with
                    // no list or no item an error toast appears instead of the share sheet.
                    if (Audio282848.this.shareEnabled) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            trackToPlay = this.playlist.getItem(index);
                            if (trackToPlay != null) {
                                String description = describeTrack(trackToPlay);

                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                                }

                                intent = new Intent();
                                intent.setAction(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, description);

                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                        if (intent != null) {
                            Audio282848.this.startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    // Stores the item and shows the progress dialog; the fetch itself starts in
                    // onPrepareDialog.
                    if (this.playlist != null) {
                        trackToPlay = this.playlist.getItem(index);
                        if (trackToPlay != null) {
                            trackToPlay.type.isLive();
                            trackInfoItem = trackToPlay;
                            showDialog(ID_DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case 11:
                    // Starts a download of a downloadable, non-live track with autoplay true,
                    // through the bound cache service or, while unbound, through a DOWNLOAD intent
                    // carrying the same URL and flag.
                    if (this.playlist != null) {
                        trackToPlay = this.playlist.getItem(index);
                        if (trackToPlay != null &&
                                trackToPlay.isDownloadable() &&
                                !trackToPlay.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.startDownload(
                                        trackToPlay.url,
                                        false,
                                        true
                                );
                            } else {
                                Intent serviceIntent = new Intent(
                                        "com.weltavik.sdfasfawetqads.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                serviceIntent.putExtra(
                                        "com.weltavik.sdfasfawetqads.extra.FROM_URI",
                                        trackToPlay.url
                                );
                                serviceIntent.putExtra(
                                        "com.weltavik.sdfasfawetqads.extra.AUTOPLAY",
                                        true
                                );
                                startService(serviceIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    // Same as group 11 with autoplay false.
                    if (this.playlist != null) {
                        trackToPlay = this.playlist.getItem(index);
                        if (trackToPlay != null &&
                                trackToPlay.isDownloadable() &&
                                !trackToPlay.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.startDownload(
                                        trackToPlay.url,
                                        false,
                                        false
                                );
                            } else {
                                Intent serviceIntent = new Intent(
                                        "com.weltavik.sdfasfawetqads.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                serviceIntent.putExtra(
                                        "com.weltavik.sdfasfawetqads.extra.FROM_URI",
                                        trackToPlay.url
                                );
                                serviceIntent.putExtra(
                                        "com.weltavik.sdfasfawetqads.extra.AUTOPLAY",
                                        false
                                );
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (this.playlist != null) {
                        if (cacheService != null) {
                            trackToPlay = this.playlist.getItem(index);
                            if (trackToPlay != null) {
                                cacheService.cancelDownload(trackToPlay.url);
                            }
                        }
                    }
                    break;
                case 14:
                    // Groups 14 and 15 both play the chosen track.
                    playTrackAt(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pauses only when our list is the service's list and index is its current
                    // track; the startIndex and autostart resets come before the pause request.
                    if (this.playbackService != null) {
                        if (this.playlist != null) {
                            if (this.playlist.isSameAs(this.playbackService.currentPlaylist()) &&
                                    this.playlist.isCurrent(index)) {
                                this.playbackService.startIndex = 0;
                                this.playbackService.setAutoStart(false);
                                startService(
                                        new Intent(
                                                this.playbackService.pauseAction(),
                                                null,
                                                this,
                                                this.playbackService.getClass()
                                        )
                                );
                            }
                        }
                    }
                    break;
                case 17:
                    // Same condition as group 16, sending the stop action instead.
                    if (this.playbackService != null) {
                        if (this.playlist != null) {
                            if (this.playlist.isSameAs(this.playbackService.currentPlaylist()) &&
                                    this.playlist.isCurrent(index)) {
                                this.playbackService.startIndex = 0;
                                this.playbackService.setAutoStart(false);
                                startService(
                                        new Intent(
                                                this.playbackService.stopAction(),
                                                null,
                                                this,
                                                this.playbackService.getClass()
                                        )
                                );
                            }
                        }
                    }
                    break;
                case 18:
                    // Resets saved progress for the track to 0. For the service's current track on
                    // our list the playback also seeks to 0; for any other track the reset needs
                    // the bound cache service. The rows redraw only when something was reset.
                    if (this.playbackService != null) {
                        if (this.playlist != null) {
                            boolean resetList = false;
                            if (this.playlist.isSameAs(this.playbackService.currentPlaylist()) &&
                                    this.playlist.isCurrent(index)) {
                                this.playbackService.startIndex = 0;
                                this.playbackService.setAutoStart(false);
                                this.playbackService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setProgress(
                                            this.playlist.getTrackKey(index),
                                            0
                                    );
                                }
                                resetList = true;
                            } else {
                                if (cacheService != null) {
                                    cacheService.setProgress(
                                            this.playlist.getTrackKey(index),
                                            0
                                    );
                                    resetList = true;
                                }
                            }
                            if (resetList) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                case 19:
                    // Deletes the cached file through the bound cache service or, while unbound,
                    // with a DELETE intent.
                    if (this.playlist != null) {
                        trackToPlay = this.playlist.getItem(index);
                        if (trackToPlay != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(
                                        trackToPlay.url
                                );
                            } else {
                                Intent serviceIntent = new Intent(
                                        "com.weltavik.sdfasfawetqads.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                serviceIntent.putExtra(
                                        "com.weltavik.sdfasfawetqads.extra.FROM_URI",
                                        trackToPlay.url
                                );
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up views and controls, restores saved dialog and refresh state, then obtains the
     * playlist. When the manager is idle, an expandable list is loaded from file and any other
     * list is built in place from the four track arrays; when the manager is busy, the list
     * arrives later by broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio282848_activity_title);

        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated layout with its own ID instead of giving it a new one.
            controls.setInflatedId(View.NO_ID);
            if (controls.inflate() == null) {
                controls.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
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

        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that row changes do not change the RecyclerView's own size, letting it skip a
        // full relayout on item changes.
        this.recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (themeColor == -1) {
            themeColor = AppUtils.getThemeColor(this);
        }

        boolean restored = false;
        if (savedInstanceState != null) {
            // The assignment restores the flag and, when true, marks the launch as a restore.
            if ((this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo"))) {
                restored = true;
            }
            // These keys must match those written in onSaveInstanceState, including the spelling
            // LastBad7Html.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved fetch item also counts as a restore; the restored progress dialog then
            // restarts the fetch in onPrepareDialog.
            this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                restored = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        this.pendingRefresh = false;

        if (!Audio282848_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(
                    Audio282848.this,
                    R.array.Audio282848_track_types,
                    R.array.Audio282848_track_files
            );
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // A restore uses a zero age limit, other launches one day.
                loadPlaylist(((this.showingTrackInfo) || (restored)) ?
                        0L :
                        86400000L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio282848.this);
                expander.id = "Audio282848/playlist_768761_703316_282848";
                Playlist.PlaylistExpander tracks = expander.withTracks(
                        Audio282848.this,
                        R.array.Audio282848_track_files,
                        R.array.Audio282848_track_titles,
                        R.array.Audio282848_track_descriptions,
                        R.array.Audio282848_track_types
                );
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.activityClass = getClass().getName();
                // Built synchronously, so setupList can run at once; pushing it to the service
                // waits for onServiceConnected.
                this.playlist = tracks.build();
                setupList();
            }
        } else {
            // With the manager busy, the flags are recomputed only on a fresh launch, since a
            // restore already brought them back; the spinner resumes if an expansion is running.
            if (savedInstanceState == null) {
                this.needRefresh = this.playlistExpandable = Playlist.isExpandable(
                        Audio282848.this,
                        R.array.Audio282848_track_types,
                        R.array.Audio282848_track_files
                );
            }
            if (Audio282848_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // Default colours until onToolbarSwatchReady supplies the toolbar swatch.
        applyThemeColors(-1);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * statusBar -1 leaves the controls background unchanged; background goes to applyThemeColors,
     * where -1 again means take the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int statusBar,
                                        int background) {
        if (statusBar != -1) {
            this.toolbarColor = statusBar;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(background);
    }

    /**
     * Binding and registration pair with onStop, so connections and receivers are active only
     * while the activity is started. The playback service is bound with a START action and player
     * type 0. Receivers are created only when null, so they are not registered twice.
     * updateSeekBar runs last and disables the seek bar while no service is connected.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);

        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;

            Intent playIntent = new Intent("com.weltavik.sdfasfawetqads.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            playIntent.putExtra("com.weltavik.sdfasfawetqads.extra.PLAYER_TYPE",
                    0);
            bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            // cacheBound takes bindService's result, so a rejected bind leaves it false and onStop
            // does not unbind.
            this.cacheBound = bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.playbackReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.weltavik.sdfasfawetqads.broadcast.STATE_CHANGED");
            filter.addAction("com.weltavik.sdfasfawetqads.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.weltavik.sdfasfawetqads.broadcast.POSITION_CHANGED");
            filter.addAction("com.weltavik.sdfasfawetqads.broadcast.TRACK_CHANGED");
            filter.addAction("com.weltavik.sdfasfawetqads.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playbackReceiver = new AudioServiceReceiver();
            if (this.playbackReceiver != null) {
                registerReceiver(playbackReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.weltavik.sdfasfawetqads.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.weltavik.sdfasfawetqads.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.weltavik.sdfasfawetqads.Audio282848.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.weltavik.sdfasfawetqads.Audio282848.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.weltavik.sdfasfawetqads.Audio282848.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.weltavik.sdfasfawetqads.Audio282848.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.weltavik.sdfasfawetqads.Audio282848.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        updateSeekBar();
    }

    /**
     * The scroll position is saved on every pause so setupList can restore it after a rebuild.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePosition();

        this.retainingConfig = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache task, unbinds both services, unregisters the three receivers, drops cached views,
     * stops the blinker with the time label visible, and stops the refresh animation.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (this.playlistExpandable &&
                !Audio282848_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheStatusTask != null) {
            this.cacheStatusTask.cancel(true);
            this.cacheStatusTask = null;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        // Unbind and disconnect services
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.playbackReceiver != null) {
            unregisterReceiver(this.playbackReceiver);
            this.playbackReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.titleView = null;
        this.seekBar = null;
        this.refreshBlinker.stop();
        if (this.currentTimeView != null) {
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
        stopRefreshAnimation();
    }

    /**
     * The details fetch is cancelled here and on progress dialog cancel, not in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.playbackService = null;
    }

    /**
     * For the details dialog, each section (artist, album, year, stream status, description) is
     * shown with its heading and divider only when its text is non-empty; an empty title shows
     * track_has_no_title. For the progress dialog it starts the fetch that fits the item and
     * records it in trackInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == ID_DIALOG_TRACK_INFO) {
            // Skipped while showingTrackInfo is false or the view has not been inflated.
            if (this.showingTrackInfo &&
                    this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle != null &&
                            this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading =
                        this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine =
                        this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText =
                        (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null &&
                        this.trackInfoArtist.length() > 0) {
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
                View albumHeading =
                        this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine =
                        this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText =
                        (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null &&
                        this.trackInfoAlbum.length() > 0) {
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
                View yearHeading =
                        this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine =
                        this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText =
                        (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null &&
                        this.trackInfoYear.length() > 0) {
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
                View sc_heading =
                        this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View sc_line =
                        this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView sc_text =
                        (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null &&
                        this.trackInfoShoutcast.length() > 0) {
                    if (sc_heading != null) {
                        sc_heading.setVisibility(View.VISIBLE);
                    }
                    if (sc_line != null) {
                        sc_line.setVisibility(View.VISIBLE);
                    }
                    if (sc_text != null) {
                        sc_text.setText(this.trackInfoShoutcast);
                        sc_text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (sc_heading != null) {
                        sc_heading.setVisibility(View.GONE);
                    }
                    if (sc_line != null) {
                        sc_line.setVisibility(View.GONE);
                    }
                    if (sc_text != null) {
                        sc_text.setVisibility(View.GONE);
                    }
                }
                View desc_heading =
                        this.trackInfoView.findViewById(R.id.description_heading);
                View desc_line =
                        this.trackInfoView.findViewById(R.id.description_line);
                final TextView desc_text =
                        (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null &&
                        this.trackInfoDescription.length() > 0) {
                    if (desc_heading != null) {
                        desc_heading.setVisibility(View.VISIBLE);
                    }
                    if (desc_line != null) {
                        desc_line.setVisibility(View.VISIBLE);
                    }
                    if (desc_text != null) {
                        desc_text.setText(this.trackInfoDescription);
                        desc_text.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) Audio282848.this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text is laid out; scrolling
                            // earlier would be limited by the old content height. The saved offset
                            // is reapplied only when a description is shown.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(
                                            0,
                                            Audio282848.this.trackInfoScrollY
                                    );
                                }
                            });
                        }
                    }
                } else {
                    if (desc_heading != null) {
                        desc_heading.setVisibility(View.GONE);
                    }
                    if (desc_line != null) {
                        desc_line.setVisibility(View.GONE);
                    }
                    if (desc_text != null) {
                        desc_text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == ID_DIALOG_GETTING_TRACK_INFO) {
            AudioItem item = this.trackInfoItem;
            if (item != null) {
                // Live items fetch stream metadata unless their URL failed before, in which case
                // the dialog opens with TrackInfo2.empty() at once.
                if (item.type.isLive()) {
                    if (isNewHtml(item.url)) {
                        this.trackInfoItem = item;
                        TrackInfoFetchListener metadataCallback = new TrackInfoFetchListener(this, item);
                        MetadataTask metadataTask = new MetadataTask(metadataCallback);
                        this.trackInfoTask = metadataTask;
                        metadataTask.execute(item.url);
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    this.trackInfoItem = item;
                    TrackInfoLoadedListener infoCallback = new TrackInfoLoadedListener(this, item);
                    // Asset files are read from an asset file descriptor, with a non-empty
                    // playlist folder prefixed, e.g. folder "audio" and url "a.mp3" open
                    // "audio/a.mp3". Other items go to RemoteInfoTask with the URL.
                    if (item.isAssetFile()) {
                        AssetInfoTask loader = new AssetInfoTask(infoCallback);
                        this.trackInfoTask = loader;
                        try {
                            String assetUri = item.url;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            if (folder != null &&
                                    !"".equals(folder)) {
                                assetUri = folder + "/" + assetUri;
                            }
                            loader.execute(getAssets().openFd(assetUri));
                        } catch (IOException e) {
                            // When the asset cannot be opened, the fetch state is cleared and the
                            // fallback runnable shows the dialog with the item's own title and
                            // description.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new TrackInfoFallbackRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask loader = new RemoteInfoTask(infoCallback);
                        this.trackInfoTask = loader;
                        loader.execute(item.url);
                    }
                }
            } else if (this.handler != null) {
                // With no item the error runnable removes the progress dialog and shows a toast.
                this.handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Only a first result of PERMISSION_GRANTED applies the pending sound to the pending track; a
     * denial or empty result does nothing. The pending values are cleared on every path, so the
     * action is not retried later.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSIONS_REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingType = -1;
        this.pendingIndex = -1;
    }

    /**
     * Only for expandable lists: resumes ads and reads the manager's saved status; EXPANDED runs a
     * new expansion, SAVED reloads the file with a one-day limit, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio282848_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the values onCreate reads back. The scroll offset is read from the live dialog view
     * only while it shows; otherwise the key is absent and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo &&
                this.trackInfoView != null) {
            View sl = this.trackInfoView.findViewById(R.id.scrollview);
            if (sl != null) {
                this.trackInfoScrollY = sl.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio282848_activity_title);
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Uses the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return Audio282848.parentChecker.isReachable(
                this,
                "material"
        );
    }

    /**
     * Code 50 returns from the write-settings screen: if writing is now allowed and an action is
     * pending it continues with the storage permission check, otherwise the pending action is
     * dropped. Every code also reaches the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (this.pendingType != -1 && this.pendingIndex != -1) {
                        checkStoragePermissionAndApply(this.pendingType, this.pendingIndex);
                    }
                } else {
                    this.pendingType = -1;
                    this.pendingIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The details view is inflated here and kept in trackInfoView for onPrepareDialog; OK and
     * cancel both clear showingTrackInfo. Cancelling the progress dialog cancels a running fetch
     * and removes the dialog so the next showDialog builds a fresh one; with no task recorded the
     * cancel leaves the fields as they are.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case ID_DIALOG_TRACK_INFO:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Audio282848.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio282848.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case ID_DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (Audio282848.this.trackInfoTask != null) {
                            Audio282848.this.trackInfoTask.cancel(true);
                            Audio282848.this.trackInfoTask = null;
                            Audio282848.this.trackInfoItem = null;
                            Audio282848.this.removeDialog(ID_DIALOG_GETTING_TRACK_INFO);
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

    /**
     * Play hands our list to the service and starts the list's current index, or 0 without a list.
     * Previous and next go through the service when our list is current; otherwise only our list's
     * cursor moves and the rows redraw. Shuffle toggles with a toast; repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (this.playbackService != null) {
                    // always set playlist so service is in sync
                    this.playbackService.setPlaylist(this.playlist);
                    this.playbackService.startIndex = 0;
                    Intent playIntent = new Intent(
                            this.playbackService.playAction(),
                            null,
                            this,
                            this.playbackService.getClass()
                    );

                    int trackIndex = 0;
                    if (this.playlist != null) {
                        trackIndex = this.playlist.currentIndex();
                    }
                    playIntent.putExtra("com.weltavik.sdfasfawetqads.extra.TRACK_INDEX",
                            trackIndex);
                    playIntent.putExtra("com.weltavik.sdfasfawetqads.extra.PLAYER_TYPE",
                            0);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.playbackService != null) {
                    startService(
                            new Intent(
                                    this.playbackService.pauseAction(),
                                    null,
                                    this,
                                    this.playbackService.getClass()
                            )
                    );
                }
            }
            else if (id == R.id.stop) {
                if (this.playbackService != null) {
                    startService(
                            new Intent(
                                    this.playbackService.stopAction(),
                                    null,
                                    this,
                                    this.playbackService.getClass()
                            )
                    );
                }
            }
            else if (id == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    startService(
                            new Intent(
                                    this.playbackService.previousAction(),
                                    null,
                                    this,
                                    this.playbackService.getClass()
                            )
                    );
                } else {
                    if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(
                            new Intent(
                                    this.playbackService.nextAction(),
                                    null,
                                    this,
                                    this.playbackService.getClass()
                            )
                    );
                } else {
                    if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on)
                    );
                } else {
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off)
                    );
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song)
                        );
                        break;
                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs)
                        );
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off)
                        );
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Interface
     */
    @Override
    public void onItemClick(int index) {
        // Negative positions are ignored.
        if (index >= 0) {
            playTrackAt(index);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Adds the entries for one row: the item ID is the track index and the group is the action
     * number read by onContextItemSelected, 6 details, 1 ringtone, 2 notification, 3 alarm and 4
     * share. Invalid indexes add nothing; a null item gets a generic header and no details entry.
     * The ringtone entry also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        if (this.playlist != null) {
            if (this.playlist.isValidIndex(index)) {
                AudioItem item = this.playlist.getItem(index);
                if (item != null) {
                    contextMenu.setHeaderTitle(item.title);
                    contextMenu.add(
                            6,
                            index,
                            0,
                            R.string.audio_context_menu_track_info
                    );
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (this.ringtoneEnabled &&
                        hasTelephony()) {
                    contextMenu.add(
                            1,
                            index,
                            0,
                            R.string.audio_context_menu_ringtone
                    );
                }
                if (this.notificationEnabled) {
                    contextMenu.add(
                            2,
                            index,
                            0,
                            R.string.audio_context_menu_notification_sound
                    );
                }
                if (this.alarmEnabled) {
                    contextMenu.add(
                            3,
                            index,
                            0,
                            R.string.audio_context_menu_alarm_sound
                    );
                }
                if (this.shareEnabled) {
                    contextMenu.add(
                            4,
                            index,
                            0,
                            R.string.audio_context_menu_share
                    );
                }
            }
        }
    }

    /**
     * Asynchronous task that brings the cache states in line with the playlist
     */
    final class CacheStatusTask extends AsyncTask {
        /**
         * doInBackground runs on a worker thread and reads the activity's playlist and services.
         * For each track with a cache entry, a downloaded flag is cleared when caching is off or
         * the file is gone; queued entries start downloading with auto-download on; PLAYING or
         * STREAMING entries that are not the service's current track on our list become STOPPED;
         * the current track then takes PLAYING, STREAMING or PAUSED from the service. Without a
         * service only the file check runs.
         */
        Audio282848 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean changed = false;
            Playlist playlist = this.activity.playlist;
            AudioService playbackService = this.activity.playbackService;
            if (playlist != null) {
                if (this.activity.cacheService != null) {
                    boolean keepDownloads = CacheSettings.isCacheEnabled();
                    boolean autoDownload = CacheSettings.isAutoDownload();
                    // The empty item is a placeholder so isSameAs fails for every track when the
                    // service plays another list.
                    AudioItem serviceItem = AudioItem.empty();
                    boolean sameList;
                    if (playbackService != null) {
                        sameList =
                                playlist.isSameAs(playbackService.currentPlaylist());
                        if (sameList) {
                            serviceItem = playbackService.currentItem();
                        }
                        int size = playlist.size();
                        for (int index = 0;
                             index < size && !isCancelled();
                             index += 1) {
                            AudioItem item = playlist.getItem(index);
                            if (item != null) {
                                String uri = item.url;
                                boolean isCurrentItem = item.isSameAs(serviceItem);
                                if (this.activity.cacheService.hasItem(uri)) {
                                    CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                    if (cacheItem.downloaded) {
                                        // With keepDownloads false every downloaded entry counts
                                        // as gone. Example: cache on, entry downloaded, file
                                        // deleted, so setDownloaded(uri, false) runs and changed
                                        // becomes true.
                                        boolean exists = keepDownloads &&
                                                this.activity.cacheService != null &&
                                                uri != null &&
                                                uri.length() > 0 &&
                                                (new File(this.activity.cacheService.getPath(uri))).exists();
                                        if (!exists) {
                                            changed = true;
                                            this.activity.cacheService.setDownloaded(uri, false);
                                        }
                                    }
                                    CacheItem.CacheState state = cacheItem.state;
                                    if (autoDownload &&
                                            state == CacheItem.CacheState.QUEUED) {
                                        if (item.isDownloadable() &&
                                                !item.type.isLive()) {
                                            this.activity.cacheService.startDownload(
                                                    item.url,
                                                    false,
                                                    false
                                            );
                                        }
                                    } else if ((state == CacheItem.CacheState.PLAYING ||
                                            state == CacheItem.CacheState.STREAMING)) {
                                        // Example: an entry left PLAYING from an earlier track
                                        // after the service moved on is set to STOPPED; the
                                        // current track is rewritten by the block below.
                                        if (!sameList || !isCurrentItem) {
                                            changed = true;
                                            this.activity.cacheService.setStatus(
                                                    uri,
                                                    CacheItem.CacheState.STOPPED
                                            );
                                        }
                                    }
                                }
                                if (sameList &&
                                        isCurrentItem) {
                                    // A current track that is neither playing nor paused keeps
                                    // whatever state it had after the block above.
                                    if (playbackService.isPlaying()) {
                                        if (playbackService.isStreaming()) {
                                            changed = true;
                                            this.activity.cacheService.setStatus(
                                                    uri,
                                                    CacheItem.CacheState.STREAMING
                                            );
                                        } else {
                                            changed = true;
                                            this.activity.cacheService.setStatus(
                                                    uri,
                                                    CacheItem.CacheState.PLAYING
                                            );
                                        }
                                    } else if (playbackService.isPaused()) {
                                        changed = true;
                                        this.activity.cacheService.setStatus(
                                                uri,
                                                CacheItem.CacheState.PAUSED
                                        );
                                    }
                                }
                            }
                        }
                    } else {
                        int size = playlist.size();
                        for (int index = 0;
                             index < size && !isCancelled();
                             index += 1) {
                            AudioItem item = playlist.getItem(index);
                            if (item != null) {
                                String uri = item.url;
                                if (this.activity.cacheService.hasItem(uri)) {
                                    CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                    if (cacheItem.downloaded) {
                                        boolean exists = keepDownloads &&
                                                this.activity.cacheService != null &&
                                                uri != null &&
                                                uri.length() > 0 &&
                                                (new File(this.activity.cacheService.getPath(uri))).exists();
                                        if (!exists) {
                                            changed = true;
                                            this.activity.cacheService.setDownloaded(uri, false);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Boxed because the raw AsyncTask returns Object; onPostExecute unboxes it.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // onPostExecute runs on the main thread, so the adapter can be refreshed directly; a
            // cancelled task does not redraw.
            boolean changed = ((Boolean) result).booleanValue();
            if (!isCancelled()) {
                if (changed) {
                    if (this.activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Broadcasts from the playback service update this screen only while it holds our list.
     * STATE_CHANGED parses the state name with valueOf, which throws for an unknown name, updates
     * controls per state and then redraws every row.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // ignore broadcasts for other playlists
            if (isCurrentPlaylistPlaying()) {
                if ("com.weltavik.sdfasfawetqads.broadcast.STATE_CHANGED".equals(action)) {
                    String stateExtra = intent.getStringExtra("com.weltavik.sdfasfawetqads.extra.STATE");
                    intent.getIntExtra("com.weltavik.sdfasfawetqads.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state =
                            AudioService.PlaybackState.valueOf(stateExtra);
                    switch (state) {
                        // Playing stops the blinker and restores the time label; the seek bar
                        // refresh restarts progressUpdater.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (Audio282848.this.refreshBlinker != null &&
                                    Audio282848.this.currentTimeView != null) {
                                Audio282848.this.refreshBlinker.stop();
                                Audio282848.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Preparing shows the new title and zeroes the position before playback
                        // begins.
                        case Preparing:
                            if (Audio282848.this.playbackService != null) {
                                setTrackTitle(Audio282848.this.playbackService.currentTitle());
                            }
                            updatePlayPauseButtons(true);
                            if (Audio282848.this.refreshBlinker != null &&
                                    Audio282848.this.currentTimeView != null) {
                                Audio282848.this.refreshBlinker.stop();
                                Audio282848.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (Audio282848.this.seekBar != null) {
                                Audio282848.this.seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Paused:
                            // Paused starts the blinker; Playing, Preparing and Stopped stop it.
                            updatePlayPauseButtons(false);
                            if (Audio282848.this.refreshBlinker != null) {
                                Audio282848.this.refreshBlinker.start();
                            }
                            break;
                        case Stopped:
                            // The seek bar may have been cleared by onStop, so it is looked up
                            // again here.
                            if (Audio282848.this.seekBar == null) {
                                Audio282848.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (Audio282848.this.seekBar != null) {
                                Audio282848.this.seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (Audio282848.this.refreshBlinker != null &&
                                    Audio282848.this.currentTimeView != null) {
                                Audio282848.this.refreshBlinker.stop();
                                Audio282848.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is blanked unless it already shows the no_track text, so
                            // that placeholder stays.
                            if (Audio282848.this.statusText != null &&
                                    !Audio282848.this.statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = Audio282848.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.weltavik.sdfasfawetqads.broadcast.POSITION_CHANGED".equals(action)) {
                    // Applied only when a seek bar is cached; the position defaults to 0 if the
                    // extra is absent.
                    if (Audio282848.this.seekBar != null) {
                        int position =
                                intent.getIntExtra("com.weltavik.sdfasfawetqads.extra.SEEK_POSITION", 0);
                        Audio282848.this.seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                }
                else if ("com.weltavik.sdfasfawetqads.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title =
                            intent.getStringExtra("com.weltavik.sdfasfawetqads.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. Non-empty text arriving after the service stopped
                    // blanks the title, unless it already shows no_track.
                    if (title == null ||
                            title.length() == 0) {
                        title = getString(R.string.no_track);
                    } else if (Audio282848.this.playbackService != null &&
                            Audio282848.this.playbackService.playbackState() == AudioService.PlaybackState.Stopped &&
                            Audio282848.this.statusText != null &&
                            !Audio282848.this.statusText.equals(getString(R.string.no_track))) {
                        // playback has stopped, so clear the title instead
                        title = "";
                    }
                    setTrackTitle(title);
                }
                else if ("com.weltavik.sdfasfawetqads.broadcast.TRACK_CHANGED".equals(action)) {
                    // nothing to do when the track changes
                }
                else if ("com.weltavik.sdfasfawetqads.broadcast.ERROR".equals(action)) {
                    // Errors replace the title text; a null message leaves it unchanged.
                    String message =
                            intent.getStringExtra("com.weltavik.sdfasfawetqads.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Broadcast Receiver
     */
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
                // nothing to do once the sound is set
            } else if ("com.weltavik.sdfasfawetqads.SetRingtoneService.ERROR".equals(action)) {
                // errors are not reported here
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's current list with the stored modes, sync it
     * with the service, rebuild the rows and indicators, and hand it to the service when
     * shouldPlay holds. LOADED also saves the list and restarts the blinker for a paused service;
     * EXPANDED ends the refresh animation. An ERROR with status ERROR_EXPANDING ends it too, and
     * valueOf throws on an unknown status name.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.weltavik.sdfasfawetqads.Audio282848.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // hand the loaded list to the service when it has none or the same one
                boolean shouldPlay =
                        Audio282848.this.playbackService != null &&
                                (Audio282848.this.playbackService.currentPlaylist() == null ||
                                        Audio282848.this.playbackService.currentPlaylist().isSameAs(Audio282848.this.playlist));

                // shouldPlay was computed before this.playlist is replaced below, so it compares
                // the service with the previous list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist list = Audio282848_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    Audio282848.this.playlist = list;
                    Audio282848.this.playlist.repeatMode = repeatMode;
                    Audio282848.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio282848.this.playlist);
                    setupList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the adopted list back under the same file name before it is handed to
                    // the service.
                    savePlaylist();
                    if (shouldPlay) {
                        Audio282848.this.playbackService.setPlaylist(Audio282848.this.playlist);
                        Audio282848.this.playbackService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (Audio282848.this.playbackService != null &&
                            isCurrentPlaylistPlaying()) {
                        if (Audio282848.this.playbackService.playbackState() == AudioService.PlaybackState.Paused) {
                            if (Audio282848.this.refreshBlinker != null) {
                                Audio282848.this.refreshBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.weltavik.sdfasfawetqads.Audio282848.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // nothing saved; do a refresh
                expandPlaylist();
            } else if ("com.weltavik.sdfasfawetqads.Audio282848.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same check as for LOADED, taken against the list that the expansion replaces.
                boolean shouldPlay =
                        Audio282848.this.playbackService != null &&
                                (Audio282848.this.playbackService.currentPlaylist() == null ||
                                        Audio282848.this.playbackService.currentPlaylist().isSameAs(Audio282848.this.playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist list = Audio282848_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    Audio282848.this.playlist = list;
                    Audio282848.this.playlist.repeatMode = repeatMode;
                    Audio282848.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio282848.this.playlist);
                    setupList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (shouldPlay) {
                        Audio282848.this.playbackService.setPlaylist(Audio282848.this.playlist);
                        Audio282848.this.playbackService.startIndex = 0;
                    }
                }
                // Runs even when the manager returns no list, so the animation is stopped on every
                // expansion reply.
                stopRefreshAnimation();
            } else if ("com.weltavik.sdfasfawetqads.Audio282848.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // already saved
            } else if ("com.weltavik.sdfasfawetqads.Audio282848.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra(
                        "com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Posted on the handler when there is no item to fetch; it drops the progress dialog and
     * reports failure with a long toast.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
		private final Audio282848 owner;
		
		TrackInfoErrorRunnable(Audio282848 _owner) {
			owner = _owner;
		}

		@Override
		public final void run() {
			owner.removeDialog(ID_DIALOG_GETTING_TRACK_INFO);
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}

    /**
     * This shows the same track info dialog without fetched data. Unlike the listener, it clears
     * trackInfoTask before the fields are set.
     */
    static final class TrackInfoFallbackRunnable implements Runnable {
		private final Audio282848 owner;
		private final AudioItem item;
		
		TrackInfoFallbackRunnable(Audio282848 _owner, AudioItem _item) {
			owner = _owner;
			item = _item;
		}
		
		@Override
		public final void run() {
			// The progress dialog is removed before the details dialog is shown, so only one of
			// them is on screen.
			owner.removeDialog(ID_DIALOG_GETTING_TRACK_INFO);
			owner.trackInfoItem = null;
			owner.trackInfoTask = null;

			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";			
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;

			owner.trackInfoScrollY = 0;
			owner.showingTrackInfo = true;
			owner.showDialog(ID_DIALOG_TRACK_INFO);
		}
	}

    /**
     * Forwards a fetched result to showTrackInfo, which posts the dialog work to the handler; on
     * error it only records the URL for isNewHtml.
     */
    static final class TrackInfoFetchListener implements Fetcher.FetchListener {
		private final Audio282848 owner;
		private final AudioItem item;
		
		TrackInfoFetchListener(Audio282848 _owner, AudioItem _item) {
			owner = _owner;
			item = _item;
		}
		
		@Override
		public final void onFetched(final TrackInfo2 trackInfo) {
			owner.showTrackInfo(item, trackInfo);
		}

		@Override
		public final void onError(final String url, final int code) {
			// Only ERROR_PAGE and ERROR_READ keep the stream's URL. Other codes are ignored.
			switch (code) {
			case Fetcher.ERROR_PAGE:
			case Fetcher.ERROR_READ:
				owner.lastBadHtml = url;
			}
		}
	}

    /**
     * Receives non-live results from AssetInfoTask or RemoteInfoTask. It removes the progress
     * dialog, takes the title and description from the item and artist, album and year from the
     * result, or blanks them for a null result, then calls showDialog directly rather than through
     * the handler.
     */
    static final class TrackInfoLoadedListener implements TrackInfoListener {
		private final Audio282848 owner;
		private final AudioItem item;
		
		TrackInfoLoadedListener(Audio282848 _owner, AudioItem _item) {
			owner = _owner;
			item = _item;
		}

		@Override
		public final void onTrackInfo(final TrackInfo trackInfo) {
			owner.removeDialog(ID_DIALOG_GETTING_TRACK_INFO);
			owner.trackInfoItem = null;

			owner.trackInfoTitle = item.title;

			if (trackInfo != null) {
				owner.trackInfoArtist = trackInfo.artist;
				owner.trackInfoAlbum = trackInfo.album;			
				owner.trackInfoYear = trackInfo.year;
			} else {
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";			
				owner.trackInfoYear = "";				
			}
			
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
	
			owner.trackInfoScrollY = 0;
			owner.showingTrackInfo = true;
			owner.trackInfoTask = null;
			owner.showDialog(ID_DIALOG_TRACK_INFO);
		}
	}
}
