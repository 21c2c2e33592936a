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
 * Activity that shows a list of tracks and allows the user to select one of them to start playing.
 */
public class Audio282793 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    // Menu groups (for context menu handling)
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * These group ids, together with MENU_GROUP_RINGTONE just above, tell onContextItemSelected
     * which action an entry stands for, while the item id carries the track position. The
     * ringtone, notification and alarm groups (1, 2 and 3) also serve as permission request codes,
     * and both requestStoragePermission and onRequestPermissionsResult map exactly those three
     * values to RingtoneManager types, so the values must stay in step with those switches.
     */
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    /**
     * Choosing this group stores the track in pendingTrackItem and shows DIALOG_PROGRESS, whose
     * onPrepareDialog then starts the metadata fetch.
     */
    private static final int MENU_GROUP_TRACK_INFO = 6;
    /**
     * The cache, download, cancel and playback groups are dispatched in onContextItemSelected like
     * the others; pause, stop and rewind first check that the service holds this playlist.
     */
    private static final int MENU_GROUP_CACHE = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL = 13;
    private static final int MENU_GROUP_START = 14;
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REWIND = 18;
    private static final int MENU_GROUP_REMOVE = 19;
    // Dialog ids
    private static final int DIALOG_X7_TRACK_INFO = 2;
    /**
     * Managed dialog ids for showDialog and removeDialog. The progress dialog is removed rather
     * than dismissed after each fetch, so the next request gets a new one from onCreateDialog.
     */
    private static final int DIALOG_PROGRESS = 3;
    /**
     * Request code passed to startActivityForResult when the user is sent to the write-settings
     * screen; onActivityResult matches on it to resume the pending sound request.
     */
    private static final int REQUEST_CODE_ACTION_MANAGE_WRITE_SETTINGS = 50;
    /**
     * Maximum playlist age handed to the manager as MAX_AGE_MILLISECS on a normal load: 86400000
     * ms is 24 hours. A load started while the track-info dialog is showing or being fetched
     * passes 0 instead.
     */
    private static final long PLAYLIST_REFRESH_PERIOD = 86400000L;
    // Arrays and Objects
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    protected LinearLayoutManager layoutManager;

    /**
     * Assigned in onCreate before any service is bound; later handlers call getAdapter on it
     * without checking it for null, so it has to exist before any connection or broadcast callback
     * arrives.
     */
    protected RecyclerView recyclerView;
    // Flags, modes, and preferences (these do not have default values indicated by the code)
    int themeMode = -1;
    // Flags, modes, and preferences (these have default values indicated by the code)
    private static boolean autoRepeatDefault = true;

    // Misc. other variables (these do not have default values indicated by the code)
    private String statusText;
    /**
     * Set from the binder in playerConnection. onStop unbinds but leaves this reference in place
     * and only onDestroy clears it, so a non-null value does not by itself mean the service is
     * bound; serviceBound tracks that.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from the result of bindService in onStart, before the connection arrives, and set again
     * on connect; onStop uses it to decide whether unbindService is needed.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Background pass created each time the cache service connects and cancelled in onStop.
     */
    private Audio282793.CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Refers to the same object as audioCacheService while the cache connection is up, and is
     * cleared when it drops.
     */
    private CacheSession trackInfoLoader;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Records that the refresh progress should run while the refresh menu item does not exist yet;
     * onCreateOptionsMenu acts on it. Saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set only for a playlist that needs
     * expansion.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Result of Playlist.needsExpansion for this activity's resource arrays; decides whether the
     * playlist comes from the playlist manager and whether onStop and onRestart save or reload it.
     */
    private boolean playlistExpandable;
    /**
     * Playlist shown in the list. It is replaced by the service's own instance when the two are
     * sameAs, and by the manager's result after a load or an expansion.
     */
    private Playlist playlist;
    /**
     * serviceBound means playerConnection has delivered its binder; serviceStartRequested means
     * bindService was called and not yet undone. onStart binds only when both are false, and
     * onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    /**
     * Vertical scroll of the track-info dialog, captured in onSaveInstanceState and reapplied in
     * onPrepareDialog; showInfoDialogFor resets it to 0 for each new dialog.
     */
    int trackInfoScrollY;
    /**
     * Url of the last isShoutcast stream whose metadata fetch came back null or empty. Written
     * from the fetch callback and read by isNewBadHtml so that the same url is not fetched again.
     */
    volatile String lastBadHtml;
    /**
     * Set when the activity is retained across a configuration change and cleared in onPause.
     */
    private boolean leavingForConfigChange;
    /**
     * When set, the next service connection or refreshPlaylistList plays track 0 and clears it, so
     * that autoplay happens once.
     */
    private boolean needRefreshPlaylist;
    /**
     * True while the track-info dialog should be visible. Cleared by its OK button or cancel, and
     * saved across recreation so the dialog can be filled again.
     */
    boolean showingTrackInfo;
    /**
     * Track whose metadata is being fetched or about to be. onPrepareDialog for DIALOG_PROGRESS
     * reads it to choose the fetch task, and it is parcelled into the saved state so onCreate can
     * tell that a fetch was under way.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata fetch, kept so the progress dialog's cancel and onDestroy can cancel it;
     * showInfoDialogFor clears it when results arrive.
     */
    TrackInfoTask metadataTask;
    /**
     * Created during construction, so it is tied to the main thread's looper; fetch results and
     * dialog removal are posted through it onto that thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Texts shown by the track-info dialog, filled by showTrackInfoDialog and restored from the
     * saved state; onPrepareDialog hides any section whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Sound request waiting on a permission: the menu group (1 to 3) and the track position, both
     * -1 when nothing is pending. They outlive the permission dialogs and the settings screen and
     * are reset on each path that ends the request.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;

    /**
     * Refreshed from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Toast for reuse
    private Toast toast = null;

    /**
     * Graphical Elements
     */
    private int toolbarColor;
    /**
     * Control bar tints: primaryColor for play, pause, prev, next, the title and time texts, and
     * shuffle or repeat when active; secondaryColor for inactive indicators. applyToolbarTint
     * recomputes both.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    /**
     * Decide which sound and share entries the track context menu offers and whether the share
     * action is on the toolbar; onContextItemSelected checks the same flags again before acting.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;

    /**
     * Device rotation
     */
    private int displayRotation = -1;

    // Create a new ServiceConnection and implement its callbacks
    private ServiceConnection playerConnection = new ServiceConnection() {
        /**
         * Called when the connection with the service is established.
         *
         * @param name The component that's been connected
         * @param service The service's binder
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is this app's ServiceBinder, and its serviceRef yields the service; any
            // other binder type fails the cast.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Update the seekbar
            updateSeekBar();
            // If the player is already paused on this playlist
            if((audioService.getPlaybackState() == AudioService.PlaybackState.Paused) && isPlayingPlaylist()) {
                // Start the blink timer
                startBlinking();
            }
            // Make sure the service is using the proper playlist
            if(playlist != null && audioService != null) {
                // Reconciles playlists. A service with nothing to play takes ours, idle and
                // without autoplay. A service already holding a playlist sameAs ours keeps it, and
                // the activity adopts that instance so the list shows the live index and state. A
                // service on any other playlist is left alone.
                Playlist servicePlaylist = audioService.getPlaylist();
                if((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    // Service's playlist is null or has no tracks, use ours
                    audioService.setPlaylist(playlist);
                    // Reset the start index
                    audioService.startIndex = 0;
                    // Don't autoplay
                    audioService.setAutoPlay(false);
                } else if(playlist.sameAs(servicePlaylist)) {
                    // Use the service's playlist since it might be playing
                    playlist = servicePlaylist;
                    // Reset the start index
                    audioService.startIndex = 0;
                    // Don't autoplay
                    audioService.setAutoPlay(false);
                    // Update the displayed playlist if there is one
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    // The adapter switches to the service's instance so the rows reflect what the
                    // service is doing.
                    if(adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // If the playlist had just been expanded then play first track now
                if(needRefreshPlaylist) {
                    // Runs only when needRefreshPlaylist was set before the connection arrived;
                    // clearing it keeps a later connection from restarting track 0.
                    playTrackAt(0);
                    needRefreshPlaylist = false;
                }
            }
            // Update shuffle & repeat modes if they need to be
            updateShuffleIndicator(getShuffleMode());
            // Indicators are drawn from the stored preferences, the same source the options menu
            // checkmarks use.
            updateRepeatIndicator(getRepeatMode());
        }

        /**
         * Called when the connection with the service disconnects unexpectedly.
         *
         * @param name The component that's been disconnected
         */
        @Override public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Cache connection: on connect it selects this activity's cache file and starts a
     * CacheSyncTask that brings the playlist's cache entries in line with what is stored.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        /**
         * Called when the connection with the service is established.
         *
         * @param name The component that's been connected
         * @param service The service's binder
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Make sure the cache is set
            audioCacheService.selectCache("Audio282793_cache.dat");
            // trackInfoLoader holds the cache service as a CacheSession for as long as the
            // connection lives.
            trackInfoLoader = audioCacheService;
            // A new task per connection, since an AsyncTask instance can run only once; it reads
            // playlist and audioService from the activity, so it sees whatever the player
            // connection has set by then.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio282793.this;
            cacheSyncTask.execute();
        }

        /**
         * Called when the connection with the service disconnects unexpectedly.
         *
         * @param name The component that's been disconnected
         */
        @Override public void onServiceDisconnected(ComponentName name) {
            // Only the flag and trackInfoLoader are dropped; audioCacheService keeps its last
            // value.
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    /**
     * Builds "title (artist, album, year)", leaving out empty parts. For example, "Song" by "A"
     * from "1999" gives "Song (A, 1999)". A stream url is appended after a space. Without a title,
     * the uri alone is used and not added twice. A non-empty result is passed through the
     * listening_to format; an empty one is returned as "".
     */
    private String getNowPlayingText(AudioItem item) {
        // Get 'now playing' text
        String nowPlayingText = "";
        // A null item leaves the text empty, and the final step returns "" without the
        // listening_to wrapper.
        if(item != null) {
            nowPlayingText = item.title;
            if((nowPlayingText != null) && (nowPlayingText.length() > 0)) {
                // Add artist, album and year
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                // A field counts only when non-null and non-empty, so an empty artist string is
                // skipped as if absent.
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                // Fields join with ", " in the fixed order artist, album, year, without a leading
                // separator. Title "T" with album "B" and year "Y" gives "T (B, Y)"; with only
                // year "Y" it gives "T (Y)".
                if(hasArtist || hasAlbum || hasYear) {
                    nowPlayingText = nowPlayingText + " (";
                    if(hasArtist) {
                        nowPlayingText = nowPlayingText + artist;
                        if(hasAlbum) {
                            nowPlayingText = nowPlayingText + ", " + album;
                        }
                        if(hasYear) {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    } else if(hasAlbum) {
                        nowPlayingText = nowPlayingText + album;
                        if(hasYear) {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    } else if(hasYear) {
                        nowPlayingText = nowPlayingText + year;
                    }
                    nowPlayingText = nowPlayingText + ")";
                }
                // Add URI
                if(item.isStreamUrl()) {
                    // In this branch the title is non-empty, so the space before the url is always
                    // added.
                    if(nowPlayingText.length() > 0) {
                        nowPlayingText = nowPlayingText + " ";
                    }
                    nowPlayingText = nowPlayingText + item.url;
                }
            } else {
                // Without a title the url stands alone and no details are added; with neither
                // title nor url the text stays empty.
                String uri = item.url;
                if((uri != null) && (uri.length() > 0)) {
                    nowPlayingText = item.url;
                } else {
                    nowPlayingText = "";
                }
            }
        }
        // listening_to is a format string taking the built text as its one argument; callers test
        // the result for emptiness to fall back to the app name.
        nowPlayingText = (nowPlayingText.length() > 0) ? getString(R.string.listening_to, nowPlayingText) : "";
        return(nowPlayingText);
    }

    /**
     * Builds "audio_event" from the activity type.
     */
    private static String getEventName() {
        return("Audio".toLowerCase() + "_event");
    }

    /**
     * Storage step of the sound chain, reached once write-settings access is confirmed. It records
     * the request first so the asynchronous paths can finish it, then asks for
     * WRITE_EXTERNAL_STORAGE (through a rationale dialog when the platform says one is due) or, if
     * already granted, applies the sound at once. The permission type doubles as the request code:
     * 1 ringtone, 2 notification, 3 alarm.
     */
    private void requestStoragePermission(int permissionType, int selectedIndex) {
        pendingPermissionType = permissionType;
        pendingPermissionIndex = selectedIndex;
        // If not yet granted, the answer arrives later in onRequestPermissionsResult, which
        // applies the sound to the stored index.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The platform reports that the user declined before, so an explanation comes first
            // and the request follows only on OK.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored type is the request code, so
                                // onRequestPermissionsResult can map the answer back to a sound
                                // type.
                                ActivityCompat.requestPermissions(Audio282793.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining ends the request, so the pending pair is reset and no
                                // later result can act on it.
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                });
            } else {
                // No rationale due: ask directly, with the type as request code.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionType);
            }
        } else {
            // Same 1-to-3 mapping as onRequestPermissionsResult; any other type does nothing.
            switch(permissionType) {
                case 1:
                    setAsSound(selectedIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(selectedIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(selectedIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Applied synchronously, so nothing stays pending.
            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * Asks Audio282793_PlaylistManager, through a started-service intent, to load the saved
     * playlist file; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * handled by PlaylistManagerReceiver. maxAge is forwarded unchanged as MAX_AGE_MILLISECS.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.weltavik.sdfasfawetqads.Audio282793.PlaylistManager.action.LOAD", null, this, Audio282793_PlaylistManager.class);
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", "Audio282793_playlist.json");
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills only the trackInfo fields; showInfoDialogFor shows the dialog and onPrepareDialog
     * copies the fields into its views.
     */
    private void showTrackInfoDialog(AudioItem item, TrackInfo2 info) {
        // Get the strings
        if((info != null) && (info != TrackInfo2.empty())) {
            // When the stream reports a title it goes under the item title after an empty line:
            // item "Show" and stream title "Song" give "Show", a blank line, then "Song".
            String lineSeparator = System.getProperty("line.separator");

            if(info.getStreamTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getStreamTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // Stream summary, one value per line: online or offline (any non-zero online counts as
            // online), current and unique listeners, peak, maximum and bitrate, each through its
            // own format string.
            trackInfoShoutcast = (info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                    getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            // No metadata, or the instance TrackInfo2.empty() returns (compared by reference),
            // leaves just the title and an empty stream section, which onPrepareDialog hides.
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are cleared here, so those dialog sections stay hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        // The description comes from the playlist item, not from the fetched metadata.
        trackInfoDescription = item.description;
    }

    /**
     * Completion path of every metadata fetch, called from the task listeners and from the skip
     * and error paths. It clears the task and pending item at once, then posts the UI work onto
     * uiHandler's thread: remove the progress dialog, fill the fields, start scrolled to the top
     * and show the info dialog.
     */
    void showInfoDialogFor(final AudioItem item, final TrackInfo2 info) {
        metadataTask = null;
        pendingTrackItem = null;
        if(uiHandler != null) {
            uiHandler.post(new Runnable() {
                public void run() {
                    // removeDialog discards the managed progress dialog so the next fetch gets a
                    // new one.
                    removeDialog(DIALOG_PROGRESS);
                    // Prepare the dialog
                    showTrackInfoDialog(item, info);
                    // A scroll left from an earlier dialog would otherwise carry over to this one.
                    trackInfoScrollY = 0;
                    // Show the dialog
                    showingTrackInfo = true;
                    showDialog(DIALOG_X7_TRACK_INFO);
                    isNewBadHtml(item.url);
                }
            });
        }
    }

    /**
     * Reflects a shuffle mode on the indicator: SHUFFLE tints it with primaryColor, other modes
     * reset the drawable and tint it with secondaryColor. When the control bar has no such view
     * nothing happens.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton image = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(image != null) {
            switch(mode) {
                case SEQUENTIAL:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    // The drawable stays as it is; only the tint changes.
                    image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's, reshuffling on SHUFFLE,
     * then redraws the indicator and stores the mode name under PLAYLIST_MODE for getShuffleMode.
     * A non-empty message is shown as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if(playlist != null) {
            playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if(audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is shuffled separately only when there is no activity
                // playlist or matches() says they differ; otherwise the shuffle done above stands.
                if((playlist == null) || !servicePlaylist.matches(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // Store mode in preferences
        SharedPreferences prefs = getSharedPreferences("com.weltavik.sdfasfawetqads.AudioActivity", Context.MODE_PRIVATE);
        // Stored in the same preferences file that getShuffleMode and getRepeatMode read, so the
        // choice outlives the activity and feeds the next playlist build.
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes before returning.
                editor.commit();
            }
        }
        // Show toast if a message is provided
        if((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Same scheme as the shuffle indicator: OFF uses the plain repeat icon in secondaryColor,
     * ONE_TRACK the repeat-one icon and ALL_TRACKS the plain icon, both in primaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        if(image != null) {
            switch(mode) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, the service is told through setRepeatMode and the activity's playlist gets
     * the field directly; the mode name is stored under REPEAT_MODE for getRepeatMode. A non-empty
     * message is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if(playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        // Store mode in preferences
        SharedPreferences prefs = getSharedPreferences("com.weltavik.sdfasfawetqads.AudioActivity", Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        // Show toast if a message is provided
        if((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Return from the write-settings screen. resultCode is not consulted; the decision comes from
     * querying canWriteSettings again. With access granted and a request pending, the chain
     * continues to the storage permission step; otherwise the pending request is dropped.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case REQUEST_CODE_ACTION_MANAGE_WRITE_SETTINGS:
                    if(canWriteSettings()) {
                        if((pendingPermissionType != -1) && (pendingPermissionIndex != -1)) {
                            requestStoragePermission(pendingPermissionType, pendingPermissionIndex);
                        }
                    } else {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                break;
            default:
                break;
        }
        // The superclass sees every result, whether handled here or not.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles clicking of a track.
     *
     * @param position position of current item
     */
    @Override public void onItemClick(int position) {
        // Negative positions are ignored; playback goes through playTrackAt, which needs the
        // player service reference.
        if(position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Specifies the context menu for the application.
     *
     * @param menu The context menu
     * @param position The index of the currently selected item
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Builds the context menu for one row. The position becomes the item id of every entry so
        // onContextItemSelected can find the track again, and the group id names the action. No
        // playlist or an invalid position gives an empty menu.
        if(playlist != null) {
            if(playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // Add menu item to show track info
                    menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    // A null item at a valid index still gets the sound and share entries, under a
                    // generic header.
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // Add menu items
                if(showRingtoneMenu && hasCellularPhone()) {
                    // The ringtone entry needs a device with a phone; notification and alarm
                    // entries do not.
                    menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
                if(showNotificationMenu) {
                    menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if(showAlarmMenu) {
                    menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if(showShareMenu) {
                    menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Same string resource the toolbar title uses in onCreate.
        return(getString(R.string.Audio282793_activity_title));
    }

    /**
     * Parent class names come from a string-array resource.
     */
    @Override public String[] getParentClassNamesArray() {
        return(getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override protected String getActivityTypeForAnalytics() {
        return("Audio");
    }

    /**
     * Write-settings access is a separate grant only from API 23 (M); older versions count as
     * allowed, so the chain goes straight to the storage permission step.
     */
    private boolean canWriteSettings() {
        // Check whether we already have permission on API 23 or higher
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true);
    }

    /**
     * One Toast is created lazily and reused, so a new message replaces the text of the toast on
     * screen instead of queueing another. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if((message != null) && (message.length() > 0)) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override public void onBackPressed() {
        // Close the activity
        super.onBackPressed();
    }

    /**
     * Recomputes primaryColor and secondaryColor and paints the control bar. swatch -1 means no
     * palette color: primary then comes from the toolbar theme, or keeps its current value when
     * the theme attribute is absent. secondaryColor starts equal to primary and is derived from
     * the toolbar theme when there is one. Called with -1 from onCreate and with the palette value
     * from onToolbarSwatchReady.
     */
    private void applyToolbarTint(int swatch) {
        // If no tint has been applied yet
        if(swatch == -1) {
            // Use original theme primary color to tint play button
            int toolbarThemeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if(toolbarThemeId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarThemeId));
            }
        } else {
            // Use Palette primary color to tint play button
            primaryColor = swatch;
        }
        // Use original theme primary color to tint other controls
        secondaryColor = primaryColor;
        // Looked up again because the first lookup sits only inside the -1 branch.
        int toolbarThemeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if(toolbarThemeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, toolbarThemeId), primaryColor);
        }
        // Each view is optional and missing ones are skipped. Shuffle and repeat get
        // secondaryColor here; their update methods switch to primaryColor when the mode is
        // active.
        ImageView image = (ImageView) findViewById(R.id.play);
        if(image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if(image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if(text != null) {
            text.setTextColor(primaryColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if(text != null) {
            text.setTextColor(primaryColor);
        }
        image = (ImageView) findViewById(R.id.prev);
        if(image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.next);
        if(image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if(image != null) {
            image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_repeat);
        if(image != null) {
            image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if(totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid, that the item is not an isShoutcast stream, and for ringtones that the device has a
     * phone; each failure shows its own toast. When all pass, SetRingtoneService is started with
     * the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int selectedIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(state)) {
            if(playlist != null) {
                // An index rejected by isValidIndex ends in the could-not-get-item toast below.
                AudioItem item = (playlist.isValidIndex(selectedIndex) ? playlist.getItem(selectedIndex) : null);
                if(item != null) {
                    // isShoutcast items are refused with a message naming the sound type.
                    if(item.type.isShoutcast()) {
                        // Show a toast alerting the user
                        Toast.makeText(Audio282793.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Make sure there is a telephone to set a ringtone on
                        if(!hasCellularPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // Start the service to download and set the track as the ringtone
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.weltavik.sdfasfawetqads.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.weltavik.sdfasfawetqads.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.weltavik.sdfasfawetqads.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    // Show a toast alerting the user
                    Toast.makeText(Audio282793.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                // Show a toast alerting the user
                Toast.makeText(Audio282793.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // Show a toast alerting the user
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up once and caches it; setCurrentTimeText and setTrackTitle follow the same
     * pattern. A missing view silently drops the text.
     */
    private void setTotalTimeText(String text) {
        if(totalTimeView == null) {
            // Get the text view that shows the total time
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Starts the service (if necessary) and tells it to play the track at the given index.
     *
     * @param index The index of the track that should start playing
     */
    private void playTrackAt(int index) {
        // Selects the track in the activity's playlist, then, when the adapter has an item at that
        // index and the player service reference exists, hands the whole playlist to the service
        // and starts it with the play action and the index. Without a service reference only the
        // selection changes.
        if(playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The item comes through the adapter, so the index is checked against what the list shows.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(index) : null);
        if(item != null) {
            // Start and bind to the service
            if(audioService != null) {
                // Make sure the service is using the proper playlist
                audioService.setPlaylist(playlist);
                // Reset the start index
                audioService.startIndex = 0;
                // Don't autoplay
                audioService.setAutoPlay(false);
                // Create an Intent to play the track
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The service picks the track from TRACK_INDEX, the same extra onClick sends for
                // the play button.
                intent.putExtra("com.weltavik.sdfasfawetqads.extra.TRACK_INDEX", index);
                // Start the service to play the selected track
                startService(intent);
                // Update the seek bar
                trackTitleView = null;
                // onStop unbinds but keeps audioService, so this can run while unbound; binding
                // with the same intent lets playerConnection refresh the seek bar once it
                // connects.
                if(!serviceBound) {
                    serviceStartRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Same lookup-once pattern as setTotalTimeText, for the elapsed-time label.
     */
    private void setCurrentTimeText(String text) {
        if(currentTimeView == null) {
            // Get the text view that shows the current time
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Called when the activity first starts.
     *
     * @param savedInstanceState Bundle contains the data it most recently
     * supplied in onSaveInstanceState(Bundle). Note: Otherwise it is null.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        // Always call the superclass method first
        super.onCreate(savedInstanceState);
        // Set toolbar title
        setToolbarTitle(R.string.Audio282793_activity_title);
        // Inflate the music control UI
        ViewStub musicControlStub = (ViewStub) findViewById(R.id.music_controls);
        // The control bar lives in a ViewStub; the click handlers, tints and seek bar lookups that
        // follow depend on this inflate happening first.
        if(musicControlStub != null) {
            musicControlStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the inflated root's own layout id instead of giving it the stub's.
            musicControlStub.setInflatedId(View.NO_ID);
            View musicControlView = musicControlStub.inflate();
            if(musicControlView == null) {
                musicControlStub.setVisibility(View.GONE);
            }
        }

        // Add a click handler for the play button
        if(playButton == null) {
            // Play and pause are cached in fields because updatePlayPauseButtons toggles their
            // visibility; prev, next and the indicators only need listeners. All clicks reach
            // onClick, which dispatches on the view id.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Add a click handler for the pause button
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Update the previous button to skip to the previous track
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if(button != null) {
            button.setOnClickListener(this);
        }
        // Update the next button to skip to the next track
        button = (ImageButton) findViewById(R.id.next);
        if(button != null) {
            button.setOnClickListener(this);
        }

        // Add a click handler for the shuffle indicator
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        // Add a click handler for the repeat indicator
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Set up the list view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes do not change its own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the theme as not yet read; the value is later passed to getAppName for the
        // share fallback text.
        if(themeMode == -1) {
            themeMode = AppUtils.getThemeColor(this);
        }

        // A parcelled pendingTrackItem in the saved state means a metadata fetch was under way
        // when the activity went away.
        boolean gettingTrackInfo = false;
        if(savedInstanceState != null) {
            // Keys here must match those written in onSaveInstanceState; a missing key reads as
            // false, null or the given default.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (pendingTrackItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Only a non-null saved status is written back into the title view.
            if(statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Autoplay after a refresh starts off on every create.
        needRefreshPlaylist = false;

        // The manager is started only if it is not already loading or expanding; its broadcasts
        // still reach the receiver registered in onStart.
        if(!Audio282793_PlaylistManager.isLoadingOrExpanding(this)) {
            // check whether playlist needs expansion
            playlistExpandable = Playlist.needsExpansion(this, R.array.Audio282793_track_types, R.array.Audio282793_track_files);
            // Expandable playlists come only from the manager: the refresh item is kept and
            // loading the saved file starts with the 24-hour maximum age, or 0 while the
            // track-info dialog is showing or being fetched.
            if(playlistExpandable) {
                needRefreshAction = true;
                // Load the saved playlist or expand the local and remote tracks in the background
                startPlaylistLoad((showingTrackInfo || gettingTrackInfo) ? 0 : PLAYLIST_REFRESH_PERIOD);
            } else {
                // A playlist that needs no expansion is built here from four parallel resource
                // arrays (files, titles, descriptions, types), with shuffle and repeat taken from
                // preferences, and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // expandPlaylist builds with the identical id string; the two must stay in step.
                builder.id = "Audio282793/playlist_768761_703316_282793";
                // Create the playlist
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Audio282793_track_files, R.array.Audio282793_track_titles, R.array.Audio282793_track_descriptions, R.array.Audio282793_track_types);
                // Source, modes and activity class are set the same way as in expandPlaylist.
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.activityClass = getClass().getName();
                playlist = resourceBuilder.build();
                // Create an adapter for the list
                refreshPlaylistList();
            }
        } else {
            // While the manager is busy, playlistExpandable and needRefreshAction come from the
            // saved state after recreation and are computed afresh only on a first start.
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.needsExpansion(this, R.array.Audio282793_track_types, R.array.Audio282793_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If expanding of the playlist has not yet completed
            if(Audio282793_PlaylistManager.isExpanding(this)) {
                // Activate the refresh action
                showRefreshAction();
            }
        }

        // Make volume control keys control the music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // AdManager fills the banner layout.
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, layout);
        // Get the current display orientation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Current display rotation, stored in displayRotation.
        if(display != null) {
            displayRotation = display.getRotation();
        }
        // Initialize toolbar tint
        applyToolbarTint(-1);
    }

    @Override protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case DIALOG_X7_TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its text views and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so the dialog is not filled again and
                // its scroll is not saved after it closes.
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_PROGRESS:
            {
                // Indeterminate spinner while the metadata task runs; the task itself is started
                // from onPrepareDialog, not here.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Back or an outside touch cancels the running task, forgets the pending item and
                // removes the dialog, so the next request builds a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancel the running track info task
                        if(metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;
            }
            default:
                // Other ids go to the superclass.
                dialog = super.onCreateDialog(id);
                break;
        }
        return(dialog);
    }

    /**
     * Specifies the options menu for the application.
     *
     * @param menu The options menu
     * @return true if the menu was correctly inflated, otherwise false
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu XML resource.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With showShareAction the share item is forced onto the toolbar with its icon; otherwise
        // it is removed from the inflated menu.
        if(showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists. Its reference is kept for
        // showRefreshAction and hideRefreshAction, and a progress request that came in before the
        // menu existed is carried out now.
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            // A null reference makes later show and hide calls only change startProgressWhenReady.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return(super.onCreateOptionsMenu(inflater, menu, false));
    }

    /**
     * Perform any final cleanup before an activity is destroyed.
     *
     * @see android.app.Activity#onDestroy
     */
    @Override protected void onDestroy() {
        // Call the superclass method first
        super.onDestroy();
        // Clear the track info task if it exists and is still active
        if(metadataTask != null) {
            // Stops any metadata fetch still running and drops the player service reference after
            // the superclass has run.
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Respond to user interaction with action bar items.
     *
     * @param item The clicked menu item
     * @return boolean Return false to allow normal menu processing to
     * proceed, true to bail out early.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean returnValue = true;
        // returnValue true means handled here; false passes the item to the superclass through the
        // final expression.
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                    // Shows the no-current-track message for every use of this item.
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.repeat_mode_off:
                // Repeat choices need a playlist; without one the item goes to the superclass.
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    returnValue = false;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    returnValue = false;
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    returnValue = false;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Shuffle is applied here and the item is still passed on to the superclass.
                returnValue = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                returnValue = false;
                break;
            case R.id.refresh:
                // Load saved playlist and add local and remote tracks in the background
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                String nowPlayingText = "";
                // Share text prefers what the service is playing: its title through listening_to
                // unless it equals the no_track placeholder, plus the stream url for stream items.
                // Without a service track it falls back to the activity playlist's current item,
                // and finally to the app name.
                if((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if((currentItem != null) && currentItem.isStreamUrl()) {
                        if(nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + currentItem.url;
                    }
                } else if(playlist != null) {
                    // -1 means no current track.
                    if(playlist.getCurrentIndex() != -1) {
                        nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if(nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, themeMode));
                }

                // Sent as a plain-text ACTION_SEND intent.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                break;
            // Stop goes through a started-service intent, as the other playback commands do.
            case R.id.stop:
                    if(audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                break;
            default:
                // If we got here, the user's action was not recognized.
                returnValue = false;
                break;
        }
        // Let the superclass handle anything not handled here
        return(returnValue || super.onOptionsItemSelected(item));
    }

    @Override protected void onPause() {
        super.onPause();
        // Writes the list position and playback index on each pause so refreshPlaylistList can
        // restore the scroll.
        savePlaybackState();
        leavingForConfigChange = false;
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio items that match the stored modes each time the menu is prepared, so
        // they follow changes made from the indicators too.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if(menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if(subMenu != null) {
                int menuItemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                menuItem = subMenu.findItem(menuItemId);
                if(menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if(menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if(subMenu != null) {
                // Any mode without its own item maps to the OFF item.
                Playlist.RepeatMode mode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch(mode) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }
                menuItem = subMenu.findItem(menuItemId);
                if(menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return (super.onPrepareOptionsMenu(menu));
    }

    /**
     * Fills in a managed dialog before it is shown.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs each time a managed dialog is about to be shown; both branches work from fields
        // that were set before showDialog.
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case DIALOG_X7_TRACK_INFO:
            {
                // Filled only while the dialog is meant to be visible and its view exists. Each
                // section below follows one pattern: a heading, a divider line and a text view are
                // all shown with the text, or all hidden when the text is null or empty.
                if((showingTrackInfo) && (trackInfoView != null)) {
                    // Show the track title
                    TextView trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if(trackInfoTextView != null) {
                        if((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            trackInfoTextView.setText(trackInfoTitle);
                        } else {
                            // An empty title shows a placeholder rather than a blank heading.
                            trackInfoTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Artist
                    View trackInfoHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View trackInfoLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if(trackInfoHeading != null) {
                            trackInfoHeading.setVisibility(View.VISIBLE);
                        }
                        if(trackInfoLine != null) {
                            trackInfoLine.setVisibility(View.VISIBLE);
                        }
                        if(textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(trackInfoHeading != null) {
                            trackInfoHeading.setVisibility(View.GONE);
                        }
                        if(trackInfoLine != null) {
                            trackInfoLine.setVisibility(View.GONE);
                        }
                        if(textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Album
                    trackInfoHeading = trackInfoView.findViewById(R.id.album_heading);
                    trackInfoLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if(trackInfoHeading != null) {
                            trackInfoHeading.setVisibility(View.VISIBLE);
                        }
                        if(trackInfoLine != null) {
                            trackInfoLine.setVisibility(View.VISIBLE);
                        }
                        if(textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(trackInfoHeading != null) {
                            trackInfoHeading.setVisibility(View.GONE);
                        }
                        if(trackInfoLine != null) {
                            trackInfoLine.setVisibility(View.GONE);
                        }
                        if(textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Year
                    trackInfoHeading = trackInfoView.findViewById(R.id.year_heading);
                    trackInfoLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if(trackInfoHeading != null) {
                            trackInfoHeading.setVisibility(View.VISIBLE);
                        }
                        if(trackInfoLine != null) {
                            trackInfoLine.setVisibility(View.VISIBLE);
                        }
                        if(textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(trackInfoHeading != null) {
                            trackInfoHeading.setVisibility(View.GONE);
                        }
                        if(trackInfoLine != null) {
                            trackInfoLine.setVisibility(View.GONE);
                        }
                        if(textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast
                    trackInfoHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    trackInfoLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    // Stream status text, present only when metadata was found.
                    if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if(trackInfoHeading != null) {
                            trackInfoHeading.setVisibility(View.VISIBLE);
                        }
                        if(trackInfoLine != null) {
                            trackInfoLine.setVisibility(View.VISIBLE);
                        }
                        if(textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(trackInfoHeading != null) {
                            trackInfoHeading.setVisibility(View.GONE);
                        }
                        if(trackInfoLine != null) {
                            trackInfoLine.setVisibility(View.GONE);
                        }
                        if(textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // Description
                    trackInfoHeading = trackInfoView.findViewById(R.id.description_heading);
                    trackInfoLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if(trackInfoHeading != null) {
                            trackInfoHeading.setVisibility(View.VISIBLE);
                        }
                        if(trackInfoLine != null) {
                            trackInfoLine.setVisibility(View.VISIBLE);
                        }
                        if(textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted to the scroll view's queue rather than applied
                            // at once, so the new description can be laid out first. A dialog
                            // saved at 320 pixels before recreation scrolls back to 320; one shown
                            // by showInfoDialogFor starts at 0.
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if(scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if(trackInfoHeading != null) {
                            trackInfoHeading.setVisibility(View.GONE);
                        }
                        if(trackInfoLine != null) {
                            trackInfoLine.setVisibility(View.GONE);
                        }
                        if(textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_PROGRESS:
            {
                // The progress dialog drives the fetch: the item chosen in onContextItemSelected,
                // or restored from the saved state, selects one of three tasks.
                final AudioItem item = pendingTrackItem;
                if(item != null) {
                    if(item.type.isShoutcast()) {
                        // A stream url that last gave no metadata is not fetched again and the
                        // dialog opens with empty info. With lastBadHtml holding X, asking for X
                        // skips MetadataTask while asking for Y runs it.
                        if(isNewBadHtml(item.url)) {
                            // Create the new background task
                            pendingTrackItem = item;
                            // Runs when MetadataTask finishes; a null or empty result records the
                            // url as lastBadHtml, and the info dialog is shown either way.
                            Callback listener = new Callback() {
                                /**
                                 * Called when the info for a track has been collected
                                 *
                                 * @param trackInfo The track info that was found (or null if no info was collected)
                                 */
                                @Override public void onFinish(Object trackInfo) {
                                    if((trackInfo == null) || (trackInfo == TrackInfo2.empty())) {
                                        // Remember the stream that provided no metadata
                                        lastBadHtml = item.url;
                                    }
                                    showInfoDialogFor(item, (TrackInfo2) trackInfo);
                                }
                            };
                            // Kept in metadataTask so the dialog's cancel and onDestroy can stop
                            // it.
                            MetadataTask task = new MetadataTask(listener);
                            metadataTask = task;
                            task.execute(new String[]{item.url});
                        } else {
                            showInfoDialogFor(item, TrackInfo2.empty());
                        }
                    } else {
                        // Get ready to schedule a new background task
                        pendingTrackItem = item;
                        // Create a listener to receive the task's output
                        final TrackInfoListener listener = new Audio282793TrackInfoListener(this, item);
                        // Bundled assets are read through an AssetFileDescriptor; a non-empty
                        // playlist folder is prefixed as folder/file.
                        if(item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            metadataTask = task;
                            try {
                                String fileName = item.url;
                                String folder = (playlist != null) ? playlist.folder : null;
                                if((folder != null) && !"".equals(folder))  {
                                    fileName = folder + "/" + fileName;
                                }
                                // openFd throws IOException when the asset cannot be opened; the
                                // catch below then shows empty info instead.
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch(IOException err) {
                                // Clears the same fields showInfoDialogFor clears and posts the
                                // call, so the dialog update still happens on uiHandler's thread.
                                err.printStackTrace();
                                // Clear the task from memory
                                metadataTask = null;
                                pendingTrackItem = null;
                                if(uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        public void run() {
                                            showInfoDialogFor(item, TrackInfo2.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Items that are neither assets nor isShoutcast streams are fetched by
                            // url through RemoteInfoTask with the same listener.
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            metadataTask = task;
                            task.execute(new String[]{item.url});
                        }
                    }
                } else {
                    // No item to fetch: the dialog is removed, posted so this happens after the
                    // prepare callback returns.
                    if(uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            public void run() {
                                removeDialog(DIALOG_PROGRESS);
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

    /**
     * Request codes 1 to 3 are the menu group ids requestStoragePermission used; only a granted
     * first result applies the sound to the stored index. Every outcome, granted or not and
     * handled here or by the superclass, resets the pending request afterwards.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch(requestCode) {
            case MENU_GROUP_RINGTONE:
                    // If request is granted
                    if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                        setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                break;
            case MENU_GROUP_NOTIFICATION:
                    // If request is granted
                    if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                        setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                break;
            case MENU_GROUP_ALARM:
                    // If request is granted
                    if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                        setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                    }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Back after onStop: for expandable playlists, refresh the ad and update the playlist from the
     * manager's last status. EXPANDED runs expansion again; SAVED reloads the file with the
     * 24-hour maximum age; other statuses do nothing.
     */
    @Override protected void onRestart() {
        super.onRestart();
        if(playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio282793_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                // Load saved playlist and add local and remote tracks in the background
                expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                // Reload the playlist from the saved file
                startPlaylistLoad(PLAYLIST_REFRESH_PERIOD);
            }
        }
    }

    /**
     * Called when the activity is being re-initialized from a previously saved state.
     *
     * @param savedInstanceState Bundle contains the data it most recently
     *                           supplied in onSaveInstanceState(Bundle).
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Called when the activity has become visible.
     */
    @Override protected void onResume() {
        // Always call the superclass method first
        super.onResume();
    }

    /**
     * Called when the activity is destroyed because of a configuration change.
     *
     * @return The non-configuration instance state to retain
     */
    @Override public Object onRetainCustomNonConfigurationInstance() {
        // Flag set before the superclass builds the retained object; onPause clears it.
        leavingForConfigChange = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }

    /**
     * Save activity state so that it can be restored later.
     *
     * @param savedInstanceState Bundle in which to place state information
     * @see android.app.Activity#onSaveInstanceState
     */
    @Override public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass first
        super.onSaveInstanceState(savedInstanceState);
        // Save state information with a collection
        if(pendingTrackItem != null) {
            // Written only while a fetch is pending; onCreate treats the key's presence as a fetch
            // in progress.
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the live view only while the dialog is showing; otherwise no
        // TrackInfoScrollY is written and onCreate reads 0.
        if(showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds to the player service and registers the broadcast receivers.
     *
     * @see android.app.Activity#onStart
     */
    @Override protected void onStart() {
        super.onStart();

        // Get configured player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the player service
        if(!serviceBound && !serviceStartRequested) {
            // Set before bindService so a second onStart before the connection arrives does not
            // bind again. The bind intent carries the START action and PLAYER_TYPE 0.
            serviceStartRequested = true;
            Intent intent = new Intent("com.weltavik.sdfasfawetqads.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.weltavik.sdfasfawetqads.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if(!cacheBound) {
            // bindService returns false when binding could not start, in which case onStop will
            // not call unbindService.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register a BroadcastReceiver for intents from the service
        if(audioServiceReceiver == null) {
            // Player broadcasts: state, now-playing text, position, track change and error. Each
            // receiver is registered once per start, the null checks prevent a second
            // registration, and onStop unregisters and nulls it.
            IntentFilter intentFilter = new IntentFilter("com.weltavik.sdfasfawetqads.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.weltavik.sdfasfawetqads.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.weltavik.sdfasfawetqads.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.weltavik.sdfasfawetqads.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.weltavik.sdfasfawetqads.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio282793.AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Register a BroadcastReceiver for intents from the ringtone service
        if(setRingtoneReceiver == null) {
            // Success and error broadcasts from SetRingtoneService.
            IntentFilter intentFilter = new IntentFilter("com.weltavik.sdfasfawetqads.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.weltavik.sdfasfawetqads.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio282793.SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Register a BroadcastReceiver for intents from the playlist manager
        if(playlistManagerReceiver == null) {
            // Playlist manager results: loaded, not loaded, saved, expanded and error.
            IntentFilter intentFilter = new IntentFilter("com.weltavik.sdfasfawetqads.Audio282793.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.weltavik.sdfasfawetqads.Audio282793.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.weltavik.sdfasfawetqads.Audio282793.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.weltavik.sdfasfawetqads.Audio282793.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.weltavik.sdfasfawetqads.Audio282793.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio282793.PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Update the seek bar
        updateSeekBar();
    }

    /** Called when the activity is no longer visible. */
    @Override protected void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding it.
        if(playlistExpandable) {
            if(!Audio282793_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The cache pass is stopped before the cache service is unbound, since it calls into
        // audioCacheService from its background thread.
        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if(cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unbind from the player service
        if(serviceBound || serviceStartRequested) {
            // Either flag means a bindService call needs its unbindService. onServiceDisconnected
            // is not called for a normal unbind, so the flags are reset here.
            unbindService(playerConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }

        // Unregister BroadcastReceiver
        if(audioServiceReceiver != null) {
            // Receivers are unregistered and nulled so onStart registers new ones.
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear local references
        trackTitleView = null;
        // Cached views are forgotten; the next updateSeekBar finds the seek bar again, and
        // progressUpdater stops at its next tick once seekBar is null.
        seekBar = null;
        // Stop the blink timer
        if(blinkController != null) {
            // Stopping the blink could leave the time label invisible, so it is made visible.
            blinkController.stop();
        }
        if(currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // Stop the refresh progress indicator
        hideRefreshAction();
    }

    /**
     * themeSwatch -1 means no toolbar color; otherwise it becomes the control bar background.
     * swatch is passed on unchanged, -1 included, to applyToolbarTint.
     */
    @Override protected void onToolbarSwatchReady(int themeSwatch, int swatch) {
        // If a valid toolbar color has been given
        if(themeSwatch != -1) {
            toolbarColor = themeSwatch;
            // Update music controls
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if(musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTint(swatch);
    }

    /**
     * Empty override; no superclass handling runs here.
     */
    @Override protected void onUserLeaveHint() {
    }

    /**
     * Fixed answers to the superclass's configuration hooks.
     */
    @Override protected boolean getHandleCustomWindowColor() {
        return(false);
    }

    @Override protected boolean isToolbarEnabled() {
        return (true);
    }

    @Override protected boolean isDetailActivity() {
        return (false);
    }
    /**
     * Determine whether the parent of this activity can be reached.
     *
     * @return boolean True if there is a parent that can be shown
     */
    @Override protected boolean isParentReachable() {
        // Reachable only when the shared parentChecker reports the "material" parent as reachable.
        boolean parentReachable = false;
        if(parentChecker.isReachable(this, "material")) {
            parentReachable = true;
        }
        return(parentReachable);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Also records the text in statusText, which is saved across recreation and compared with
     * no_track by the player broadcast handling.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if(trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Localised name of a RingtoneManager type for the failure toasts. Any other type throws
     * IllegalArgumentException; the callers here pass only the three types.
     */
    private String getSoundTypeName(int ringtoneType) {
        String name = "";

        switch(ringtoneType) {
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
                throw(new IllegalArgumentException("Invalid type: " + ringtoneType));
        }
        return(name);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean returnValue = true;
        // The item id is the list position set by onCreateItemContextMenu; -1 goes to the
        // superclass.
        int index = item.getItemId();
        // If an invalid index is given then use the default handler
        if(index == -1) {
            returnValue = super.onContextItemSelected(item);
        } else {
            // Handle item selection
            switch(item.getGroupId()) {
                // Sound requests first need write-settings access (checked from API 23), then the
                // storage permission; whichever step is missing records the group and position as
                // pending and continues asynchronously.
                case MENU_GROUP_RINGTONE:
                        if(showRingtoneMenu) {
                            if(canWriteSettings()) {
                                requestStoragePermission(MENU_GROUP_RINGTONE, index);
                            } else {
                                requestWriteSettingsPermission(MENU_GROUP_RINGTONE, index);
                            }
                        }
                    break;
                case MENU_GROUP_NOTIFICATION:
                        if(showNotificationMenu) {
                            if(canWriteSettings()) {
                                requestStoragePermission(MENU_GROUP_NOTIFICATION, index);
                            } else {
                                requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION, index);
                            }
                        }
                    break;
                case MENU_GROUP_ALARM:
                        if(showAlarmMenu) {
                            if(canWriteSettings()) {
                                requestStoragePermission(MENU_GROUP_ALARM, index);
                            } else {
                                requestWriteSettingsPermission(MENU_GROUP_ALARM, index);
                            }
                        }
                    break;
                case MENU_GROUP_TRACK_INFO:
                        if(playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if(selectedItem != null) {
                                selectedItem.type.isShoutcast();
                                pendingTrackItem = selectedItem;
                                // Only stores the track and opens the progress dialog;
                                // onPrepareDialog then chooses and starts the fetch task.
                                showDialog(DIALOG_PROGRESS);
                            }
                        }
                    break;
                case MENU_GROUP_SHARE:
                        if(showShareMenu) {
                            Intent shareIntent = null;
                            if(playlist != null) {
                                AudioItem selectedItem = playlist.getItem(index);
                                if(selectedItem != null) {
                                    String nowPlayingText = getNowPlayingText(selectedItem);
                                    // Same fallback as the share action: the app name when the
                                    // track yields no text.
                                    if(nowPlayingText.length() == 0) {
                                        nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, themeMode));
                                    }

                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if(shareIntent != null) {
                                startActivity(shareIntent);
                            }
                        }
                    break;
                // Start and play behave the same.
                case MENU_GROUP_START:
                        playTrackAt(index);
                        getEventName();
                        getActivityTitleForAnalytics();
                    break;
                case MENU_GROUP_PLAY:
                        playTrackAt(index);
                        getEventName();
                        getActivityTitleForAnalytics();
                    break;
                case MENU_GROUP_PAUSE:
                        if(audioService != null) {
                            // Pause and stop act only when the service holds this playlist and the
                            // position is playable; the position is not sent, so the command
                            // applies to whatever the service is playing.
                            if((playlist != null) && playlist.sameAs(audioService.getPlaylist()) && playlist.isPlayable(index)) {
                                audioService.startIndex = 0;
                                // Don't autoplay
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    break;
                case MENU_GROUP_STOP:
                        if(audioService != null) {
                            if((playlist != null) && playlist.sameAs(audioService.getPlaylist()) && playlist.isPlayable(index)) {
                                audioService.startIndex = 0;
                                // Don't autoplay
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    break;
                case MENU_GROUP_REWIND:
                        if((audioService != null) && (playlist != null)) {
                            boolean changed;
                            // Rewind: with the service on this playlist it seeks to 0 and the
                            // cached progress for the track's uri is reset; otherwise only the
                            // cached progress is reset. The list is redrawn only when something
                            // changed, so without a cache service and on another playlist nothing
                            // happens.
                            if(playlist.sameAs(audioService.getPlaylist()) && playlist.isPlayable(index)) {
                                audioService.startIndex = 0;
                                // Don't autoplay
                                audioService.setAutoPlay(false);
                                // seekTo takes no index, so it acts on the service's current
                                // track.
                                audioService.seekTo(0);
                                if(audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUri(index), 0);
                                }
                                changed = true;
                            } else if(audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                                changed = true;
                            } else {
                                changed = false;
                            }
                            if(changed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if(adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    break;
                case MENU_GROUP_CACHE:
                        if(playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            // Cacheable tracks only, and never isShoutcast streams. With the cache
                            // service bound the download starts directly with its third argument
                            // true; otherwise a DOWNLOAD intent carries the uri with AUTOPLAY
                            // true.
                            if((selectedItem != null) && selectedItem.isCacheable() && !selectedItem.type.isShoutcast()) {
                                if(audioCacheService != null) {
                                    audioCacheService.startDownload(selectedItem.url, false, true);
                                } else {
                                    Intent intent = new Intent("com.weltavik.sdfasfawetqads.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.weltavik.sdfasfawetqads.extra.FROM_URI", selectedItem.url);
                                    intent.putExtra("com.weltavik.sdfasfawetqads.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    break;
                // Same as the cache action without autoplay: the third startDownload argument and
                // the AUTOPLAY extra are both false.
                case MENU_GROUP_DOWNLOAD:
                        if(playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if((selectedItem != null) && selectedItem.isCacheable() && !selectedItem.type.isShoutcast()) {
                                if(audioCacheService != null) {
                                    audioCacheService.startDownload(selectedItem.url, false, false);
                                } else {
                                    Intent intent = new Intent("com.weltavik.sdfasfawetqads.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.weltavik.sdfasfawetqads.extra.FROM_URI", selectedItem.url);
                                    intent.putExtra("com.weltavik.sdfasfawetqads.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    break;
                // Cancel needs the bound cache service; there is no intent fallback.
                case MENU_GROUP_CANCEL:
                        if((playlist != null) && (audioCacheService != null)) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if(selectedItem != null) {
                                audioCacheService.cancelDownload(selectedItem.url);
                            }
                        }
                    break;
                // Deletes the cached copy directly, or through a DELETE intent when the cache
                // service is not bound.
                case MENU_GROUP_REMOVE:
                        if(playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if(selectedItem != null) {
                                if(audioCacheService != null) {
                                    audioCacheService.deleteCachedFile(selectedItem.url);
                                } else {
                                    Intent intent = new Intent("com.weltavik.sdfasfawetqads.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.weltavik.sdfasfawetqads.extra.FROM_URI", selectedItem.url);
                                    startService(intent);
                                }
                            }
                        }
                    break;
                default:
                    returnValue = super.onContextItemSelected(item);
                    break;
            }
        }
        return(returnValue);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays in the
     * background. The template carries only id, source, modes and activity class and goes through
     * the manager's static setCurrentPlaylist; the resource ids and file name go in the intent,
     * with SAVE_AFTER_EXPANDING set. The result arrives as PLAYLIST_EXPANDED, and the refresh
     * progress runs until then or until ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.weltavik.sdfasfawetqads.Audio282793.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio282793_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio282793/playlist_768761_703316_282793";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClass = getClass().getName();
        // Set before startService so the manager finds the template when it handles the intent.
        Audio282793_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILES_RES_ID", R.array.Audio282793_track_files);
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio282793_track_titles);
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio282793_track_descriptions);
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio282793_track_types);
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", "Audio282793_playlist.json");
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    private void refreshPlaylistList() {
        if(recyclerView != null) {
            // The adapter is created once, with this activity as click and context-menu listener;
            // later calls only give it the new playlist.
            if(recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio282793));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefsReader = getPreferences(MODE_PRIVATE);
            if(prefsReader != null) {
                // listIndex comes from savePlaybackState in the activity's own preferences; 0 when
                // nothing is stored.
                int listIndex = prefsReader.getInt("listIndex", 0);
                if(layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if(needRefreshPlaylist && (playlist != null) && (audioService != null)) {
                boolean samePlaylist = playlist.sameAs(audioService.getPlaylist());
                // Autoplay after a refresh happens only when the service is idle, or paused on
                // another playlist; a service paused or playing on this playlist is left alone.
                if(audioService.isIdle() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
                needRefreshPlaylist = false;
            }
        }
    }

    /**
     * Reads the stored repeat mode from the shared preferences file, OFF when none is stored.
     * valueOf throws IllegalArgumentException for an unknown name, so renaming RepeatMode
     * constants affects values stored earlier.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.weltavik.sdfasfawetqads.AudioActivity", Context.MODE_PRIVATE);
        if(prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if(repeatMode == null) {
            if(playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if(audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return(repeatMode);
    }

    /**
     * Same scheme for shuffle under PLAYLIST_MODE, SEQUENTIAL by default, with the same valueOf
     * rule for ShuffleMode names.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.weltavik.sdfasfawetqads.AudioActivity", Context.MODE_PRIVATE);
        if(prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if(mode == null) {
            if(playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if(audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return(mode);
    }

    /**
     * Stores the first fully visible row and the playlist's player state and current index in the
     * activity's own preferences (getPreferences), apart from the file holding the modes.
     * NO_POSITION, as with an empty list, is stored as 0. Nothing is written without a layout
     * manager.
     */
    private void savePlaybackState() {
        int listIndex = 0;
        if(layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefsWriter = getPreferences(MODE_PRIVATE);
            if(prefsWriter != null) {
                SharedPreferences.Editor prefsEditor = prefsWriter.edit();
                if(prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);
                    if(playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.weltavik.sdfasfawetqads.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if("com.weltavik.sdfasfawetqads.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Treats sameAs between the activity's and the service's playlists as the service being on
     * this playlist, whatever its playback state; this gates the player receiver, the seek bar,
     * the buttons and prev and next.
     */
    private boolean isPlayingPlaylist() {
        boolean result = false;
        if((audioService != null) && (playlist != null)) {
            // If the playlists are the same then assumes the service is playing it
            result = playlist.sameAs(audioService.getPlaylist());
        }
        return(result);
    }

    /**
     * True for a non-null url that differs from the last stream found without metadata. With
     * lastBadHtml null any url gives true; with lastBadHtml X, url X gives false and url Y gives
     * true; a null url gives false.
     */
    private boolean isNewBadHtml(String currentHtml) {
        return((currentHtml != null) && !currentHtml.equals(lastBadHtml));
    }

    /**
     * Needs the bound cache service for the file path; a null or empty uri counts as absent.
     */
    private boolean isCachedFilePresent(String uri) {
        return((audioCacheService != null) && (uri != null) && (uri.length() > 0) && new File(audioCacheService.getPath(uri)).exists());
    }

    /**
     * Hands the given playlist to the service, keeping the service's current track selected.
     */
    private void setPlaylistOnService(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist.
        if((audioService != null) && (newPlaylist != null)) {
            // A service without a playlist just takes the new one.
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.checkConsistency();
                // Both callers assign the playlist field to newPlaylist first, so this compares
                // the service's playlist with the new one.
                if(!servicePlaylist.isIdenticalTo(playlist)) {
                    // A service on an unrelated playlist keeps it and the method returns without
                    // handing anything over.
                    if(!servicePlaylist.sameAs(newPlaylist)) {
                        return;
                    }
                    // Carries the service's current track over. The old index is kept if the
                    // service's playlist still has the playing item there; otherwise the item is
                    // looked up in the new playlist, first as an item and then by url. With index
                    // -1 and the playing track found at position 6 of the new playlist, 6 is
                    // selected.
                    int index = servicePlaylist.getCurrentIndex();
                    if((index == -1) || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Only a valid index is applied; -1 leaves the new playlist's selection as it
                    // was.
                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // The hand-over always restarts from startIndex 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * First step of a sound request from API 23 without write-settings access: record the request,
     * explain, and on OK open the system screen for this package. The answer returns to
     * onActivityResult under REQUEST_CODE_ACTION_MANAGE_WRITE_SETTINGS, which continues to the
     * storage step; Cancel or dismissing resets the pending pair.
     */
    private void requestWriteSettingsPermission(int menuGroupId, int selectedIndex) {
        pendingPermissionType = menuGroupId;
        pendingPermissionIndex = selectedIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.weltavik.sdfasfawetqads"));
                            startActivityForResult(intent, REQUEST_CODE_ACTION_MANAGE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        });
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; back or an
     * outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancel)
                .create().show();
    }

    /**
     * Assumes a phone unless a TelephonyManager exists and reports PHONE_TYPE_NONE, so a missing
     * manager still offers the ringtone entry.
     */
    private boolean hasCellularPhone() {
        boolean cellularPhonePresent = true;
        // Make sure there is a telephone to set a ringtone on
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if(telephonyManager != null) {
            if(telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                cellularPhonePresent = false;
            }
        }
        return(cellularPhonePresent);
    }

    /**
     * If the menu is not built yet, the request waits in startProgressWhenReady for
     * onCreateOptionsMenu; otherwise expanding the refresh item's action view shows the progress.
     */
    private void showRefreshAction() {
        // If the action button has been created
        if(refreshMenuItem != null) {
            // Show the progress wheel
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears startProgressWhenReady even without an item, so a later onCreateOptionsMenu does not
     * start the progress.
     */
    private void hideRefreshAction() {
        // If the action button has been created
        if(refreshMenuItem != null) {
            // Hide the progress wheel
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Starts the blink of the elapsed-time label; stopBlinking and onStop end it.
     */
    private void startBlinking() {
        if(blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Needs the time view too, so it can be left visible after stopping.
     */
    private void stopBlinking() {
        if((blinkController != null) && (currentTimeView != null)) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the seek bar again and fills it from the service: enabled only when the service
     * holds this playlist, with maximum and progress in the service's duration and position units,
     * time labels, the title when the cached title view is gone, and play or pause visibility.
     * While playing it posts progressUpdater to run after 1000 ms, which then keeps itself going.
     */
    private void updateSeekBar() {
        // Get the SeekBar that displays the track's progress
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(seekBar != null) {
            // If the player service is bound and playing this playlist then enable the seek bar
            if((audioService != null) && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                // Without a track the bar sits at 0 but stays enabled.
                if(audioService.hasTrack()) {
                    // Set the maximum
                    seekBar.setMax(audioService.getDuration());
                    if(trackTitleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    // Update the progress
                    int position = audioService.getPosition();
                    // -1 from getPosition, and below from getDuration, means unknown and shows
                    // "0:00".
                    if(position != -1) {
                        seekBar.setProgress(position);
                        // Set the current time text
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        // Set the current time text
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if(duration != -1) {
                        // Set the total time text
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        // Set the total time text
                        setTotalTimeText("0:00");
                    }
                    // If the player is playing
                    if(audioService.isPlaying()) {
                        // Post a delayed event to write the updated progress
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Add a listener to handle user seek events
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // A user drag seeks only while the service holds this playlist, but the time
                    // label follows the thumb either way.
                    @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // If user dragged the thumb
                        if(fromUser && (audioService != null)) {
                            // Seek to the new position
                            if(isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            // Set the current time text
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override public void onStartTrackingTouch(SeekBar seekBar) {
                        // Blank but required
                    }

                    @Override public void onStopTrackingTouch(SeekBar seekBar) {
                        // Blank but required
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Disabled when the service is absent or on another playlist, so dragging cannot
                // seek a track of another playlist.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Puts the current playlist in the manager's static slot, then asks it to write the playlist
     * file; PLAYLIST_SAVED reports completion. The slot is set before startService so the manager
     * sees it.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.weltavik.sdfasfawetqads.Audio282793.PlaylistManager.action.SAVE", null, this, Audio282793_PlaylistManager.class);
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", "Audio282793_playlist.json");
        Audio282793_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Called when the player changes state.
     *
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Implement this method in your extended class so it can take
         * appropriate actions when it receives a broadcast Intent. You
         * should not perform any blocking operations in this method.
         *
         */
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this playlist, so playback of
            // another playlist does not move these controls.
            if(isPlayingPlaylist()) {
                if("com.weltavik.sdfasfawetqads.broadcast.STATE_CHANGED".equals(action)) {
                    // Get the new media state from the Intent
                    String stateName = intent.getStringExtra("com.weltavik.sdfasfawetqads.extra.STATE");
                    intent.getIntExtra("com.weltavik.sdfasfawetqads.extra.PLAYER_TYPE", 0);
                    // valueOf throws IllegalArgumentException for an unknown state name and
                    // NullPointerException when the extra is missing.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch(state) {
                        // Preparing: show pause, reset bar and label to zero, stop blinking and
                        // take the title from the service.
                        case Preparing:
                                if(audioService != null) {
                                    setTrackTitle(audioService.getTrackTitle());
                                }
                                // Update the play and pause buttons
                                updatePlayPauseButtons(true);
                                // Stop the blink timer
                                stopBlinking();
                                // Clear the seekbar
                                if(seekBar != null) {
                                    seekBar.setProgress(0);
                                }
                                // Set the current time text
                                setCurrentTimeText("0:00");
                            break;
                        // Playing: a full updateSeekBar, which also starts the periodic progress
                        // updates.
                        case Playing:
                                // Update the seek bar
                                updateSeekBar();
                                // Update the play and pause buttons
                                updatePlayPauseButtons(true);
                                // Stop the blink timer
                                stopBlinking();
                            break;
                        // Paused: show play and blink the elapsed time.
                        case Paused:
                                // Update the play and pause buttons
                                updatePlayPauseButtons(false);
                                // Start the blink timer
                                startBlinking();
                            break;
                        // Stopped: reset bar and label, show play, stop blinking and blank the
                        // title unless it already shows no_track.
                        case Stopped:
                                if(seekBar == null) {
                                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                                }
                                // Clear the seekbar
                                if(seekBar != null) {
                                    seekBar.setProgress(0);
                                }
                                // Set the current time text
                                setCurrentTimeText("0:00");
                                // Update the play and pause buttons
                                updatePlayPauseButtons(false);
                                // Stop the blink timer
                                stopBlinking();
                                if((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            break;
                        default:
                            // Blank but required
                            break;
                    }
                    // Update the list for the item that is playing/paused/stopped
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    // The whole list is redrawn after each state change so the rows reflect the
                    // new state.
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if("com.weltavik.sdfasfawetqads.broadcast.POSITION_CHANGED".equals(action)) {
                    // If the seek bar exists
                    if(seekBar != null) {
                        // 0 when the position extra is missing.
                        int position = intent.getIntExtra("com.weltavik.sdfasfawetqads.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        // Set the current time text
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if("com.weltavik.sdfasfawetqads.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.weltavik.sdfasfawetqads.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track; while the service is stopped and the title shows
                    // something other than no_track, the new text is blanked, as the Stopped
                    // handling does.
                    if((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                } else if("com.weltavik.sdfasfawetqads.broadcast.TRACK_CHANGED".equals(action)) {
                } else if("com.weltavik.sdfasfawetqads.broadcast.ERROR".equals(action)) {
                    // An error message replaces the track title; without one the title stays.
                    String errorMessage = intent.getStringExtra("com.weltavik.sdfasfawetqads.extra.ERROR_MESSAGE");
                    if(errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Single handler for the control bar, dispatched by view id; other views do nothing.
     */
    @Override public void onClick(View view) {
        if(view != null) {
            int id = view.getId();
            if(id == R.id.play) {
                // Tell the service to play
                if(audioService != null) {
                    // Play hands the playlist to the service and starts its current index, or 0
                    // without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.weltavik.sdfasfawetqads.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.weltavik.sdfasfawetqads.extra.PLAYER_TYPE", 0);
                    // Start the service to play the selected track
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if(id == R.id.pause) {
                    if(audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
            } else if(id == R.id.stop) {
                    if(audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
            } else if(id == R.id.prev) {
                    // Prev and next: when the service holds this playlist it changes track itself;
                    // otherwise only the selection in the activity's playlist moves and the list
                    // is redrawn, without starting playback.
                    if(isPlayingPlaylist()) {
                        // Create an Intent to skip back to the previous track
                        Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        // Start the service
                        startService(intent);
                    } else {
                        if(playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            // Show a toast alerting the user
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
            } else if(id == R.id.next) {
                if(isPlayingPlaylist()) {
                    // Create an Intent to skip to the next track
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    // Start the service
                    startService(intent);
                } else {
                    if(playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        // Show a toast alerting the user
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if(id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE with a confirming toast.
                if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if(id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
                // toast.
                Playlist.RepeatMode mode = this.getRepeatMode();
                switch(mode) {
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

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Shows exactly one of play and pause; a service playing another playlist counts as not
        // playing, so this list shows play.
        isPlaying &= isPlayingPlaylist();
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            if(isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Receives broadcasts from the audio cache service.
     *
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Called when the playlist manager reports a change.
     *
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Implement this method in your extended class so it can take
         * appropriate actions when it receives a broadcast Intent. You
         * should not perform any blocking operations in this method.
         *
         */
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Loaded: the saved playlist replaces the activity's, with shuffle and repeat set from
            // the stored preferences, and is then passed to the service, shown, saved again, and
            // reflected in the seek bar and blink state.
            if("com.weltavik.sdfasfawetqads.Audio282793.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field changes: true when the service has no
                // playlist or one sameAs the old playlist, and false without a service, so the
                // audioService calls it guards below only run when the service exists.
                boolean samePlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().sameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager leaves its result in its static slot; a null result leaves
                // everything as it was.
                Playlist newPlaylist = Audio282793_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    // Restore the saved playlist
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // setPlaylistOnService may keep a service on an unrelated playlist; the
                    // samePlaylist step below hands the playlist over whenever the earlier check
                    // allowed it.
                    setPlaylistOnService(playlist);
                    refreshPlaylistList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    // If the player is playing using the saved playlist
                    if(samePlaylist) {
                        // Use the restored playlist instead since it includes cached status for remote files
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if((audioService != null) && isPlayingPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            } else if("com.weltavik.sdfasfawetqads.Audio282793.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist: expand from the resource arrays instead.
                expandPlaylist();
            } else if("com.weltavik.sdfasfawetqads.Audio282793.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expanded: the same swap as Loaded without the explicit save, since
                // expandPlaylist asked the manager to save after expanding; the refresh progress
                // stops whether or not a playlist came back.
                boolean samePlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().sameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio282793_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistOnService(playlist);
                    refreshPlaylistList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if(samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if("com.weltavik.sdfasfawetqads.Audio282793.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if("com.weltavik.sdfasfawetqads.Audio282793.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stateName = intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS");
                if(stateName != null) {
                    // Only ERROR_EXPANDING needs a reaction, stopping the refresh progress; an
                    // unknown status name makes valueOf throw.
                    PlaylistStatus status = PlaylistStatus.valueOf(stateName);
                    switch(status) {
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

    /**
     * This runnable triggers progress updates on the seekbar.
     */
    private Runnable progressUpdater = new Runnable() {
        // Runs once a second while the service plays: copies the position into the bar and label,
        // then schedules itself again through the seek bar. It ends when playback stops or when
        // onStop has cleared seekBar.
        @Override public void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int position = audioService.getPosition();
                    if(position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // If the player is playing
                    if(audioService.isPlaying()) {
                        // Post another delayed event to write the updated progress
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each tick of BlinkTimer flips the elapsed-time label between visible and invisible; blinkOn
     * records which comes next.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override public void run() {
            if(currentTimeView != null) {
                if(blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    private boolean blinkOn = false;

    /**
     * This inner class represents the background cache syncing task.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute; the background pass reads the activity's fields
         * through it.
         */
        Audio282793 activity;

        /**
         * Checks the cache status of every track in the playlist. This method runs in the background thread.
         *
         * @return True if the cache status of any track has changed.
         */
        @Override protected Object doInBackground(Object[] v) {
            // Returns TRUE when any cache state changed so onPostExecute redraws the list. Both
            // loops check for cancellation before each track and stop early.
            boolean result = false;
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            if((playlist != null) && (activity.audioCacheService != null)) {
                // With caching disabled every downloaded entry is treated as missing, because the
                // check below needs both the setting and the file.
                boolean storageReady = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if(audioService != null) {
                    boolean samePlaylist = playlist.sameAs(audioService.getPlaylist());
                    // The current track counts only when the service holds this playlist;
                    // otherwise comparisons are made against AudioItem.empty().
                    AudioItem currentItem = (samePlaylist ? audioService.getCurrentItem() : AudioItem.empty());
                    int size = playlist.size();
                    for(int index = 0; index < size; index++) {
                        // If the task has been cancelled
                        if(isCancelled()) {
                            // Stop processing
                            break;
                        }
                        AudioItem item = playlist.getItem(index);
                        if(item != null) {
                            String uri = item.url;
                            // Per cached track: a downloaded flag without its file is cleared; a
                            // QUEUED track starts downloading when auto-download is on and it is
                            // cacheable and not isShoutcast, which alone does not count as a
                            // change; PLAYING or STREAMING on anything but the service's current
                            // track becomes STOPPED.
                            boolean trackMatches = item.isSameTrack(currentItem);
                            if(activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // If the downloaded file can no longer be found
                                if(cacheItem.downloaded && !(storageReady && activity.isCachedFilePresent(uri))) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    result = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // If a queued download may start now
                                if(autoDownload && (status == CacheItem.CacheState.QUEUED)) {
                                    // If track is remote and not a shoutcast stream
                                    if(item.isCacheable() && !item.type.isShoutcast()) {
                                        // Queue download
                                        activity.audioCacheService.startDownload(item.url, false, false);
                                    }
                                } else if(((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) && (!samePlaylist || !trackMatches)) {
                                    // It is not the current track
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // If the item is the current track
                            if(samePlaylist && trackMatches) {
                                // If the player is playing
                                if(audioService.isPlaying()) {
                                    // If the audio stream is playing
                                    if(audioService.isStreaming()) {
                                        // For the service's current track, streaming playback
                                        // gives STREAMING and other playback PLAYING, a paused
                                        // service gives PAUSED, and any other state leaves the
                                        // entry unchanged. This runs even for tracks without a
                                        // cache entry.
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        result = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                } else if(audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player service only the missing-file check runs.
                    int size = playlist.size();
                    for(int index = 0; index < size; index++) {
                        // If the task has been cancelled
                        if(isCancelled()) {
                            // Stop processing
                            break;
                        }
                        AudioItem item = playlist.getItem(index);
                        if(item != null) {
                            String uri = item.url;
                            // If the downloaded file can no longer be found
                            if(activity.audioCacheService.hasItem(uri) && activity.audioCacheService.getCacheItem(uri).downloaded && !(storageReady && activity.isCachedFilePresent(uri))) {
                                activity.audioCacheService.setDownloaded(uri, false);
                                result = true;
                            }
                        }
                    }
                }
            }
            return(new Boolean(result));
        }

        @Override protected void onCancelled() {
        }

        /**
         * Refreshes the list if the cache status has changed. This method runs in the UI thread.
         *
         * @param v The result of doInBackground()
         */
        @Override protected void onPostExecute(Object v) {
            // Runs on the UI thread; the result is ignored after cancellation or when the list is
            // gone.
            Boolean result = (Boolean)v;
            // If the task has not been cancelled, the list view exists, and cache status has changed
            if(!isCancelled() && result && (activity.recyclerView != null)) {
                // Trigger a list refresh
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
