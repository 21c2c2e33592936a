/*
 * Runs the audio playlist screen: it lists the tracks of one playlist and drives playback through
 * a bound AudioService, with play, pause, previous, next, seek, shuffle and repeat controls.
 * Playlist data comes either straight from resource arrays or, when tracks are expandable, from
 * the Audio282825_PlaylistManager service, which answers with broadcasts that replace the playlist
 * field and hand it to the player. A second bound AudioCacheService tracks downloads, and
 * CacheStatusTask reconciles its per-track states with what is playing. onStart binds both
 * services and registers three receivers, and onStop undoes all of it, so the fields audioService,
 * cacheService and playlist may be null between those calls. Long-press menus set a track as
 * ringtone, notification or alarm sound after a chain of permission prompts, share it, or open a
 * track info dialog filled by background fetch tasks.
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

public class Audio282825
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Ids of the two managed dialogs; showDialog and removeDialog take these, and onCreateDialog
     * and onPrepareDialog switch on them.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Context menu group ids. onCreateItemContextMenu uses the group for the action and the item
     * id for the row position, and onContextItemSelected reads both back. The ringtone,
     * notification and alarm values 1, 2 and 3 also serve as permission request codes.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_CACHE_ADD = 11;
    private static final int CONTEXT_MENU_CACHE_QUEUE = 12;
    private static final int CONTEXT_MENU_CACHE_STOP = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_GO_TO = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESTART = 18;
    private static final int CONTEXT_MENU_DELETE_CACHED_FILE = 19;
    /**
     * Sound types sent to SetRingtoneService and turned into labels by getTypeName. Request codes
     * map onto them as 1 to 1, 2 to 2 and 3 to 4, so an alarm request (3) ends up as ALARM_TYPE
     * (4).
     */
    private static final int RINGTONE_TYPE = 1;
    private static final int NOTIFICATION_TYPE = 2;
    private static final int ALARM_TYPE = 4;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettings;
     * onActivityResult matches it to resume a pending sound action.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean initialized = true;
    /**
     * Root view of the track info dialog, inflated in onCreateDialog and read by onPrepareDialog
     * to fill its sections and by onSaveInstanceState to read the scroll offset.
     */
    private View infoDialogView;
    /**
     * The trackInfo fields hold the text shown by the track info dialog. They are written before
     * showDialog(DIALOG_TRACK_INFO), saved in onSaveInstanceState and restored in onCreate. A null
     * or empty value hides that section's heading, line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's scroll view. It is reset to 0 for each new track's
     * info and captured in onSaveInstanceState so the restored dialog scrolls back to it.
     */
    int trackInfoScrollY;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * When true, refreshList or the service connection starts track 0 and then clears the flag;
     * onCreate sets it to false.
     */
    private boolean needsRefresh;
    /**
     * The playlist this screen shows. It is built in onCreate or replaced by
     * PlaylistManagerReceiver, and stays null until then, which is why most handlers check it
     * first.
     */
    private Playlist playlist;
    /**
     * Points at cacheService while the cache service is connected and is cleared when it
     * disconnects.
     */
    private CacheSession cachePrefetcher;
    /**
     * The reconciliation task started on each cache connection; onStop cancels it and drops the
     * reference.
     */
    private CacheStatusTask cacheTask;
    /**
     * Last title passed to setTrackTitle. It survives recreation through the saved state and is
     * compared with the no_track string when playback stops.
     */
    private String statusText;
    /**
     * The seek bar and the text views below are looked up lazily and cached. onStop clears seekBar
     * and trackTitleView, so they are found again after the next start.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved; onCreate fills it from AppUtils.getThemeColor, and the share
     * paths pass it to AppUtils.getAppName.
     */
    int themeColor = -1;
    /**
     * The sound action and row waiting on a permission answer, kept across the dialog, the
     * permission request and the settings screen. -1 in either means nothing is pending, and each
     * path resets both when it finishes or is declined.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One reused Toast, created on the first showToast call.
     */
    private Toast toast = null;
    /**
     * Starting tint for active controls; applyThemeColors overwrites activeColor and inactiveColor
     * from the theme or the toolbar swatch.
     */
    private int activeColor = -536870913;
    /**
     * Set from the vibrant swatch color and used as the music controls background.
     */
    private int toolbarColor;
    private int inactiveColor = -536870913;
    /**
     * serviceBindRequested stops onStart from calling bindService again while a bind is still
     * waiting for onServiceConnected. onStop unbinds and resets both flags.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Set in onServiceConnected and cleared only in onDestroy, so after onStop unbinds it can
     * still hold the last service instance.
     */
    private AudioService audioService;
    /**
     * The receivers are registered in onStart only while null and are unregistered and nulled in
     * onStop, which keeps each one registered at most once.
     */
    private AudioServiceReceiver audioReceiver;
    private AudioCacheService cacheService;
    /**
     * Feature switches, all true here, that decide which context menu entries appear and whether
     * the matching handlers act; shareMenuEnabled decides whether the toolbar share item is kept.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Flipped on each blink tick to alternate the current time view between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created during construction of the activity, so its posts run on the thread that built it,
     * the main thread; fetch results reach the dialogs through it.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Track whose info is being fetched. It is set before showDialog(DIALOG_GETTING_TRACK_INFO),
     * read by onPrepareDialog to start the fetch, saved as a parcelable, and cleared when the
     * fetch ends or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Fetch task currently running for the info dialog; the progress dialog's cancel and onDestroy
     * cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Url whose last metadata fetch ended in a page or read error; hasNewHtml compares against it
     * to skip refetching. Being volatile, a write from any thread is seen by the others.
     */
    volatile String lastHtml;
    /**
     * True while the track info dialog is meant to be up; the dialog's OK and cancel clear it, and
     * onCreate uses it to choose a zero max age.
     */
    boolean showingTrackInfo;
    /**
     * Set when the refresh animation is requested before the options menu exists;
     * onCreateOptionsMenu starts it once the refresh item is found. It is saved across recreation.
     */
    private boolean startProgressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true whenever the playlist
     * has expandable tracks.
     */
    private boolean needRefreshAction;
    /**
     * Result of Playlist.hasExpandableTracks. It selects the manager load and expand path over
     * building from resources, and gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True while the cache service binding is held; onStart sets it from bindService's result and
     * onStop clears it after unbinding.
     */
    private boolean cacheBound;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Display rotation read in onCreate; -1 remains when no display is returned.
     */
    private int displayRotation = -1;
    /**
     * Refresh action item found in onCreateOptionsMenu, or null before the menu exists or when the
     * refresh item was removed; the refresh animation methods check it.
     */
    private MenuItem refreshMenuItem;
    /**
     * On connection, this adopts the service, updates the seek bar, resumes blinking if paused on
     * this playlist, and reconciles the service playlist with ours before redrawing the shuffle
     * and repeat indicators.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder is a ServiceBinder whose serviceRef refers to the running AudioService
            // instance.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();

            // A paused service that is playing this playlist makes the time display blink, the
            // same as a Paused broadcast does.
            AudioService.PlaybackState state = audioService.getState();
            if (state == AudioService.PlaybackState.Paused && isPlayingThisPlaylist()) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes ours, starting at index 0
                // with autoplay off, so binding never starts sound by itself.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter =
                            (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Deferred start: playTrackAt needs the service, so a start requested before it
                // connected happens here.
                if (needsRefresh) {
                    playTrackAt(0);
                    needsRefresh = false;
                }
            }
            // Indicators follow the stored preferences rather than the service, because
            // getShuffleMode and getRepeatMode read the preferences first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };
    /**
     * On connection, this selects this screen's cache file and starts a CacheStatusTask; on
     * disconnect it clears the flags and the prefetcher reference.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Each playlist screen keeps its own cache index file, named after this activity.
            cacheService.selectCache("Audio282825_cache.dat");
            cachePrefetcher = cacheService;
            // A new task runs on every connection. Its activity field must be set before execute,
            // because doInBackground reads the playlist and services through it.
            cacheTask = new CacheStatusTask();
            cacheTask.activity = Audio282825.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only cachePrefetcher is cleared here; cacheService keeps its last value.
            cacheBound = false;
            cachePrefetcher = null;
        }
    };
    /**
     * Each tick flips the current time view between visible and invisible. It is started while
     * paused and stopped on Preparing, Playing, Stopped and in onStop, each of which leaves the
     * view visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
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
     * Moves the seek bar and current time to the service position and posts itself again 1000 ms
     * later while the service is still playing, so updates stop once playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int percent = audioService.getPosition();
                    // A position of -1 means the service has none to report; the time then reads
                    // 0:00, and the progress is still set to the -1 value.
                    if (percent != -1) {
                        seekBar.setProgress(percent);
                        setCurrentTime(TimeFormatter.format(percent));
                    } else {
                        seekBar.setProgress(percent);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text from track metadata and wraps it in the listening_to string. For example,
     * title "Song", artist "A", no album, year "2001" and url "a.mp3" give "Song (A, 2001) a.mp3".
     * Without a title only the url is used. With no item, or with neither title nor url, the result
     * is empty.
     */
    private String describeTrack(AudioItem item) {
        String s;
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                s = title;
                if (hasArtist || hasAlbum || hasYear) {
                    s += " (";
                    if (hasArtist) {
                        s += artist;
                        if (hasAlbum) {
                            s += ", " + album;
                        }
                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasAlbum) {
                        s += album;
                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasYear) {
                        s += year;
                    }
                    s += ")";
                }

                if (item.hasUrl()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += item.url;
                }
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    s = item.url;
                } else {
                    s = "";
                }
            }
        } else {
            s = "";
        }
        return s.length() > 0 ? getString(R.string.listening_to, s) : "";
    }

    /**
     * Runs a ringtone, notification or alarm action once storage write permission is held. It
     * first records the request code and row so the permission callback or dialog can pick them
     * up. With permission already granted it acts at once: request code 3 for row 5, for example,
     * calls setRingtone(5, ALARM_TYPE).
     */
    private void setAsSoundWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // The confirm dialog uses one listener for both buttons, and which
                                // tells them apart: -1 is DialogInterface's positive button and -2
                                // its negative one.
                                switch (which) {
                                    case -1:
                                        // The pending request code is passed as the permission
                                        // request code, so onRequestPermissionsResult can tell
                                        // which sound type was asked for.
                                        ActivityCompat.requestPermissions(Audio282825.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case -2:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No rationale is needed, so the system prompt is shown directly and the answer
                // arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Only codes 1, 2 and 3 act; any other code does nothing, and the pending values are
            // still cleared below.
            switch (requestCode) {
                case 1:
                    setRingtone(trackIndex, RINGTONE_TYPE);
                    break;
                case 2:
                    setRingtone(trackIndex, NOTIFICATION_TYPE);
                    break;
                case 3:
                    setRingtone(trackIndex, ALARM_TYPE);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. maxAge goes out as the
     * MAX_AGE_MILLISECS extra, and the outcome comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent =
                new Intent("com.weltavik.sdfasfawetqads.Audio282825.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Audio282825_PlaylistManager.class);

        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME",
                "Audio282825_playlist.json");
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);

        startService(intent);
    }

    /**
     * Shows fetched stream info for an item. It is reached from TrackInfoFetchListener.onFetched
     * and from onPrepareDialog with TrackInfo2.empty(). The task and pending item are cleared at
     * once, and the dialog work is posted to uiHandler so it runs on the main thread whatever
     * thread delivered the result.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        infoTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog is shown, so the two
                    // are never up together.
                    Audio282825.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // The empty marker is compared by identity, so only that exact instance counts
                    // as no info and leaves the shoutcast section empty.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String newLine = System.getProperty("line.separator");
                        final int length = trackInfo.getNowPlaying().length();
                        if (length > 0) {
                            // With a now-playing line, the title becomes the item title, a blank
                            // line, then that text, joined by the platform line separator.
                            trackInfoTitle = item.title + newLine + newLine + trackInfo.getNowPlaying();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Builds five lines: online or offline, current and unique listeners, peak
                        // listeners, maximum listeners, and bitrate.
                        trackInfoShoutcast =
                                new StringBuilder()
                                        .append(trackInfo.online != 0 ?
                                                getString(R.string.metadata_status_online) :
                                                getString(R.string.metadata_status_offline))
                                        .append(newLine)
                                        .append(getString(R.string.metadata_current_listeners,
                                                trackInfo.currentListeners,
                                                trackInfo.uniqueListeners))
                                        .append(newLine)
                                        .append(getString(R.string.metadata_peak_listeners,
                                                trackInfo.peakListeners))
                                        .append(newLine)
                                        .append(getString(R.string.metadata_max_listeners,
                                                trackInfo.maxListeners))
                                        .append(newLine)
                                        .append(getString(R.string.metadata_bitrate,
                                                trackInfo.bitrate))
                                        .toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream info carries no artist, album or year, so those sections are hidden
                    // by the empty values.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog then calls onPrepareDialog, which copies the fields set above
                    // into the dialog's views.
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Sets the shuffle button's look. SHUFFLE only retints with the active color and keeps the
     * current drawable; every other mode restores the shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to this playlist and to the service's playlist, redraws the indicator
     * and stores the mode under PLAYLIST_MODE for getShuffleMode to read. The toast appears only
     * for a non-empty message; the menu items pass null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // The service playlist is shuffled only when its tracks differ from this
                    // playlist's, which was shuffled just above.
                    if (!servicePlaylist.hasSameTracks(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs =
                getSharedPreferences("com.weltavik.sdfasfawetqads.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getShuffleMode call right after sees the new
                // value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat button's icon and tint: OFF uses the repeat icon with the inactive tint,
     * ONE_TRACK the repeat-one icon with the active tint, and ALL_TRACKS the repeat icon with the
     * active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service and this playlist, redraws the indicator and stores it
     * under REPEAT_MODE. Each step is skipped on its own when its target is null, so the stored
     * preference still changes before the service connects.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs =
                getSharedPreferences("com.weltavik.sdfasfawetqads.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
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
     * Shows an OK/Cancel dialog with one click listener for both buttons; the cancel listener
     * covers dismissals by back press or by touching outside.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener
                                           onClickListener,
                                   DialogInterface.OnCancelListener
                                           onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Shows the pause button only when isPlaying is true and the service is playing this playlist;
     * otherwise the play button shows. Both buttons are looked up lazily and skipped if the layout
     * lacks them.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        final boolean playingThisPlaylist = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton =
                    (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton =
                    (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a connected cache service, a non-empty uri, and a file at the path the cache
     * service maps that uri to.
     */
    private boolean cachedFileExists(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * True for any non-null url other than the one stored in lastHtml. For example, after a read
     * error on url X, hasNewHtml(X) is false, so onPrepareDialog shows empty info instead of
     * fetching again.
     */
    private boolean hasNewHtml(String html) {
        return (html != null) && !html.equals(lastHtml);
    }

    /**
     * Null or empty messages are ignored. Later messages update the text of the same Toast and
     * show it again.
     */
    private void showToast(String message) {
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

    /**
     * Asks the user to allow system-settings writes before any sound can be set. OK opens the
     * system screen for this package, and its result returns to onActivityResult with
     * REQUEST_CODE_WRITE_SETTINGS, which resumes from the pending values recorded here. Cancel and
     * dismiss clear them.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -1:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.weltavik.sdfasfawetqads"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            case -2:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist updatedPlaylist) {
        if (audioService != null && updatedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // A service playlist that neither matches this screen's playlist nor is the same
                // as the updated one is left alone, and the service keeps playing its own list.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(updatedPlaylist)) {
                        return;
                    }
                    // The service's own index is kept only if it still points at the item the
                    // service is playing. Otherwise the item is searched in the updated list,
                    // first as an item and then through indexOfTitle with its url.
                    int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
                    if (servicePlaylistIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(servicePlaylistIndex),
                                    audioService.getCurrentItem())) {
                        final AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            servicePlaylistIndex = updatedPlaylist.indexOf(serviceItem);
                            if (servicePlaylistIndex == -1) {
                                servicePlaylistIndex = updatedPlaylist.indexOfTitle(serviceItem.url);
                            }
                        } else {
                            servicePlaylistIndex = -1;
                        }
                    }
                    // An index that is invalid, such as -1 when nothing matched, leaves the
                    // updated playlist's current index unchanged.
                    if (updatedPlaylist.isValidIndex(servicePlaylistIndex)) {
                        updatedPlaylist.setCurrentIndex(servicePlaylistIndex);
                    }
                }
                // The new list carries over the service's playback state so rows show as playing
                // or paused correctly.
                updatedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(updatedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Looks up the total time view on first use and writes the text; it does nothing if the layout
     * has no such view.
     */
    private void setTotalTime(String timeStr) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeStr);
        }
    }

    /**
     * Tints the player controls. A themeColor of -1 derives the active color from the toolbar
     * theme's control color; any other value is used as is. The inactive color starts equal to the
     * active one and is then derived from it through the toolbar theme. onCreate passes -1 and
     * onToolbarSwatchReady passes the swatch's primary color.
     */
    private void applyThemeColors(int themeColor) {
        if (themeColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttrId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getControlColor(ThemeUtils.getStyle(this, toolbarTheme));
            }
        } else {
            activeColor = themeColor;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveAttrId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getStyle(this, toolbarTheme), activeColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeColor);
        }
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(activeColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator =
                (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // The shuffle and repeat indicators start with the inactive tint; the update methods
            // for each mode later retint them.
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime =
                (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Starts SetRingtoneService for one playlist row, carrying the item, the playlist folder and
     * the sound type. It refuses with a long toast when external storage is not mounted, there is
     * no playlist, the row is invalid, the item is a live stream, or a ringtone is asked for on a
     * device without phone service.
     */
    private void setRingtone(int index, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    // A live stream is refused for every type, with the message naming the type,
                    // for example the ringtone label for RINGTONE_TYPE.
                    if (item.type.isLive()) {
                        Toast
                                .makeText(this,
                                        getString(R.string.unable_to_set_live_stream,
                                                getTypeName(ringtoneType)),
                                        Toast.LENGTH_LONG)
                                .show();
                    } else if (!hasPhoneService() && ringtoneType == RINGTONE_TYPE) {
                        Toast
                                .makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                    } else {
                        Intent setRingtoneIntent =
                                new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent
                                .putExtra("com.weltavik.sdfasfawetqads.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent
                                .putExtra("com.weltavik.sdfasfawetqads.SetRingtoneService.AUDIO_FOLDER",
                                        playlist.folder);
                        setRingtoneIntent
                                .putExtra("com.weltavik.sdfasfawetqads.SetRingtoneService.RINGTONE_TYPE",
                                        ringtoneType);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast
                            .makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast
                        .makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast
                    .makeText(this,
                            getString(R.string.unable_to_set_no_external_storage,
                                    getTypeName(ringtoneType)),
                            Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Looks up the current time view on first use and writes the text; it does nothing if the
     * layout has no such view.
     */
    private void setCurrentTime(String timeStr) {
        if (currentTimeView == null) {
            currentTimeView =
                    (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeStr);
        }
    }

    /**
     * Plays a row. It makes that row current, hands the playlist to the service with autoplay off,
     * and sends the service its play action with the row as TRACK_INDEX. The item is read from the
     * adapter, so with no adapter or an out-of-range row nothing is sent. It relies on
     * playlistView being set in onCreate.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter =
                (PlaylistAdapter) playlistView.getAdapter();
        final AudioItem item;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        } else {
            item = null;
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent =
                        new Intent(audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass());

                intent.putExtra("com.weltavik.sdfasfawetqads.extra.TRACK_INDEX",
                        index);
                startService(intent);

                // Clearing the cached title view makes updateSeekBar call setTrackTitle with the
                // service's title.
                trackTitleView = null;

                // If not yet bound, the same play intent is used to bind, and onServiceConnected
                // updates the seek bar once connected.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent,
                            serviceConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }

            }
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a sound type to its label string; any value other than the three types throws
     * IllegalArgumentException, so callers pass only those constants.
     */
    private String getTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RINGTONE_TYPE:
                return getString(R.string.ringtone);
            case NOTIFICATION_TYPE:
                return getString(R.string.notification_sound);
            case ALARM_TYPE:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException(
                        "Invalid type: " +
                                ringtoneType);
        }
    }

    /**
     * Remembers the title in statusText even when the view is missing, so it can be saved and
     * compared later.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView =
                    (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service. An empty
     * expander-built playlist with the current modes is placed in the manager first, then EXPAND
     * is sent with the array ids and SAVE_AFTER_EXPANDING true. The answer arrives as
     * PLAYLIST_EXPANDED or ERROR, and both stop the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent =
                new Intent("com.weltavik.sdfasfawetqads.Audio282825.PlaylistManager.action.EXPAND",
                        null,
                        getApplicationContext(),
                        Audio282825_PlaylistManager.class);
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.id = "Audio282825/playlist_768761_703316_282825";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClass = getClass().getName();
        Audio282825_PlaylistManager.setPlaylist(expander.build());

        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio282825_track_files);
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio282825_track_titles);
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio282825_track_descriptions);
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio282825_track_types);
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME",
                "Audio282825_playlist.json");
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Binds the playlist to the list. The first call creates the adapter with this activity as
     * click and menu listener, and later calls only swap its playlist. It then scrolls back to the
     * row savePosition stored, and runs any deferred start.
     */
    private void refreshList() {
        if (playlistView != null) {
            RecyclerView.Adapter adapter =
                    playlistView.getAdapter();
            if (adapter == null) {
                adapter =
                        new PlaylistAdapter(this,
                                this,
                                this,
                                playlist,
                                R.layout.audio_list_row_audio282825);

                playlistView.setAdapter(adapter);
            } else {
                PlaylistAdapter audioListAdapter =
                        (PlaylistAdapter) adapter;
                if (audioListAdapter != null) {
                    audioListAdapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs =
                    getPreferences(0);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (needsRefresh && playlist != null && audioService != null) {
                boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Reads as stopped, or paused on another playlist. For example, if the service is
                // paused on this same playlist, nothing starts, but needsRefresh is still cleared.
                if (audioService.isStopped() ||
                        audioService.isPaused() &&
                                !currentPlaylist) {
                    playTrackAt(0);
                }
                needsRefresh = false;
            }
        }
    }

    /**
     * Reads the repeat mode stored under REPEAT_MODE, defaulting to OFF when none is stored.
     * Because getString returns that default, the fallback to the playlist or service only applies
     * when no preferences object is returned. A stored name that is not a RepeatMode makes valueOf
     * throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs =
                getSharedPreferences("com.weltavik.sdfasfawetqads.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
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

    /**
     * Reads the shuffle mode stored under PLAYLIST_MODE, defaulting to SEQUENTIAL, with the same
     * fallback order and valueOf behaviour as getRepeatMode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs =
                getSharedPreferences("com.weltavik.sdfasfawetqads.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row under listIndex in this activity's private preferences,
     * which refreshList reads back, along with the playlist's player state and current track. -1,
     * meaning no fully visible row, is stored as 0.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * True only when both the service and a playlist exist and the service's playlist is the same
     * as this one; the controls and receivers depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no runtime check for writing system settings, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager is treated as having phone service; only an explicit
     * PHONE_TYPE_NONE counts as none.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view as the busy indicator, or, if the menu is not built
     * yet, leaves startProgressPending set for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    /**
     * Syncs the seek bar, times, title and buttons with the service. The bar is enabled only while
     * the service plays this playlist. Its maximum is the service duration, and position and
     * duration show through TimeFormatter or as 0:00 when -1. While playing, it schedules
     * progressUpdater to keep the bar moving.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int percent = audioService.getPosition();
                    if (percent != -1) {
                        seekBar.setProgress(percent);
                        setCurrentTime(
                                TimeFormatter.format(
                                        percent));
                    } else {
                        percent = 0;
                        seekBar.setProgress(percent);
                        setCurrentTime("0:00");
                    }
                    final int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(
                                TimeFormatter.format(
                                        duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener seeks only for changes the user makes, and only when the service is
                // on this playlist; the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                                                        boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(
                                    TimeFormatter.format(
                                            progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Places the current playlist in the manager's shared slot, then asks the manager service to
     * write it to this screen's playlist file.
     */
    private void savePlaylist() {
        Intent intent =
                new Intent("com.weltavik.sdfasfawetqads.Audio282825.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Audio282825_PlaylistManager.class);
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME",
                "Audio282825_playlist.json");

        Audio282825_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative indexes are ignored; any other row starts playing through playTrackAt.
     */
    @Override
    public final void onItemClick(int index) {
        if (index >= 0) {
            playTrackAt(index);
            String eventName = getEventName();
            String activityName = getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a row's long-press menu. Each entry's group is its action and its item id is the row
     * position, which onContextItemSelected uses as the playlist index. Rows with no item get a
     * generic header and no track info entry, and the ringtone entry needs phone service.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(CONTEXT_MENU_TRACK_INFO,
                            position,
                            0,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(
                            R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled) {
                    if (hasPhoneService()) {
                        menu.add(CONTEXT_MENU_RINGTONE,
                                position,
                                0,
                                R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationEnabled) {
                    menu.add(CONTEXT_MENU_NOTIFICATION,
                            position,
                            0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(CONTEXT_MENU_ALARM,
                            position,
                            0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(CONTEXT_MENU_SHARE,
                            position,
                            0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio282825_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * On return from the write-settings screen, permission now granted resumes the pending action
     * through the storage permission step, but only if both pending values are set; otherwise the
     * pending values are dropped. Other request codes go straight to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        final boolean canWriteSettings;
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS:
                canWriteSettings = canWriteSettings();
                if (canWriteSettings) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setAsSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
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
     * Handles the player buttons. Previous and next go to the service when it is playing this
     * playlist; otherwise they only move this playlist's current row and redraw the list. Shuffle
     * toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
     * back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Play hands over this playlist and starts from its current index, or from
                        // 0 when there is no playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        Intent playIntent =
                                new Intent(audioService.getPlayAction(),
                                        null,
                                        this,
                                        audioService.getClass());

                        int startIndex;
                        if (playlist != null) {
                            startIndex =
                                    playlist.getCurrentIndex();
                        } else {
                            startIndex = 0;
                        }
                        playIntent.putExtra("com.weltavik.sdfasfawetqads.extra.TRACK_INDEX",
                                startIndex);
                        playIntent.putExtra("com.weltavik.sdfasfawetqads.extra.PLAYER_TYPE",
                                0);
                        startService(playIntent);

                        String eventName = getEventName();
                        String activityName = getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent =
                                new Intent(audioService.getPauseAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        Intent previousIntent =
                                new Intent(audioService.getPrevAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                        startService(previousIntent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter =
                                    playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast
                                    .makeText(this,
                                            R.string.error_no_playlist,
                                            Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent nextIntent =
                                new Intent(audioService.getNextAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                        startService(nextIntent);
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter =
                                    playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast
                                    .makeText(this,
                                            R.string.error_no_playlist,
                                            Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode) {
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
                    }
                    break;
            }
        }
    }

    /**
     * Runs the action picked from a row's menu, using the group as the action and the item id as
     * the row. Sound actions first need settings-write access, then storage permission. Unknown
     * groups and a -1 id go to the superclass, and every handled group returns true even when its
     * guards stop it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean contextItemSelected;
        int id = item.getItemId();
        if (id != -1) {
            switch (item.getGroupId()) {
                case CONTEXT_MENU_RINGTONE:
                    if (ringtoneEnabled) {
                        // The write-settings check comes first; if it is denied, the storage
                        // permission request is deferred until onActivityResult.
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(CONTEXT_MENU_RINGTONE, id);
                        } else {
                            requestWriteSettings(CONTEXT_MENU_RINGTONE, id);
                        }
                    }
                    break;
                case CONTEXT_MENU_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(CONTEXT_MENU_NOTIFICATION, id);
                        } else {
                            requestWriteSettings(CONTEXT_MENU_NOTIFICATION, id);
                        }
                    }
                    break;
                case CONTEXT_MENU_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(CONTEXT_MENU_ALARM, id);
                        } else {
                            requestWriteSettings(CONTEXT_MENU_ALARM, id);
                        }
                    }
                    break;
                case CONTEXT_MENU_SHARE:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem shareItem;
                            // The id is a row position from onCreateItemContextMenu, used directly as
                            // a playlist index.
                            shareItem = playlist.getItem(id);
                            if (shareItem != null) {
                                String trackDescription = describeTrack(shareItem);
                                int descLength = trackDescription.length();
                                // With no usable title or url, the share text falls back to the
                                // listening_to string around the app name.
                                if (descLength == 0) {
                                    String appName =
                                            AppUtils.getAppName(this, themeColor);
                                    trackDescription =
                                            getString(R.string.listening_to, appName);
                                }
                                shareIntent =
                                        new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT,
                                        trackDescription);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case CONTEXT_MENU_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem infoItem = playlist.getItem(id);
                        if (infoItem != null) {
                            boolean isLiveStream = infoItem.type.isLive();
                            // Setting pendingItem before showDialog is required: onPrepareDialog
                            // reads it to choose and start the fetch task.
                            pendingItem = infoItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case CONTEXT_MENU_CACHE_ADD:
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(id);
                        if (cacheItem != null) {
                            if (cacheItem.isCacheable()) {
                                if (!cacheItem.type.isLive()) {
                                    if (cacheService != null) {
                                        // Adding and queueing differ only in the last argument,
                                        // which the intent fallback sends as the AUTOPLAY extra:
                                        // true here and false for queueing.
                                        cacheService.startDownload(cacheItem.url,
                                                false,
                                                true);
                                    } else {
                                        // With no bound cache service, the request goes to
                                        // AudioCacheService as a DOWNLOAD intent carrying the url.
                                        Intent cacheIntent =
                                                new Intent("com.weltavik.sdfasfawetqads.AudioCache.action.DOWNLOAD",
                                                        null,
                                                        getApplicationContext(),
                                                        AudioCacheService.class);

                                        cacheIntent.putExtra("com.weltavik.sdfasfawetqads.extra.FROM_URI",
                                                cacheItem.url);
                                        cacheIntent.putExtra("com.weltavik.sdfasfawetqads.extra.AUTOPLAY",
                                                true);
                                        startService(cacheIntent);
                                    }
                                    String eventName = getEventName();
                                    String activityName = getActivityTitleForAnalytics();
                                }
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_CACHE_QUEUE:
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(id);
                        if (cacheItem != null) {
                            if (cacheItem.isCacheable()) {
                                if (!cacheItem.type.isLive()) {
                                    if (cacheService != null) {
                                        cacheService.startDownload(cacheItem.url,
                                                false,
                                                false);
                                    } else {
                                        Intent cacheIntent =
                                                new Intent("com.weltavik.sdfasfawetqads.AudioCache.action.DOWNLOAD",
                                                        null,
                                                        getApplicationContext(),
                                                        AudioCacheService.class);

                                        cacheIntent.putExtra("com.weltavik.sdfasfawetqads.extra.FROM_URI",
                                                cacheItem.url);
                                        cacheIntent.putExtra("com.weltavik.sdfasfawetqads.extra.AUTOPLAY",
                                                false);
                                        startService(cacheIntent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_CACHE_STOP:
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem cacheItem = playlist.getItem(id);
                            if (cacheItem != null) {
                                cacheService.cancelDownload(cacheItem.url);
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_PLAY:
                    playTrackAt(id);
                    String eventName = getEventName();
                    String activityName = getActivityTitleForAnalytics();
                    break;
                case CONTEXT_MENU_GO_TO:
                    playTrackAt(id);
                    eventName = getEventName();
                    activityName = getActivityTitleForAnalytics();
                    break;
                case CONTEXT_MENU_PAUSE:
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSameAs(audioService.getPlaylist())) {
                                // Pause and stop act only when the service is on this playlist and
                                // the row is selectable.
                                if (playlist.isSelectable(id)) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoPlay(false);

                                    Intent pmsIntent =
                                            new Intent(audioService.getPauseAction(),
                                                    null,
                                                    this,
                                                    audioService.getClass());
                                    startService(pmsIntent);
                                }
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_STOP:
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSameAs(audioService.getPlaylist())) {
                                if (playlist.isSelectable(id)) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoPlay(false);

                                    Intent playIntent =
                                            new Intent(audioService.getStopAction(),
                                                    null,
                                                    this,
                                                    audioService.getClass());
                                    startService(playIntent);
                                }
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_RESTART:
                    boolean par = false;
                    if (audioService != null) {
                        if (playlist != null) {
                            // Restart rewinds the service and resets the stored cache progress for
                            // the row when the service is on this playlist. Otherwise it only
                            // resets cache progress, and the list is redrawn whenever either
                            // happened.
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isSelectable(id)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);

                                audioService.seekTo(0);

                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getUrlAt(id), 0);
                                }
                                par = true;
                            } else if (cacheService != null) {
                                cacheService.setProgress(playlist.getUrlAt(id), 0);
                                par = true;
                            }
                            if (par) {
                                RecyclerView.Adapter adapter =
                                        playlistView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_DELETE_CACHED_FILE:
                    if (playlist != null) {
                        AudioItem deleteItem = playlist.getItem(id);
                        if (deleteItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(deleteItem.url);
                            } else {
                                // With no bound cache service, deletion goes to AudioCacheService
                                // as a DELETE intent carrying the url.
                                Intent cacheIntent =
                                        new Intent("com.weltavik.sdfasfawetqads.AudioCache.action.DELETE",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                cacheIntent.putExtra("com.weltavik.sdfasfawetqads.extra.FROM_URI",
                                        deleteItem.url);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            contextItemSelected = true;
        } else {
            contextItemSelected = super.onContextItemSelected(item);
        }
        return contextItemSelected;
    }

    /**
     * Wires the screen's controls and list, restores the dialog and menu state, and sets up the
     * playlist. If the manager is not already loading, expandable playlists are loaded through it
     * and plain ones are built from the resource arrays here. If it is loading, only the flags are
     * restored and the animation resumes when it is expanding. Service binding waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio282825_activity_title);

        ViewStub musicControlsStub =
                (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            // The player controls come from a ViewStub; if inflation returns no view, the stub is
            // hidden.
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControls = musicControlsStub.inflate();
            if (musicControls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton =
                    (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton =
                    (ImageButton) findViewById(R.id.pause);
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
        ImageButton shuffleIndicator =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator =
                (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // playlistView is dereferenced without a null check here and in playTrackAt, refreshList
        // and the receivers, so the layout must contain the recycler view.
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppUtils.getThemeColor(this);
        }
        boolean isGettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                isGettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        needsRefresh = false;

        // The manager is asked only when it is not already loading, so a recreated activity does
        // not start a second load.
        if (!Audio282825_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.hasExpandableTracks(this,
                    R.array.Audio282825_track_types,
                    R.array.Audio282825_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge;
                // With a track info dialog open or pending, the load is sent a max age of 0;
                // otherwise one day, 24 × 60 × 60 × 1000 = 86,400,000 ms.
                if (showingTrackInfo || isGettingTrackInfo) {
                    maxAge = 0L;
                } else {
                    maxAge = 24 * 60 * 60 * 1000L;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.id = "Audio282825/playlist_768761_703316_282825";
                // Non-expandable tracks are built synchronously from the four arrays, with the
                // stored modes, and shown at once.
                expander =
                        expander
                                .withTracks(this,
                                        R.array.Audio282825_track_files,
                                        R.array.Audio282825_track_titles,
                                        R.array.Audio282825_track_descriptions,
                                        R.array.Audio282825_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClass = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // On a fresh start during a load, expandability is computed again; after recreation,
            // the saved flags are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasExpandableTracks(this,
                        R.array.Audio282825_track_types,
                        R.array.Audio282825_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio282825_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attachBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * Creates the two managed dialogs. The info dialog's view is kept in infoDialogView for
     * onPrepareDialog to fill, and OK or cancel clear showingTrackInfo. Cancelling the progress
     * dialog cancels any running fetch and drops the pending item.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                infoDialogView = inflater
                        .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(infoDialogView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog =
                        new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    pendingItem = null;
                                    Audio282825.this
                                            .removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * Builds the options menu. The share item is pinned to the toolbar or removed by
     * shareMenuEnabled. The refresh item is kept only when needRefreshAction is set, and a pending
     * refresh animation starts once that item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any info fetch and drops the service reference; the bindings were already released
     * in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;
    }

    /**
     * Handles toolbar and menu actions. Items that leave the result false fall through to the
     * superclass, including both shuffle items, and the repeat items return true only when a
     * playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean optionItemSelected;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshList can return to it
                // when the expanded list arrives.
                savePosition();
                expandPlaylist();
                String eventName = getEventName();
                String activityName = getActivityTitleForAnalytics();
                optionItemSelected = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent =
                            new Intent(audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(stopIntent);
                }
                optionItemSelected = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        null);
                optionItemSelected = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        null);
                optionItemSelected = false;
                break;
            case R.id.repeat_mode_off:
                optionItemSelected = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            null);
                    optionItemSelected = true;
                }
                break;
            case R.id.repeat_mode_single:
                optionItemSelected = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            null);
                    optionItemSelected = true;
                }
                break;
            case R.id.repeat_mode_all:
                optionItemSelected = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            null);
                    optionItemSelected = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                optionItemSelected = true;
                break;
            case R.id.share:
                String shareText = "";
                // A prepared service provides the now-playing title, unless it is the no_track
                // string, plus the current url. Otherwise the text is built from this playlist's
                // current item, and with none of these the app name is used.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlayingText = audioService.getTrackTitle();
                    if (nowPlayingText != null &&
                            nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(getString(R.string.no_track))) {
                        shareText =
                                getString(R.string.listening_to,
                                        nowPlayingText);
                    }
                    final AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.hasUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item1.url;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        shareText = describeTrack(playlist.getCurrentItem());
                    }
                }
                if (shareText.length() == 0) {
                    String appName =
                            AppUtils.getAppName(this, themeColor);
                    shareText = getString(R.string.listening_to, appName);
                }
                Intent shareIntent =
                        new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                optionItemSelected = true;
                break;
            default:
                optionItemSelected = false;
                break;
        }
        if (!optionItemSelected) {
            optionItemSelected = super.onOptionsItemSelected(item);
        }
        return optionItemSelected;
    }

    /**
     * The list position is saved on every pause, so it is in place before any reload or expand.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePosition();
        retainingInstance = false;
    }

    /**
     * Fills a managed dialog each time it is shown. For the info dialog, each section shows only
     * when its field is non-empty, and the description restores the saved scroll offset. For the
     * progress dialog, this starts the fetch for pendingItem, or reports failure when it is null.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo) {
                    if (infoDialogView != null) {
                        TextView titleText = (TextView) infoDialogView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                titleText.setText(trackInfoTitle);
                            } else {
                                titleText.setText(getString(R.string.track_has_no_title));
                            }
                        }
                        final View artistHeading = infoDialogView.findViewById(R.id.artist_heading);
                        final View artistLine = infoDialogView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) infoDialogView.findViewById(R.id.artist_text);
                        boolean hasArtist = (trackInfoArtist != null && trackInfoArtist.length() > 0);
                        if (hasArtist) {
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
                        final View albumHeading = infoDialogView.findViewById(R.id.album_heading);
                        final View albumLine = infoDialogView.findViewById(R.id.album_line);
                        TextView albumText = (TextView) infoDialogView.findViewById(R.id.album_text);
                        boolean hasAlbum = (trackInfoAlbum != null && trackInfoAlbum.length() > 0);
                        if (hasAlbum) {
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
                        final View yearHeading = infoDialogView.findViewById(R.id.year_heading);
                        final View yearLine = infoDialogView.findViewById(R.id.year_line);
                        TextView yearText = (TextView) infoDialogView.findViewById(R.id.year_text);
                        boolean hasYear = (trackInfoYear != null && trackInfoYear.length() > 0);
                        if (hasYear) {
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
                        final View shoutcastHeading = infoDialogView.findViewById(R.id.shoutcast_heading);
                        final View shoutcastLine = infoDialogView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);
                        boolean hasShoutcast = (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0);
                        if (hasShoutcast) {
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
                        final View descriptionHeading =
                                infoDialogView.findViewById(R.id.description_heading);
                        final View descriptionLine =
                                infoDialogView.findViewById(R.id.description_line);
                        TextView descriptionText =
                                (TextView) infoDialogView.findViewById(R.id.description_text);
                        boolean hasDescription = (trackInfoDescription != null &&
                                trackInfoDescription.length() > 0);
                        if (hasDescription) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);
                                final ScrollView scrollView =
                                        (ScrollView) infoDialogView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Scrolling is posted so it runs after the new text has been
                                    // laid out; scrolling immediately could be clamped to the old
                                    // height.
                                    scrollView.post(
                                            new Runnable() {
                                                @Override
                                                public final void run() {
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
                break;
            case DIALOG_GETTING_TRACK_INFO:
                if (pendingItem != null) {
                    // Live streams go through MetadataTask unless their url is the one that last
                    // failed, which skips straight to empty info.
                    if (pendingItem.type.isLive()) {
                        final AudioItem item = pendingItem;
                        if (hasNewHtml(item.url)) {
                            pendingItem = item;
                            MetadataTask metadataTask = new MetadataTask(new TrackInfoFetchListener(this, item));
                            infoTask = metadataTask;
                            metadataTask.execute(new String[]{item.url});
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        final AudioItem item = pendingItem;
                        pendingItem = item;
                        TrackInfoListener listener =
                                new TrackInfoListener() {
                                    @Override
                                    public final void onTrackInfo(TrackInfo result) {
                                        // Each result is wrapped in a TrackInfoReadyListener so
                                        // the dialog fields are filled for the item that was
                                        // requested.
                                        new TrackInfoReadyListener(Audio282825.this, item).onTrackInfo(result);
                                    }
                                };
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            infoTask = assetTask;
                            try {
                                String url = item.url;
                                // Asset paths are prefixed with the playlist folder when one is
                                // set; for example, folder "music" and url "a.mp3" open
                                // "music/a.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    url = folder + "/" + url;
                                }
                                AssetFileDescriptor fileDescriptor = getAssets().openFd(url);
                                assetTask.execute(new AssetFileDescriptor[]{fileDescriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;

                                if (uiHandler != null) {
                                    uiHandler.post(
                                            new Runnable() {
                                                @Override
                                                public final void run() {
                                                    Audio282825.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                    new AlertDialog.Builder(Audio282825.this)
                                                            .setMessage(getString(R.string.could_not_get_metadata_for,
                                                                    item.title))
                                                            .create()
                                                            .show();
                                                }
                                            });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            infoTask = remoteTask;
                            remoteTask.execute(new String[]{item.url});
                        }
                    }
                } else {
                    if (uiHandler != null) {
                        uiHandler.post(
                                new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio282825.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        new AlertDialog.Builder(Audio282825.this)
                                                .setMessage(getString(R.string.could_not_get_metadata))
                                                .create()
                                                .show();
                                    }
                                });
                    }
                }
                break;
        }
    }

    /**
     * Checks the submenu items that match the stored shuffle and repeat modes, so the menu
     * reflects the preferences rather than the service. Unknown repeat values check the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleModeSubmenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeSubmenu != null) {
                boolean shuffleOff = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL);
                MenuItem offOrOn =
                        shuffleModeSubmenu.findItem(shuffleOff ? R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on);
                if (offOrOn != null) {
                    offOrOn.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu subMenu = repeatModeMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int resId;
                switch (repeatMode) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem mode = subMenu.findItem(resId);
                if (mode != null) {
                    mode.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the context menu group ids, and the row comes from pendingTrackIndex. Only
     * a granted first result acts, and the pending values are cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RINGTONE_TYPE);
                }
                break;
            case CONTEXT_MENU_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, NOTIFICATION_TYPE);
                }
                break;
            case CONTEXT_MENU_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, ALARM_TYPE);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists it resumes ads and reloads based on the manager's status: an
     * expanded list is rebuilt with expandPlaylist, and a saved one is loaded with a one-day max
     * age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio282825_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }

        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag stays true until the next onPause clears it.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what is needed to rebuild the track info dialogs and the menu state after recreation.
     * The scroll offset is read from the live dialog only while it is showing, so otherwise no
     * offset is saved and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (infoDialogView != null) {
                View scrollView = infoDialogView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY",
                            trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the receivers each time the screen becomes visible, then
     * syncs the seek bar. Binding is skipped while a bind is already held or requested, and each
     * receiver is registered only if it is not already present.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!cacheBound) {
            // The flag holds bindService's return value, so a failed bind can be retried on the
            // next start; the connection sets it to true again once connected.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The audio service is bound with its START action and the same PLAYER_TYPE extra that
            // the play button sends.
            Intent serviceIntent =
                    new Intent("com.weltavik.sdfasfawetqads.audio.action.START",
                            null,
                            this,
                            AudioService.class);

            serviceIntent.putExtra("com.weltavik.sdfasfawetqads.extra.PLAYER_TYPE",
                    0);
            bindService(serviceIntent,
                    serviceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter audioFilter =
                    new IntentFilter("com.weltavik.sdfasfawetqads.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.weltavik.sdfasfawetqads.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.weltavik.sdfasfawetqads.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.weltavik.sdfasfawetqads.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.weltavik.sdfasfawetqads.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter =
                    new IntentFilter("com.weltavik.sdfasfawetqads.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.weltavik.sdfasfawetqads.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter =
                    new IntentFilter("com.weltavik.sdfasfawetqads.Audio282825.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.weltavik.sdfasfawetqads.Audio282825.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.weltavik.sdfasfawetqads.Audio282825.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.weltavik.sdfasfawetqads.Audio282825.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.weltavik.sdfasfawetqads.Audio282825.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless a save is already running. It then cancels the cache
     * task, unbinds both services, unregisters the receivers, drops cached views, stops the blink
     * with the time left visible, and ends the refresh animation, so each onStart begins from a
     * clean state.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio282825_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (serviceBound || serviceBindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        trackTitleView = null;
        seekBar = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        stopRefreshAnimation();
    }

    /**
     * A vibrant color of -1 leaves the controls background unchanged; the primary color always
     * re-tints the controls through applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int primaryColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(primaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Mirrors the service's broadcasts in the controls, but only while the service is on this
     * playlist. Broadcasts about another playlist are dropped, so this screen's controls stay
     * idle.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.weltavik.sdfasfawetqads.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName =
                            intent.getStringExtra("com.weltavik.sdfasfawetqads.extra.STATE");
                    int playerType =
                            intent.getIntExtra("com.weltavik.sdfasfawetqads.extra.PLAYER_TYPE",
                                    0);
                    // valueOf requires the STATE extra to name a PlaybackState exactly; a missing
                    // or unknown name throws.
                    AudioService.PlaybackState state =
                            AudioService.PlaybackState
                                    .valueOf(stateName);
                    switch (state) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar =
                                        (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // A stop clears the title unless it already shows the no_track text.
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                    }

                    // After any state change, the list is redrawn so rows can show the new
                    // playback state.
                    RecyclerView.Adapter adapter =
                            playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.weltavik.sdfasfawetqads.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.weltavik.sdfasfawetqads.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.weltavik.sdfasfawetqads.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText =
                            intent.getStringExtra(
                                    "com.weltavik.sdfasfawetqads.extra.NOW_PLAYING_TEXT");
                    // An empty now-playing text shows the no_track string. While the service is
                    // stopped, a non-empty text is replaced by "" unless the title already shows
                    // no_track.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText =
                                getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.weltavik.sdfasfawetqads.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.weltavik.sdfasfawetqads.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.weltavik.sdfasfawetqads.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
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
            } else if ("com.weltavik.sdfasfawetqads.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the manager's results. A loaded or expanded playlist replaces this one, takes the
     * stored shuffle and repeat modes, goes to the service, and refreshes the list and indicators.
     * A failed load falls back to expanding, and an expand error stops the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean currentPlaylist = false;
            if ("com.weltavik.sdfasfawetqads.Audio282825.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it tells whether the service
                // had no playlist or was on the previous one; in either case the service takes the
                // new one.
                currentPlaylist =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist updatedPlaylist = Audio282825_PlaylistManager.getPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A freshly loaded list is written back at once through the manager; the
                    // expanded branch instead relies on SAVE_AFTER_EXPANDING sent with the expand
                    // request.
                    savePlaylist();

                    if (currentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            AudioService.PlaybackState state = audioService.getState();
                            if (state == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.weltavik.sdfasfawetqads.Audio282825.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.weltavik.sdfasfawetqads.Audio282825.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                currentPlaylist =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist updatedPlaylist = Audio282825_PlaylistManager.getPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (currentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.weltavik.sdfasfawetqads.Audio282825.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.weltavik.sdfasfawetqads.Audio282825.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status =
                        intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf requires the STATUS extra to be a PlaylistStatus name; only
                    // ERROR_EXPANDING acts, by stopping the animation.
                    PlaylistStatus statusCode = PlaylistStatus.valueOf(status);
                    switch (statusCode) {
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
     * Reconciles the cache service's per-track state with the playlist and the player on a
     * background thread, then redraws the list if anything changed. Its activity field must be set
     * before execute. The loop checks isCancelled on every row, so onStop's cancel ends it early.
     */
    final class CacheStatusTask extends AsyncTask {
        Audio282825 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean needsRefresh = false;
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            if (playlist != null) {
                if (activity.cacheService != null) {
                    final boolean cacheCleanupEnabled = CacheSettings.isCleanupEnabled();
                    final boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                    if (audioService != null) {
                        boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        final AudioItem serviceItem;
                        if (currentPlaylist) {
                            serviceItem = audioService.getCurrentItem();
                        } else {
                            // When the service is on another playlist, no row matches the empty
                            // item, so no row here is treated as the service's track.
                            serviceItem = AudioItem.empty();
                        }
                        int count = playlist.size();
                        for (int i = 0; i < count && !this.isCancelled(); i++) {
                            AudioItem item = playlist.getItem(i);
                            if (item != null) {
                                String uri = item.url;
                                boolean serviceTrack = item.matches(serviceItem);
                                if (activity.cacheService.hasItem(uri)) {
                                    CacheItem cacheItem1 =
                                            activity.cacheService.getCacheItem(uri);
                                    // The downloaded flag is cleared when cleanup is disabled or
                                    // when the cached file is missing; it stays set only when
                                    // cleanup is enabled and the file exists.
                                    if (cacheItem1.downloaded
                                            && !(cacheCleanupEnabled && activity.cachedFileExists(uri))) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        needsRefresh = true;
                                    }
                                    CacheItem.CacheState cacheState =
                                            cacheItem1.state;
                                    // With auto-download on, queued rows that are cacheable and
                                    // not live start downloading without autoplay.
                                    if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                        if (item.isCacheable()) {
                                            if (!item.type.isLive()) {
                                                activity.cacheService.startDownload(item.url,
                                                        false,
                                                        false);
                                            }
                                        }
                                    } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                            cacheState == CacheItem.CacheState.STREAMING) {
                                        // A row marked playing or streaming that is not the
                                        // service's current track is reset to STOPPED.
                                        if (!currentPlaylist || !serviceTrack) {
                                            activity.cacheService.setStatus(uri,
                                                    CacheItem.CacheState.STOPPED);
                                            needsRefresh = true;
                                        }
                                    }
                                }
                                // The service's current track is marked STREAMING or PLAYING while
                                // playing, depending on isStreaming, or PAUSED while paused.
                                if (currentPlaylist && serviceTrack) {
                                    if (audioService.isPlaying()) {
                                        if (audioService.isStreaming()) {
                                            activity.cacheService.setStatus(uri,
                                                    CacheItem.CacheState.STREAMING);
                                            needsRefresh = true;
                                        } else {
                                            activity.cacheService.setStatus(uri,
                                                    CacheItem.CacheState.PLAYING);
                                            needsRefresh = true;
                                        }
                                    } else if (audioService.isPaused()) {
                                        activity.cacheService.setStatus(uri,
                                                CacheItem.CacheState.PAUSED);
                                        needsRefresh = true;
                                    }
                                }
                            }
                        }
                    } else {
                        // Without a player connection, only the downloaded flags are checked,
                        // using the same rule as above.
                        int count = playlist.size();
                        for (int i = 0; i < count && !this.isCancelled(); i++) {
                            AudioItem item = playlist.getItem(i);
                            if (item != null) {
                                String uri = item.url;
                                if (activity.cacheService.hasItem(uri)
                                        && activity.cacheService.getCacheItem(uri).downloaded
                                        && !(cacheCleanupEnabled && activity.cachedFileExists(uri))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    needsRefresh = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(needsRefresh);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean needsRefresh = (Boolean) result;
            // A cancelled task changes nothing on screen, even if it found changes.
            if (!isCancelled()) {
                if (needsRefresh) {
                    if (activity.playlistView != null) {
                        RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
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
     * Receives MetadataTask's outcome for a live stream. Success goes to showTrackInfo for the
     * same item. A page or read error stores the url in lastHtml, so the next info request for
     * that url skips fetching and shows empty info.
     */
    static final class TrackInfoFetchListener implements Fetcher.FetchListener {
        final Audio282825 owner;
        final AudioItem item;

        TrackInfoFetchListener(Audio282825 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onFetched(TrackInfo2 info) {
            owner.showTrackInfo(item, info);
        }

        @Override
        public final void onError(String url, int code) {
            // only these error codes keep the url
            switch (code) {
                case Fetcher.ERROR_PAGE:
                case Fetcher.ERROR_READ:
                    owner.lastHtml = url;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Receives the tag info for a file or asset track. It closes the progress dialog, fills
     * artist, album and year from the result, or blanks them when there is none, and clears the
     * shoutcast section before opening the info dialog. It runs on whatever thread the task calls
     * it from.
     */
    static final class TrackInfoReadyListener implements TrackInfoListener {
        final Audio282825 owner;
        final AudioItem item;

        TrackInfoReadyListener(Audio282825 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            owner.removeDialog(DIALOG_GETTING_TRACK_INFO);
            owner.pendingItem = null;

            owner.trackInfoTitle = item.title;
            if (info != null) {
                owner.trackInfoArtist = info.artist;
                owner.trackInfoAlbum = info.album;
                owner.trackInfoYear = info.year;
            } else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;

            // Fields are updated before showDialog(2) so the dialog opens with current values,
            // scrolled to the top, and the finished task is dropped.
            owner.trackInfoScrollY = 0;
            owner.showingTrackInfo = true;
            owner.infoTask = null;
            owner.showDialog(DIALOG_TRACK_INFO);
        }
    }
}
