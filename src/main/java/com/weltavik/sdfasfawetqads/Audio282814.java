/*
 * Activity that lists the tracks of one playlist with transport controls, and binds to an audio
 * playback service and an audio cache service. The playlist is either built directly from resource
 * arrays or requested from a playlist manager service by load, expand and save intents;
 * PlaylistManagerReceiver takes each result, installs it, syncs it to the playback service and
 * refreshes the list. Controls send intents to the playback service, whose state broadcasts drive
 * the seek bar, time labels, play and pause buttons and a blinking time while paused. Context-menu
 * actions either set a track as a system sound, after a chain of write-settings and storage
 * permission requests carried by pendingRequestCode and pendingPermissionResult, or fetch track
 * details behind a progress dialog and then show them in an info dialog. Shuffle and repeat modes
 * live in shared preferences and are read back whenever they are needed.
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
 * The activity is its own click listener for the control buttons, and it receives row clicks and
 * context-menu creation from PlaylistAdapter, which is handed this instance three times in
 * refreshList.
 */
public class Audio282814 extends AndromoActivity
                             implements View.OnClickListener,
                             PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

//------------------------------------------------------------------------
// Constants
//------------------------------------------------------------------------

    private static boolean quiet = true;

    /**
     * Dialog ids for the managed showDialog and removeDialog calls. onCreateDialog builds the
     * dialog for each id and onPrepareDialog fills it, so DIALOG_PROGRESS must be removed rather
     * than just dismissed if the fetch started in onPrepareDialog is to run again next time.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS  = 3;

    /**
     * Shared by every instance; it is used only by isParentReachable, which passes it this
     * activity and the "material" key.
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

//------------------------------------------------------------------------
// Layout fields
//------------------------------------------------------------------------

    private   int                    swatchColor;         // toolbar swatch color (if any)

    protected RecyclerView           recyclerView;
    protected LinearLayoutManager    layoutManager;

    private   String                 statusText;

    private   boolean                needRefreshAction;   // show refresh action item?
    /**
     * Set when showRefreshItem runs before the options menu has created refreshItem, as happens
     * when onCreate finds the playlist already expanding; onCreateOptionsMenu then expands the
     * action view. It is also saved across restarts so a refresh in progress is shown again.
     */
    private   boolean                startProgress;       // start the refresh progress when action item ready?
    private   MenuItem               refreshItem;         // refresh action item

              /**
               * The track-info fields are package-private so the nested runnables and listeners
               * can fill them before showing DIALOG_TRACK_INFO; onPrepareDialog copies them into
               * the dialog views and onSaveInstanceState keeps them across a restart.
               */
              boolean                showingTrackInfo;
    private   View                   trackInfoView;
    /**
     * Holds the last URL whose metadata fetch reported a page or read error. hasNewHtml compares
     * against it, so a live stream whose URL matches gets empty stream info rather than another
     * fetch. It is saved and restored under the "LastBad7Html" key.
     */
    volatile  String                 trackInfoError;
              String                 trackInfoTitle;
              String                 trackInfoAlbum;
              String                 trackInfoArtist;
              String                 trackInfoYear;
              String                 trackInfoShoutcast;
              String                 trackInfoDescription;
              int                    trackInfoScrollY;
              /**
               * -1 means not yet read; onCreate replaces it with the theme color, which the share
               * paths pass to AppUtils.getName when no track label can be built.
               */
              int                    defaultColor           = -1;

//------------------------------------------------------------------------
// Playlist fields
//------------------------------------------------------------------------

    private   Playlist               playlist;            // current playlist (could be loading)

    /**
     * Decides where the playlist comes from: when true, the playlist manager service loads,
     * expands and saves it and onStop and onRestart talk to that service; when false, onCreate
     * builds it directly from the resource arrays.
     */
    private   boolean                playlistExpandable;  // is the playlist expandable?

//------------------------------------------------------------------------
// Context menu flags
//------------------------------------------------------------------------

    private   boolean                shareEnabled;
    /**
     * shareEnabled governs the share entry in a track's context menu, while shareMenuEnabled
     * governs the share action in the options menu; onCreateOptionsMenu removes that action when
     * this is false.
     */
    private   boolean                shareMenuEnabled;
    private   boolean                ringtoneEnabled;
    private   boolean                notificationEnabled;
    private   boolean                alarmEnabled;

//------------------------------------------------------------------------
// Playback fields
//------------------------------------------------------------------------

    private   int                    tintColor;
    private   int                    accentColor;
    private   PlayerType             playerType;

//------------------------------------------------------------------------
// Publishing to and setting as ringtones, notification sounds, etc.
//------------------------------------------------------------------------

    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    private static final int REQUEST_SYSTEM_WRITE_SETTINGS = 50;

    /**
     * Carry the sound request code and track index across the asynchronous permission dialogs. -1
     * in both means nothing is pending, and every path that completes or abandons a request resets
     * both to -1.
     */
    private int                      pendingRequestCode;
    private int                      pendingPermissionResult;

//------------------------------------------------------------------------
// UI fields
//------------------------------------------------------------------------

    private   SeekBar                seekBar;
    private   TextView               currentTimeView;
    private   TextView               totalTimeView;
    private   TextView               titleView;

    private   ImageButton            playButton;
    private   ImageButton            pauseButton;

//------------------------------------------------------------------------
// Toast displayed when changing playlist modes, etc.
//------------------------------------------------------------------------

    private Toast                    toast;

//------------------------------------------------------------------------
// Screen rotation
//------------------------------------------------------------------------

    private   int                    rotation = -1;

//------------------------------------------------------------------------
// Service fields
//------------------------------------------------------------------------

    private AudioService             audioService;
    private AudioCacheService        cacheService;
    private AudioServiceReceiver     audioServiceReceiver;

    private SetRingtoneReceiver      ringtoneReceiver;

    private PlaylistManagerReceiver  playlistReceiver;

//------------------------------------------------------------------------
// Service connection fields
//------------------------------------------------------------------------

    private   boolean                bindRequested;
    private   boolean                serviceBound;

//------------------------------------------------------------------------
// CacheSync fields
//------------------------------------------------------------------------

    private CacheSyncTask            preloadTask;

//------------------------------------------------------------------------
// TrackInfo fields
//------------------------------------------------------------------------

             AudioItem            pendingItem;
             /**
              * The running info fetch, kept so that cancelling the progress dialog or destroying
              * the activity can cancel it.
              */
             TrackInfoTask        infoTask;

    /**
     * When true, the next service connection or refreshList call starts track 0 and then clears
     * the flag. onCreate sets it to false.
     */
    private   boolean                needsRefresh;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private   boolean                retainingInstance;

    /**
     * Returns the repeat mode stored under REPEAT_MODE in the shared "AudioActivity" preferences,
     * defaulting to OFF when the key is absent. Enum.valueOf throws IllegalArgumentException if
     * the stored text is not a constant name. The playlist, service and OFF fallbacks below are
     * reached only when no preferences object is returned.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode;

        mode = null;
        SharedPreferences prefs = this.getSharedPreferences("com.weltavik.sdfasfawetqads.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())
            );
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same lookup as getSavedRepeatMode, for the shuffle mode stored under PLAYLIST_MODE with
     * SEQUENTIAL as the default. Callers such as the shuffle button and onPrepareOptionsMenu trust
     * this stored value rather than the playlist's own field.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode;

        mode = null;
        SharedPreferences prefs = this.getSharedPreferences("com.weltavik.sdfasfawetqads.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())
            );
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

//------------------------------------------------------------------------
// AudioService connection
//------------------------------------------------------------------------

    private ServiceConnection playerConnection = new ServiceConnection() {

        // Runs once the playback service connects. It stores the service, refreshes the seek bar,
        // starts the blinking time if this playlist is paused, and then reconciles which Playlist
        // object the activity and the service share before applying the saved mode icons.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is the service's ServiceBinder, whose serviceRef yields the service
            // object itself, so the activity can call the service directly instead of going
            // through intents.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            // Now that audioService is set, the seek bar can be enabled and filled for the current
            // track.
            updateSeekBar();

            // A paused service on this playlist gets the blinking time display straight away, as
            // the Paused broadcast would otherwise do.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused && isPlayingThisPlaylist()) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }

        // if the service is playing this playlist, switch to its copy;
        // if it has no playlist yet, hand it this one

            if (playlist != null && audioService != null) {
                // A non-empty service playlist that is a different playlist is left untouched, so
                // opening this screen does not replace what another list is playing. A service
                // with no playlist, or an empty one, is given this activity's playlist.
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    if (playlist.isSamePlaylist(p)) {
                        // Adopting the service's object means the current index and player state
                        // the service keeps are what the list shows, and the adapter is pointed at
                        // the same object.
                        playlist = p;               // switch to current playlist of service
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter pa = (PlaylistAdapter)recyclerView.getAdapter();
                        if (pa != null) {
                            pa.setPlaylist(p);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // Starting track 0 here requires both the activity playlist and the service, which
                // is why the pending refresh is handled inside this block.
                if (needsRefresh) {
                    playTrack(0);
                    needsRefresh = false;
                }
            }

            // The icons follow the stored preferences rather than the service or playlist modes.
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

//------------------------------------------------------------------------
// AudioCacheService connection
//------------------------------------------------------------------------

    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Runs when the cache service connects. It selects this activity's cache file and starts a
        // CacheSyncTask that reconciles the cache state of every playlist item with the playback
        // service; onStop cancels that task.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound   = true;

            // The cache file must be selected before the sync task runs, because the task's
            // hasItem, getItem and setState calls act on the selected cache.
            cacheService.selectCache("Audio282814_cache.dat");
            pendingCache = cacheService;
            preloadTask = new CacheSyncTask();
            // activity must be assigned before execute, because doInBackground reads the playlist,
            // services and helpers through it.
            preloadTask.activity = Audio282814.this;
            preloadTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag so the next onStart binds again.
            cacheBound = false;
            pendingCache = null;
        }
    };

    /**
     * Holds the same object as cacheService, typed as CacheSession; set on connect and cleared on
     * disconnect.
     */
    private CacheSession     pendingCache;
    /**
     * Set both by onServiceConnected and by the return value of bindService in onStart, and
     * cleared in onStop after unbinding.
     */
    private boolean          cacheBound;      // is the cache service connected?

//------------------------------------------------------------------------
// Initialization
//------------------------------------------------------------------------

    private String buildTrackLabel(AudioItem item) {
        // Builds the share text for one track. With a title, the non-empty album, artist and year
        // follow in parentheses, separated by commas. For example, title "Intro", album "Demo", no
        // artist and year "2001" gives "Intro (Demo, 2001)". An online item then has its URL
        // appended after a space. Without a title the URL alone is used, or "" if it is null or
        // empty. A non-empty result is wrapped in the listening_to string, and an empty one is
        // returned as "" so callers can substitute the app name.
        String label;
        if (item != null) {
            label = item.title;
            if (label != null && label.length() > 0) {
                String album  = item.album;
                String artist = item.artist;
                String year   = item.year;
                boolean hasAlbum  = (album  != null) && (album .length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear   = (year   != null) && (year .length() > 0);
                // The parentheses are added only when at least one of the three values is present,
                // so a bare title stays "Intro".
                if (hasAlbum || hasArtist || hasYear) {
                    label = label + " (";
                    if (hasAlbum) {
                        label = label + album;
                        if (hasArtist) {
                            label = label + ", " + artist;
                        }
                        if (hasYear) {
                            label = label + ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        label = label + artist;
                        if (hasYear) {
                            label = label + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        label = label + year;
                    }
                    label = label + ")";
                }
                // Online items carry their URL in the label so a recipient can open the stream;
                // with title "Live" and no other details this yields "Live http..." with the
                // item's URL.
                if (item.isOnline()) {
                    if (label.length() > 0) {
                        label = label +  " ";
                    }
                    label = label + item.url;
                }
            }
            else {
                // Without a title, the URL stands in for it, and a null or empty URL leaves the
                // label empty.
                label = item.url;
                if (label == null ||
                    (label != null && label.length() == 0)) {
                    label = "";
                }
                else {
                    label = item.url;
                }
            }
        }
        else {
            label = "";
        }
        // An empty label maps to "" rather than to the formatted string, which the share paths
        // test with length() == 0 to fall back to the app name.
        return label.length() > 0 ? getString(R.string.listening_to, label) : "";
    }

//------------------------------------------------------------------------
// Request permissions
//------------------------------------------------------------------------

    // code can be REQUEST_SET_RINGTONE, REQUEST_SET_NOTIFICATION_SOUND
    // and REQUEST_SET_ALARM_SOUND

    private void requestStoragePermission(int code, final int trackIndex) {
        // Second step of the sound-setting chain, and reached directly when writing settings is
        // already allowed. The code and track index are stored first because the permission answer
        // comes back later, in onRequestPermissionsResult, which reads the index from
        // pendingPermissionResult. When storage access is already granted, the sound is set at
        // once and the pending state is cleared.
        pendingRequestCode = code;
        pendingPermissionResult = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
            // permission to write to external storage has not been granted
            // so either show a dialog explaining why it's needed or just go ahead and ask
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When the platform says a rationale should be shown, the request is made only
                // after the user confirms it in this dialog. Declining or cancelling abandons the
                // pending request.
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public final void onClick(DialogInterface dialog, int result) {

                            // The same listener serves both buttons, so the switch on the button
                            // id tells OK from Cancel; OK raises the system permission prompt with
                            // pendingRequestCode as the request code.
                            switch(result) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // the "Yes" button

                                ActivityCompat.requestPermissions(
                                    Audio282814.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingRequestCode
                                );

                                break;

                            // The negative button falls through into default on purpose, so Cancel
                            // and any other button clear the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                // the "No" button

                            default:
                                pendingRequestCode = -1;
                                pendingPermissionResult = -1;

                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {

                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingPermissionResult = -1;
                        }
                    }
                );
            }
            else {
                // no explanation needed; request the permission
                ActivityCompat.requestPermissions(
                    this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    code     // REQUEST_SET_RINGTONE or REQUEST_SET_NOTIFICATION_SOUND or REQUEST_SET_ALARM_SOUND
                );
            }
        }
        else {
            // The permission is already held, so the code is mapped straight to its
            // RingtoneManager type; a code outside 1 to 3 does nothing but still clears the
            // pending state below.
            switch(code) {
            case REQUEST_SET_RINGTONE:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_SET_NOTIFICATION_SOUND:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_SET_ALARM_SOUND:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }

            pendingRequestCode = -1;
            pendingPermissionResult = -1;
        }
    }

//------------------------------------------------------------------------
// Load a playlist using an intent
//------------------------------------------------------------------------

    private void loadPlaylist(long maxAge) {
        // Asks the playlist manager service to load the saved playlist file, passing maxAge as the
        // max-age extra: 0 after a manual refresh, otherwise 24 * 60 * 60 * 1000 = 86,400,000 ms.
        // The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
        // PlaylistManagerReceiver.
        Intent intent = new Intent(
            "com.weltavik.sdfasfawetqads.Audio282814.PlaylistManager.action.LOAD",
            null,
            this,
            Audio282814_PlaylistManager.class
        );
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", "Audio282814_playlist.json");
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

//------------------------------------------------------------------------
// Save the playlist using an intent
//------------------------------------------------------------------------

    private void savePlaylist() {
        // Asks the playlist manager to write the current playlist to its file. The intent carries
        // only the file name; the playlist itself is handed over through the static
        // setCurrentPlaylist, so it must be set before the service handles the intent.
        Intent intent = new Intent(
            "com.weltavik.sdfasfawetqads.Audio282814.PlaylistManager.action.SAVE",
            null,
            this,
            Audio282814_PlaylistManager.class
        );
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", "Audio282814_playlist.json");
        Audio282814_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

//------------------------------------------------------------------------
// Hand a newly loaded playlist to the audio service, keeping the
// current track if the service is playing the same playlist
//------------------------------------------------------------------------

    private void syncToAudioService(Playlist newPlaylist) {
        // A non-empty service list that is a different playlist is left untouched. Otherwise the
        // new list replaces it, keeping the service's current track and playback state, and
        // startIndex is reset to 0.
        if (audioService != null && newPlaylist != null) {
            // The following steps run only when the service already has a playlist; with none, the
            // new list is simply handed over with startIndex reset.
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.checkConsistency();
                // When the service's list matches the activity's current playlist, the index
                // search is skipped and only the player state is carried over.
                if (!current.matches(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Finds the service's current track in the new list. The service list's own
                    // index is used when its item at that index is the service's current item.
                    // Otherwise the service's current item is looked up in the new list, first as
                    // the same item and then by URL. For example, if the service is on a track
                    // whose URL sits at position 5 of the reloaded list, the new list's current
                    // index becomes 5.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(item.url);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index that is -1 or beyond the new list's size leaves the new list's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the playback state keeps the list's play or pause indicator in step with
                // what the service is doing.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

//------------------------------------------------------------------------
// Play a track using an intent
//------------------------------------------------------------------------

    private void playTrack(int trackIndex) {
        // Starts one track. The playlist's current index is set first, and the item is then looked
        // up through the adapter; if the adapter or the item is missing, or the service is not yet
        // connected, nothing is sent to the service.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem ai = adapter != null ?
            (AudioItem)adapter.getItem(trackIndex) : null;
        if (ai != null) {
            if (audioService != null) {
                // The service is given this activity's playlist each time, so a play request
                // always refers to the list shown here and to its index.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);

                // build intent to start audioService and play audio item

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.weltavik.sdfasfawetqads.extra.TRACK_INDEX", trackIndex);

                startService(intent);

                // Clearing titleView makes the next updateSeekBar call look the view up again and
                // fill it with the service's now-playing text.
                titleView = null;

                // The same play intent also binds the service when no connection exists yet, so
                // the seek bar gets wired up once it connects; an existing connection just
                // refreshes the bar.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateSeekBar();
                }
            }
        }
    }

//------------------------------------------------------------------------
// Update seek bar and related UI elements
//------------------------------------------------------------------------

    private final Handler handler = new Handler();
    /**
     * Flipped on every blink tick, so the time label alternates between visible and invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Each tick of the blink timer toggles the current-time label. It is started when this
     * playlist is paused, and stopped, with the label forced visible, on Stopped, Preparing and
     * Playing broadcasts and in onDestroy.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {

                @Override
                public final void run() {
                    if (currentTimeView != null) {
                        if (blinkVisible) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        blinkVisible = !blinkVisible;
                    }
                }
            }
    );

    /**
     * Updates the seek bar and time label from the service's position, then posts itself again
     * after 1000 ms only while the service is playing, so the loop ends on its own at pause or
     * stop. updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {

            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();

                    // A position of -1 is shown as "0:00" in the time label.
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

    /**
     * The three view setters look their view up lazily and cache it, so they do nothing harmful
     * when called before the controls are inflated or after onStop has cleared the fields.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded even when the view is missing, because it is saved in instance state
     * and compared with "no track" by the Stopped and now-playing handlers.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

//------------------------------------------------------------------------
// Show refresh progress icon
//------------------------------------------------------------------------

    private void showRefreshItem() {
        // With the menu item available, its action view is expanded at once; otherwise
        // startProgress tells onCreateOptionsMenu to do it when the menu is built.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgress = false;
        }
        else {
            startProgress = true;
        }
    }

    /**
     * startProgress is cleared in both cases, so a menu created later will not show progress for a
     * refresh that has already ended.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgress = false;
    }

//------------------------------------------------------------------------
// Update (and install if needed) seek bar
//------------------------------------------------------------------------

    private void updateSeekBar() {
        // The seek bar is looked up on every call because onStop sets the field to null. It is
        // enabled only while the service exists and is playing this playlist; in every other case
        // it is disabled.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                // Before the service is prepared there is no duration, so the bar only resets to
                // 0. Once prepared, the maximum becomes the track duration and the position, both
                // time labels and the title are filled in.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is refreshed from the service only when titleView is null, which
                    // is the case after playTrack or onStop.
                    if (titleView == null) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(  TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    // Starts the once-per-second update loop while playing; the loop stops itself
                    // once playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on every call, so only one is active at a time.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; progress set by the update loop reports fromUser
                        // false and is ignored. The time label follows the drag even when the
                        // service is on another playlist, though no seek is sent then.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                });

                // Play and pause button visibility is reconciled here too, so every path that
                // enables the bar also shows the right button.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

//------------------------------------------------------------------------
// Update repeat icon and associated UI elements
//------------------------------------------------------------------------

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // Shows the repeat state: OFF and unknown values use the plain repeat icon in tintColor,
        // ONE_TRACK uses the repeat-one icon in accentColor, and ALL_TRACKS uses the plain icon in
        // accentColor.
        ImageView btn = (ImageView)findViewById(R.id.indicator_repeat);
        if (btn != null) {
            switch (mode) {
            case OFF:
                btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                btn.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                btn.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                btn.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service and to the activity playlist, updates the icon and
     * commits the mode synchronously to shared preferences, where getSavedRepeatMode reads it
     * back. The toast appears only for a non-empty message; the options menu passes null, so
     * changes made there are silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
            updateRepeatIcon(mode);
            SharedPreferences prefs = this.getSharedPreferences("com.weltavik.sdfasfawetqads.AudioActivity", MODE_PRIVATE);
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

//------------------------------------------------------------------------
// Update shuffle icon and associated UI elements
//------------------------------------------------------------------------

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // SEQUENTIAL restores the shuffle drawable in tintColor; SHUFFLE only recolors the current
        // drawable in accentColor, relying on it already being the shuffle icon.
        ImageButton btn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            switch (mode) {
            case SEQUENTIAL:
                btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                btn.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                btn.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Setting SHUFFLE reorders the activity's list at once. The service's list is reshuffled only
     * when there is no activity list or its order differs from the activity's, so a service
     * sharing the activity's order is not shuffled a second time. The mode is then stored under
     * PLAYLIST_MODE and the optional message is shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist p = audioService != null ? audioService.getPlaylist() : null;
        if (p != null) {
            p.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ? !p.hasSameOrder(playlist) : true) {
                    p.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = this.getSharedPreferences("com.weltavik.sdfasfawetqads.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

//------------------------------------------------------------------------
// Show toast
//------------------------------------------------------------------------

    private void showToast(String message) {
        // A single Toast is reused and only its text changes, so quick mode changes replace the
        // message instead of queueing several toasts.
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

//------------------------------------------------------------------------
// Update play and pause buttons
//------------------------------------------------------------------------

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of the two buttons is visible at a time. Playing counts only when the
        // service is on this playlist, so with the service playing another list, the play button
        // is shown.
        boolean isPlaying = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

//------------------------------------------------------------------------
// Expand playlist
//------------------------------------------------------------------------

    private void expandPlaylist() {
        // Asks the playlist manager to rebuild the playlist from the track resource arrays and to
        // save it afterwards. The playlist descriptor, with the same id used in onCreate and the
        // saved modes, goes through the static setCurrentPlaylist, while the intent carries the
        // resource ids and the file name. The refresh progress shown here is hidden on
        // PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
        Intent intent = new Intent(
            "com.weltavik.sdfasfawetqads.Audio282814.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio282814_PlaylistManager.class
        );
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.id = "Audio282814/playlist_768761_703316_282814";
        pe.source = Playlist.PlaylistSource.AUTOMATIC;
        pe.shuffleMode = getSavedShuffleMode();
        pe.repeatMode = getSavedRepeatMode();
        pe.activityClass = getClass().getName();
        Audio282814_PlaylistManager.setCurrentPlaylist(
            pe
            .build()
        );
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILES_RES_ID", R.array.Audio282814_track_files);
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio282814_track_titles);
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio282814_track_descriptions);
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio282814_track_types);
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", "Audio282814_playlist.json");
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshItem();
    }

//------------------------------------------------------------------------
// Click on track to play it
//------------------------------------------------------------------------

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as -1 for a row with no adapter position, are ignored.
        if (position >= 0) {
            playTrack(position);

            // track analytics event

            String eventName = getAnalyticsEventName();
            String params    = getActivityTitleForAnalytics();
        }
    }

//------------------------------------------------------------------------
// Context menu for a track in the list
//------------------------------------------------------------------------

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Builds a track's context menu. The group id encodes the action and the item id carries
        // the track position, which onContextItemSelected reads back. The info entry is added only
        // when the item exists, the ringtone entry only on devices with telephony, and each of the
        // other entries follows its enable flag.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem ai = playlist.getItem(position);
            if (ai != null) {
                menu.setHeaderTitle(ai.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() +
             "_event";
    }

//------------------------------------------------------------------------
// Permission utilities
//------------------------------------------------------------------------

    private boolean hasTelephony() {
        // Assumes telephony when no TelephonyManager is available, and reports none only when the
        // phone type is PHONE_TYPE_NONE, for example on a tablet with Wi-Fi only.
        boolean hasIt = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            // returns CDMA, GSM or NONE
            hasIt = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasIt;
    }

    /**
     * The guard used throughout: the service must exist and hold a playlist that this activity's
     * playlist treats as the same one.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API 23 the runtime check does not exist, so writing settings counts as allowed; from
     * 23 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * False when the cache service is not connected or the URI is null or empty; otherwise it
     * checks whether the cache's file for that URI exists on disk.
     */
    private boolean cachedFileExists(String uri) {
        return cacheService != null && uri != null && uri.length() > 0 &&
            new File(cacheService.getCacheFilePath(uri)).exists();
    }

//------------------------------------------------------------------------
// Constructor
//------------------------------------------------------------------------

    public Audio282814() {
        // Both pending fields start at -1, meaning no permission request is outstanding.
        pendingRequestCode = -1;
        pendingPermissionResult = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        // The default colors are replaced by applyToolbarTheme, which onCreate calls with -1 and
        // onToolbarSwatchReady calls with the swatch text color.
        accentColor = 0xDFFFFFFF;
        tintColor   = 0xDFFFFFFF;
        ringtoneEnabled     = true;
        notificationEnabled = true;
        alarmEnabled        = true;
        shareEnabled        = true;
        shareMenuEnabled    = true;
    }

//------------------------------------------------------------------------
// Overrides for AndromoActivity
//------------------------------------------------------------------------

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent check is delegated to the shared helper with the "material" key.
        return helper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String title = getString(R.string.Audio282814_activity_title);
        return title;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

//------------------------------------------------------------------------
// Intent utilities for publishing track as ringtone, etc.
//------------------------------------------------------------------------

    private String getSoundTypeName(int type) {
        // Gives the display name used in the error toasts; any type other than ringtone,
        // notification or alarm throws IllegalArgumentException, and setAsSound receives only
        // those three.
        String typeName = null;

        switch(type) {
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

    /**
     * Final step of the sound chain. It checks in turn that external storage is mounted, that a
     * playlist and the indexed item exist, that the item is not a live stream, and that a ringtone
     * is not being set on a device without telephony. Each failed check shows a long toast.
     * Otherwise it hands the item, the playlist folder and the type to SetRingtoneService, whose
     * result is broadcast to SetRingtoneReceiver.
     */
    private void setAsSound(
        int trackIndex,         // index of track in playlist
        int type                // type of sound
    ) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // A live stream has no fixed file to install as a sound, so it is refused with
                    // a message naming the sound type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG
                        ).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        // trying to set ringtone on a pure wifi device

                        Toast.makeText(
                            this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG
                        ).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.weltavik.sdfasfawetqads.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.weltavik.sdfasfawetqads.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.weltavik.sdfasfawetqads.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG
                    ).show();
                }
            }
            else {
                Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG
                ).show();
            }
        }
        else {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG
            ).show();
        }
    }

    // code can be REQUEST_SET_RINGTONE, REQUEST_SET_NOTIFICATION_SOUND
    // or REQUEST_SET_ALARM_SOUND

    private void requestWriteSettingsPermission(int code, final int trackIndex) {
        // First step of the chain when writing settings is not yet allowed. After the user
        // confirms, the system write-settings screen for this package opens with request code 50;
        // onActivityResult then checks the permission and continues with requestStoragePermission
        // using the stored code and index.
        pendingRequestCode = code;
        pendingPermissionResult = trackIndex;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialog, int result) {

                    switch(result) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // the "Yes" button

                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        // The package URI opens the settings page for this app directly rather
                        // than the general list.
                        intent.setData(Uri.parse("package:com.weltavik.sdfasfawetqads"));

                        startActivityForResult(intent, REQUEST_SYSTEM_WRITE_SETTINGS);

                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        // the "No" button

                    default:
                        pendingRequestCode = -1;
                        pendingPermissionResult = -1;

                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingPermissionResult = -1;
                }
            }
        );

        // after user responds, onActivityResult() checks whether permission was granted
    }

//------------------------------------------------------------------------
// AlertDialog convenience methods
//------------------------------------------------------------------------

    private void showConfirmDialog(String message, DialogInterface.OnClickListener l, DialogInterface.OnCancelListener cl) {
        // Both buttons share listener l and tell themselves apart by the button id, while cl
        // covers back-press and outside-touch cancels, which the callers treat as a refusal.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, l)
            .setNegativeButton(android.R.string.cancel, l)
            .setOnCancelListener(cl)
            .create()
            .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
        case REQUEST_SYSTEM_WRITE_SETTINGS:

        // back from the system settings screen: continue with the pending
        // request if permission was granted, otherwise drop it

            if (canWriteSettings()) {
                // Continuing needs both pending values; if either was reset, for example by a
                // cancelled dialog, nothing more happens.
                if (pendingRequestCode != -1 && pendingPermissionResult != -1) {
                    requestStoragePermission(pendingRequestCode, pendingPermissionResult);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingPermissionResult = -1;
            }

            break;

        default:
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case REQUEST_SET_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingPermissionResult, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case REQUEST_SET_NOTIFICATION_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingPermissionResult, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case REQUEST_SET_ALARM_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingPermissionResult, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // Cleared for every request code, including ones passed to the superclass, so a finished
        // or refused request never lingers.
        pendingRequestCode = -1;
        pendingPermissionResult = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

//------------------------------------------------------------------------
// Click handler
//------------------------------------------------------------------------

    @Override
    public void onClick(View view) {

        // Handles the control buttons by view id. Every action other than previous and next needs
        // a connected service and otherwise does nothing.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the service this playlist and starts at the playlist's current
                    // index, or 0 when there is no playlist; player type 0 is sent with the
                    // request.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    // build intent to start audioService and play track
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.weltavik.sdfasfawetqads.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.weltavik.sdfasfawetqads.extra.PLAYER_TYPE", 0);
                    startService(intent);

                // track analytics event

                    String eventName = getAnalyticsEventName();
                    String params    = getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                // build intent to start audioService and pause audio
                if (audioService != null) {
                    Intent       intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                // build intent to start audioService and stop audio
                if (audioService != null) {
                    Intent     intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // While the service plays this list, previous and next are forwarded to it.
                // Otherwise only the local current index moves and the list is redrawn, so the
                // next play starts from the new position.
                if (isPlayingThisPlaylist()) {
                    Intent    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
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
                if (isPlayingThisPlaylist()) {
                    Intent    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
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
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not on the
                // playlist's field.
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                // Cycles through the repeat modes in the order OFF to ONE_TRACK to ALL_TRACKS and
                // back to OFF, with a toast for each step.
                switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

//------------------------------------------------------------------------
// Context menu item handler
//------------------------------------------------------------------------

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Dispatches track actions by group id, using the item id as the track position. Every
        // listed group counts as handled even when its feature flag is off or its preconditions
        // fail, so such a choice ends quietly. Unknown groups go straight to the superclass.
        boolean handled = false;

        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch(item.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    // The sound chain always checks write-settings access first: when it is
                    // allowed the storage permission is requested next, otherwise the user is sent
                    // to the system settings screen before that step.
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_SET_RINGTONE, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, trackIndex);
                    }
                }
                handled = true;
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
                    }
                }
                handled = true;
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_SET_ALARM_SOUND, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, trackIndex);
                    }
                }
                handled = true;
                break;

            case 4:
                if (shareEnabled) {
                    String label;
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            label = buildTrackLabel(track);
                            // An empty label, as for a track with neither title nor URL, is
                            // replaced by a listening_to text naming the app.
                            if (label.length() == 0) {
                                label = getString(R.string.listening_to, AppUtils.getName(this, defaultColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, label);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                handled = true;
                break;

            case 6:
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(trackIndex);
                    if (ai != null) {
                        ai.type.isLiveStream();

                        // Show track info using progress dialog to block the UI while it's loading

                        pendingItem = ai;
                        // Showing the progress dialog is what starts the fetch, because
                        // onPrepareDialog reads pendingItem and launches the matching task;
                        // pendingItem must therefore be set first.
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                handled = true;
                break;

            // Downloads are started through the connected cache service when available, or else
            // through a DOWNLOAD intent to the cache service. Live streams and items that are not
            // downloadable are skipped. The two groups differ only in the last startDownload
            // argument and the AUTOPLAY extra, true here and false for group 12.
            case 11:                    // download for listening offline
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(trackIndex);
                    if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.startDownload(ai.url, false, true);
                        }
                        else {
                            Intent intent = new Intent(
                                "com.weltavik.sdfasfawetqads.AudioCache.action.DOWNLOAD",
                                null,
                                this.getApplicationContext(),
                                AudioCacheService.class
                            );
                            intent.putExtra("com.weltavik.sdfasfawetqads.extra.FROM_URI", ai.url);
                            intent.putExtra("com.weltavik.sdfasfawetqads.extra.AUTOPLAY", true);
                            startService(intent);
                        }

                        // track analytics event

                        String eventName = getAnalyticsEventName();
                        String params    = getActivityTitleForAnalytics();
                    }
                }
                handled = true;
                break;

            case 12:                    // download for later saving
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(trackIndex);
                    if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.startDownload(ai.url, false, false);
                        }
                        else {
                            Intent intent = new Intent(
                                "com.weltavik.sdfasfawetqads.AudioCache.action.DOWNLOAD",
                                null,
                                this.getApplicationContext(),
                                AudioCacheService.class
                            );
                            intent.putExtra("com.weltavik.sdfasfawetqads.extra.FROM_URI", ai.url);
                            intent.putExtra("com.weltavik.sdfasfawetqads.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                handled = true;
                break;

            case 13:                    // cancel download from list menu
                if (playlist != null && cacheService != null) {
                    AudioItem ai = playlist.getItem(trackIndex);
                    if (ai != null) {
                        cacheService.cancelDownload(ai.url);
                    }
                }
                handled = true;
                break;

            case 14:                    // play track without download
                playTrack(trackIndex);

            // track analytics event

                String eventName = getAnalyticsEventName();
                String params    = getActivityTitleForAnalytics();

                handled = true;
                break;

            case 15:                    // play track and download for listening offline
                playTrack(trackIndex);

            // track analytics event

                eventName = getAnalyticsEventName();
                params    = getActivityTitleForAnalytics();

                handled = true;
                break;

            // Pause (16) and stop (17) act only when the chosen row is the current track of the
            // list the service is playing; for any other row they do nothing.
            case 16:
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        if (item.getGroupId() == 16) {
                            startService(new Intent(
                                audioService.getPauseAction(),
                                null,
                                Audio282814.this,
                                audioService.getClass()
                            ));
                        }
                        else {
                            startService(new Intent(
                                audioService.getStopAction(),
                                null,
                                Audio282814.this,
                                audioService.getClass()
                            ));
                        }
                    }
                }
                handled = true;
                break;

            // Rewinds a track to 0. For the current track of the playing list, the service seeks
            // to 0 and the cache's stored progress is also zeroed. For other rows only the stored
            // progress is zeroed, which needs the cache service. The list is redrawn only when
            // something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(trackIndex), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemUri(trackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                handled = true;
                break;

            case 19:                    // delete cached file
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(trackIndex);
                    if (ai != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(ai.url);
                        }
                        else {
                            Intent intent = new Intent(
                                "com.weltavik.sdfasfawetqads.AudioCache.action.DELETE",
                                null,
                                this.getApplicationContext(),
                                AudioCacheService.class
                            );
                            intent.putExtra("com.weltavik.sdfasfawetqads.extra.FROM_URI", ai.url);
                            startService(intent);
                        }
                    }
                }
                handled = true;
                break;

            // Unknown groups return the superclass result directly, so the final line runs only
            // for handled groups or when the item id is -1.
            default:
                return super.onContextItemSelected(item);
            }
        }
        return handled || super.onContextItemSelected(item);
    }

//------------------------------------------------------------------------
// This activity's onCreate method
//------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {

// call inherited method, this action must be performed first in this method

        super.onCreate(savedInstanceState);

// set toolbar title

        setToolbarTitle(R.string.Audio282814_activity_title);

// get reference to controls, set handlers

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The controls layout is inflated into the stub; if inflation returns null, the stub is
        // hidden. Each control button then gets this activity as its click listener.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton btn = (ImageButton)findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton)findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton)findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // The recycler view is set up here, before any playlist exists, because refreshList
        // attaches the adapter later and restores the scroll position through layoutManager.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

// get default value for sharing

        if (defaultColor == -1) {
            // Read once per instance and kept for the share fallback text.
            defaultColor = AppUtils.getThemeColor(this);
        }

// set up playlist

        boolean manualRefresh = false;

        // On a restart, the track-info state, status text and refresh flags come back from the
        // keys written in onSaveInstanceState, and the saved status text is shown at once.
        if (savedInstanceState != null) {           // is this a restart?
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoError   = savedInstanceState.getString ("LastBad7Html");
            pendingItem      = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restart in the middle of a track-info fetch, or with the info dialog open, counts
            // as a manual refresh, so the playlist is reloaded with max age 0.
            manualRefresh    = pendingItem != null || showingTrackInfo;
            trackInfoTitle   = savedInstanceState.getString ("TrackInfoTitle");
            trackInfoAlbum   = savedInstanceState.getString ("TrackInfoAlbum");
            trackInfoArtist  = savedInstanceState.getString ("TrackInfoArtist");
            trackInfoYear    = savedInstanceState.getString ("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString ("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString ("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText       = savedInstanceState.getString ("StatusText");
            if (statusText  != null) {
                setTrackTitle(statusText);
            }
            startProgress    = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // needsRefresh starts false, so neither refreshList nor the service connection starts
        // playback from onCreate.
        needsRefresh = false;
        // When the playlist manager is already loading, for example after a configuration change,
        // no new load is started; the result will arrive as a broadcast. On a fresh start, whether
        // the list is expandable is worked out from the resource arrays, and a running expansion
        // shows the refresh progress.
        if (Audio282814_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable =
                needRefreshAction =
                    Playlist.isExpandable(
                    this,
                    R.array.Audio282814_track_types,
                    R.array.Audio282814_track_files
                );
            }
            if (Audio282814_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        else {
            // For expandable playlists, the manager loads the saved file, accepting data up to 24
            // hours old (86,400,000 ms) unless this is a manual refresh. Otherwise the playlist is
            // built synchronously from the resource arrays with the saved modes and shown at once.
            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Audio282814_track_types,
                R.array.Audio282814_track_files
            );
            if (playlistExpandable) {
                needRefreshAction = true;
                if (manualRefresh) {
                    loadPlaylist(0);
                }
                else {
                    // 24 hours
                    loadPlaylist(24 * 60 * 60 * 1000);
                }
            }
            else {
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.id = "Audio282814/playlist_768761_703316_282814";
                Playlist.PlaylistExpander loaded = pe
                .loadTracks(
                    this,
                    R.array.Audio282814_track_files,
                    R.array.Audio282814_track_titles,
                    R.array.Audio282814_track_descriptions,
                    R.array.Audio282814_track_types
                );
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getSavedShuffleMode();
                loaded.repeatMode = getSavedRepeatMode();
                loaded.activityClass = getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

// get reference to linear layout for custom ad

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

// get screen orientation

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Stays -1 when no Display is returned.
            rotation = display.getRotation();
        }
        // Passing -1 makes applyToolbarTheme take its colors from the toolbar theme.
        applyToolbarTheme(-1);
    }

//------------------------------------------------------------------------
// Dialog creation
//------------------------------------------------------------------------

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds the two dialogs. The info view is kept in trackInfoView so onPrepareDialog can
        // fill it and onSaveInstanceState can read its scroll position. Closing the info dialog by
        // OK or by cancel clears showingTrackInfo, so it is not reopened after a restart.
        Dialog dialog;

        switch(id) {
        case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                .setCancelable(true)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    }
                )
                .setOnCancelListener(
                    new DialogInterface.OnCancelListener() {

                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }
                )
                .create();
            break;

        // The indeterminate progress dialog blocks the list while details load. Cancelling it
        // cancels the running task and removes the dialog, so the next request builds a fresh one
        // and runs onPrepareDialog again. If no task is recorded, cancelling does nothing more.
        case DIALOG_PROGRESS:
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(
                new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                }
            );
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

//------------------------------------------------------------------------
// Dialog handling for showing remote track info
//------------------------------------------------------------------------

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        // Runs every time either dialog is shown. For the info dialog, it copies the stored fields
        // into the view; for the progress dialog, it starts the fetch for pendingItem.
        super.onPrepareDialog(id, dialog);

        if (id == Audio282814.DIALOG_TRACK_INFO) {
            // Nothing is filled when no info is due, or when the view has not been created by
            // onCreateDialog.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                // An empty or null title shows the track_has_no_title text instead; the five
                // sections below follow one pattern, where an empty value hides the heading, the
                // divider line and the text together.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleView.setText(trackInfoTitle);
                }
                else {
                    titleView.setText(getString(R.string.track_has_no_title));
                }
            }

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line    = trackInfoView.findViewById(R.id.artist_line);
            TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line    = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line    = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line    = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line    = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // The scroll is restored in a posted runnable, after the new text has been
                    // laid out, so that trackInfoScrollY saved before a restart can be reached.
                    final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scroll != null) {
                        scroll.post(
                            new Runnable() {

                                @Override
                                public final void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            }
                        );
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
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == Audio282814.DIALOG_PROGRESS) {
            // The fetch started depends on the item. A live stream gets a metadata fetch, unless
            // its URL is the last one that failed, in which case empty stream info is shown. An
            // asset is read through an AssetInfoTask, and anything else through a RemoteInfoTask.
            // Every task is stored in infoTask so it can be cancelled.
            final AudioItem currentItem = pendingItem;
            if (currentItem != null) {
                if (currentItem.type.isLiveStream()) {
                    // fetch metadata for the live stream

                    if (hasNewHtml(currentItem.url)) {
                        // TrackInfoFetchListener sends a fetched result to showTrackInfo and
                        // records the URL on a page or read error.
                        Fetcher.FetchListener notify = new TrackInfoFetchListener(this, currentItem);
                        MetadataTask mt = new MetadataTask(notify);
                        infoTask = mt;
                        mt.execute(new String[] { currentItem.url });
                    }
                    else {
                        showTrackInfo(currentItem, TrackInfo2.empty());
                    }
                }
                else {
                    TrackInfoListener notifier = new TrackInfoReceiver(this, currentItem);
                    if (currentItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(notifier);
                        infoTask = assetTask;

                        try {
                            // Asset paths are relative to the playlist folder when one is set; for
                            // example folder "tracks" and URL "a.mp3" give "tracks/a.mp3".
                            String assetPath = currentItem.url;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            assetTask.execute(new AssetFileDescriptor[] { afd });
                        }
                        catch (IOException exc) {
                            // When the asset cannot be opened, the fetch is abandoned and a
                            // fallback showing only the title and description is posted, so it
                            // runs after this prepare call has returned.
                            exc.printStackTrace();

                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoFallback(this, currentItem));
                            }
                        }
                    }
                    else {
                        // Items that are neither live streams nor assets get their tags from a
                        // RemoteInfoTask reading the item URL.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(notifier);
                        infoTask = remoteTask;

                        remoteTask.execute(new String[] { currentItem.url });
                    }
                }
            }
            else {
                // With no pending item, as after a restart that lost it, an error runnable is
                // posted that removes the progress dialog and shows a toast.
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }

//------------------------------------------------------------------------
// Create options menu
//------------------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

    // populate options menu by inflating it from a menu resource file

        MenuInflater inflater = getMenuInflater();
        // The menu is inflated from its resource, then the share action is pinned to the toolbar
        // with its icon or removed, and the refresh action is either stored for showRefreshItem or
        // removed.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

    // set up refresh action

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // Applies a progress request made before the menu existed, such as the one from
            // onCreate during an expansion.
            if (startProgress) {
                showRefreshItem();
            }
        }
        else {
            // With refreshItem null, showRefreshItem and hideRefreshItem only change the
            // startProgress flag.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass overload takes the inflater, the menu and a false flag, and its result is
        // the method's result.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

//------------------------------------------------------------------------
// Prepare options menu
//------------------------------------------------------------------------

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {

        // Before each display, the submenu entries matching the stored shuffle and repeat modes
        // are checked, so the menu reflects changes made with the control buttons.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu ssm = shuffleItem.getSubMenu();
            if (ssm != null) {
                MenuItem sssItem = ssm.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off :
                    R.id.shuffle_mode_on
                );
                if (sssItem != null) {
                    sssItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu srm = repeatItem.getSubMenu();
            if (srm != null) {
                int itemId;
                Playlist.RepeatMode mode = getSavedRepeatMode();
                switch (mode) {
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;

                case OFF:
                default:
                    itemId = R.id.repeat_mode_off;
                    break;
                }
                MenuItem srmItem = srm.findItem(itemId);
                if (srmItem != null) {
                    srmItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

//------------------------------------------------------------------------
// Handle options menu selection
//------------------------------------------------------------------------

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handles options menu choices. Repeat choices are marked handled only when a playlist
        // exists, and shuffle choices are never marked handled, so both also reach the superclass.
        // The current-track entry only shows the no_current_track toast.
        boolean handled = false;

        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

    // force playlist refresh

        case R.id.refresh:
            // The scroll position is saved before expanding, so refreshList can restore it once
            // the new list arrives.
            saveListPosition();
            expandPlaylist();

        // track analytics event

            String eventName = getAnalyticsEventName();
            String params    = getActivityTitleForAnalytics();

            handled = true;
            break;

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

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.stop:
            if (audioService != null) {
                Intent     intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

            handled = true;
            break;

        case R.id.share:
            String label = "";
            // Share text comes from the service when it has a prepared track: the now-playing
            // text, unless it is the "no track" placeholder, plus the URL of an online track.
            // Otherwise it comes from the playlist's current item through buildTrackLabel. When
            // both yield nothing, the app name is used.
            if (audioService != null && audioService.isPrepared()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 &&
                    !title.equals(getString(R.string.no_track))) {
                    label = getString(R.string.listening_to, title);
                }
                AudioItem track = audioService.getCurrentItem();
                if (track != null && track.isOnline()) {
                    if (label.length() > 0) {
                        label = label + " ";
                    }
                    label = label + track.url;
                }
            }
            else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    label = buildTrackLabel(playlist.getCurrentItem());
                }
            }
            if (label.length() == 0) {
                label = getString(R.string.listening_to, AppUtils.getName(this, defaultColor));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, label);
            startActivity(intent);

            handled = true;
            break;

        default:
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

//------------------------------------------------------------------------
// onDestroy
//------------------------------------------------------------------------

    @Override
    protected void onDestroy() {
        // A fetch still running is cancelled and the service reference dropped, so no callback
        // reaches this finished instance through those fields, and the blink timer is stopped.
        super.onDestroy();

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (progressBlinker != null) {
            progressBlinker.stop();
        }
    }

//------------------------------------------------------------------------
// onPause
//------------------------------------------------------------------------

    @Override
    protected void onPause() {
        // Saves the scroll position, player state and current track each time the activity leaves
        // the foreground.
        super.onPause();

        saveListPosition();
        retainingInstance = false;
    }

//------------------------------------------------------------------------
// onRestart
//------------------------------------------------------------------------

    @Override
    protected void onRestart() {
        super.onRestart();

        // For an expandable playlist, the manager's recorded status decides what happens on
        // return: EXPANDED starts another expansion and SAVED reloads the file, accepting data up
        // to 24 hours old. Any other status leaves the list as it is.
        if (playlistExpandable) {   // may have been expanded
                AdManager.onRestart();
                PlaylistStatus status = Audio282814_PlaylistManager.readStatus(this);
                if (status == PlaylistStatus.EXPANDED) {
                    expandPlaylist();
                }
                else if (status == PlaylistStatus.SAVED) {
                    loadPlaylist(24 * 60 * 60 * 1000);
                }
        }
    }

//------------------------------------------------------------------------
// onRestoreInstanceState
//------------------------------------------------------------------------

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

//------------------------------------------------------------------------
// onResume
//------------------------------------------------------------------------

    @Override
    protected void onResume() {
        super.onResume();
    }

//------------------------------------------------------------------------
// onRetainCustomNonConfigurationInstance
//------------------------------------------------------------------------

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

//------------------------------------------------------------------------
// onSaveInstanceState
//------------------------------------------------------------------------

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

// call superclass first, before anything else is saved

        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", trackInfoError);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The info dialog's scroll offset is saved only while it is showing, so a closed dialog
        // does not overwrite trackInfoScrollY.
        if (showingTrackInfo && trackInfoView != null) {
            View container = trackInfoView.findViewById(R.id.scrollview);
            if (container != null) {
                trackInfoScrollY = container.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // These keys mirror the ones onCreate reads back when savedInstanceState is non-null.
        savedInstanceState.putString ("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString ("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString ("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString ("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString ("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString ("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString ("StatusText", statusText);
    }

//------------------------------------------------------------------------
// onStart
//------------------------------------------------------------------------

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is refreshed from the podcast preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);

// bind to service

        if (!serviceBound && !bindRequested) {
            // Binds to the playback service unless a bind is already in place or pending; the bind
            // intent carries the START action and player type 0. The cache service is bound
            // separately, and cacheBound stores whether bindService accepted.
            bindRequested = true;
            Intent intent = new Intent("com.weltavik.sdfasfawetqads.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.weltavik.sdfasfawetqads.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

// start listening for broadcasts from service

        if (audioServiceReceiver == null) {
            // Each receiver is created and registered only when its field is null, and onStop
            // unregisters it and clears the field, so registration is never doubled across start
            // and stop cycles.
            IntentFilter filter = new IntentFilter("com.weltavik.sdfasfawetqads.broadcast.STATE_CHANGED");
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

// start listening for broadcasts from SetRingtoneService

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.weltavik.sdfasfawetqads.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.weltavik.sdfasfawetqads.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

// start listening for broadcasts from Audio282814_PlaylistManager

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.weltavik.sdfasfawetqads.Audio282814.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.weltavik.sdfasfawetqads.Audio282814.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.weltavik.sdfasfawetqads.Audio282814.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.weltavik.sdfasfawetqads.Audio282814.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.weltavik.sdfasfawetqads.Audio282814.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the seek bar with whatever service is already connected; a new connection
        // refreshes it again in onServiceConnected.
        updateSeekBar();
    }

//------------------------------------------------------------------------
// onStop
//------------------------------------------------------------------------

    @Override
    protected void onStop() {
        // Undoes onStart in order. It saves an expandable playlist unless the manager is already
        // saving, cancels the cache sync, unbinds both services, unregisters the receivers and
        // drops cached views. bindRequested is cleared with serviceBound so the next onStart binds
        // again.
        super.onStop();

// save playlist if it has changed

        if (playlistExpandable) {
            if (!Audio282814_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

// cancel sync task

        if (preloadTask != null) {
            // The sync task is cancelled before the cache service is unbound; its loop checks
            // isCancelled on every item.
            preloadTask.cancel(true);
            preloadTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

// disconnect service

        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

// stop listening to service broadcasts

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

// clear views that are only valid while the activity is running

        titleView             = null;
        // titleView and seekBar are set to null so the next updateSeekBar or playTrack looks them
        // up again.
        seekBar               = null;

        // Collapses any refresh progress; it is shown again in onCreate or when a new expansion
        // begins.
        hideRefreshItem();
    }

    @Override
    protected void onUserLeaveHint() {
    }

//------------------------------------------------------------------------
// Refresh list
//------------------------------------------------------------------------

    private void saveListPosition() {
        // Stores the first fully visible row, or 0 when none is fully visible (-1), along with the
        // player state and current track. It uses the activity's own preferences from
        // getPreferences, separate from the shared "AudioActivity" file that holds the modes.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void refreshList() {
        // Shows the current playlist. The adapter is created on the first call and later only
        // given the new playlist, then the saved scroll position is restored.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                    new PlaylistAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio282814
                    )
                );
            }
            else {
                PlaylistAdapter pa = (PlaylistAdapter)recyclerView.getAdapter();
                if (pa != null) {
                    pa.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // A pending refresh starts track 0 only when the service is stopped, or paused on a
            // different list, so playback of this list is never restarted; the flag is then
            // cleared.
            if (needsRefresh && playlist != null &&
                audioService != null) {
                boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisList)) {
                    playTrack(0);
                }
                needsRefresh = false;
            }
        }
    }

    //--------------------------------------------------------------------------
    // Toolbar
    //--------------------------------------------------------------------------

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch, so the controls keep their background and only the text colors are
        // applied.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout customLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (customLayout != null) {
                customLayout.setBackgroundColor(this.swatchColor);
            }
        }
        applyToolbarTheme(textColor);
    }

// Apply the text and tint colors to the music controls

    private void applyToolbarTheme(int textColor) {

        // The accent color is the explicit text color when one is given, otherwise the toolbar
        // theme's text color; without a toolbar theme it keeps its current value. The tint for the
        // shuffle and repeat indicators is the theme's secondary text color derived from the
        // accent, or the accent itself without a theme.
        if (textColor == -1) {       // no explicitly specified text color?
            int theme = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
            if (theme != 0) {
                this.accentColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, theme));
            }
        }
        else {
            this.accentColor = textColor;
        }

        // tintColor is used for the shuffle and repeat indicators,
        // accentColor for the other controls

        this.tintColor = this.accentColor;
        int theme = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, theme), this.accentColor);
        }

        // apply accent color to play and pause buttons and title

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
           pauseButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.accentColor);
        }

        // apply accent color to current time

        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.accentColor);
        }

        // apply accent color to prev and next

        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        // apply tint color to shuffle and repeat indicators

        ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        // apply accent color to total time

        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.accentColor);
        }
    }

//------------------------------------------------------------------------
// TrackInfo handling code
//------------------------------------------------------------------------

    private boolean hasNewHtml(String url) {
        // Returns false for null and for the URL last recorded in trackInfoError.
        return url != null && !url.equals(trackInfoError);
    }

    /**
     * Ends a live-stream info fetch. The task and pending item are cleared at once, and the UI
     * work is posted to the handler: remove the progress dialog, build the title and the stream
     * status, then show the info dialog. Artist, album and year are always emptied because live
     * streams do not supply them.
     */
    private void showTrackInfo(
        final AudioItem item,
        final TrackInfo2 info
    ) {
        infoTask    = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio282814.this.removeDialog(DIALOG_PROGRESS);

                    String end = System.getProperty("line.separator");

                    // The empty placeholder is detected by reference, so only a real result, not
                    // TrackInfo2.empty(), adds stream details.
                    if (info != null && info != TrackInfo2.empty()) {
                        // The stream title, when present, follows the track title after two line
                        // separators, so "Morning" and "Song A" become "Morning", a blank line,
                        // then "Song A".
                        if (info.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + end + end + info.getStreamTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines: online or offline status (online is any non-zero value),
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate, each from a formatted string resource.
                        trackInfoShoutcast = (info.online != 0 ? Audio282814.this.getString(R.string.metadata_status_online) : Audio282814.this.getString(R.string.metadata_status_offline))
                                                + end
                                                + Audio282814.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                                + end
                                                + Audio282814.this.getString(R.string.metadata_peak_listeners, info.peakListeners)
                                                + end
                                                + Audio282814.this.getString(R.string.metadata_max_listeners, info.maxListeners)
                                                + end
                                                + Audio282814.this.getString(R.string.metadata_bitrate, info.bitrate)
                                                ;
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum  = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    Audio282814.this.showDialog(DIALOG_TRACK_INFO);

                    hasNewHtml(item.url);
                }
            });
        }
    }

//------------------------------------------------------------------------
// Named inner broadcast receiver classes
//------------------------------------------------------------------------

    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * Registered for the ringtone-set and error broadcasts, but it takes no action on either.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.weltavik.sdfasfawetqads.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.weltavik.sdfasfawetqads.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the playlist manager's results. A loaded or expanded playlist is taken from the
     * manager's static slot, given the saved modes, synced to the service and shown. A playlist
     * that was not loaded triggers an expansion, and an ERROR_EXPANDING status collapses the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(
            Context context,
            Intent  intent
        ) {
            boolean firstRun;

            String action = intent.getAction();

            if ("com.weltavik.sdfasfawetqads.Audio282814.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced. It is true when there is no
                // service, or when the service holds a playlist that differs from the current one.
                // A service with no playlist yields false, which leads to setPlaylist below.
                firstRun = audioService == null ||
                      audioService.getPlaylist() != null &&
                      !audioService.getPlaylist().isSamePlaylist(playlist);

                // The stored modes override whatever modes the loaded file carried.
                Playlist.RepeatMode rm = getSavedRepeatMode();
                Playlist.ShuffleMode sm = getSavedShuffleMode();

                Playlist pl = Audio282814_PlaylistManager.getCurrentPlaylist();

                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;

                    // Syncing first keeps the service's current track and playback state in the
                    // new list, before the adapter shows it.
                    syncToAudioService(playlist);

                    refreshList();

                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    // The loaded list, now carrying the current modes, is written back through the
                    // manager.
                    savePlaylist();
                    // When the service was already on this playlist or had none, it is given the
                    // new object again with startIndex 0. A different list it was playing is left
                    // alone.
                    if (!firstRun) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Once the new list is in place, the seek bar and blinking time are brought up
                    // to date when this playlist is the one paused in the service.
                    updateSeekBar();

                // blink time

                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (progressBlinker != null) {
                                    progressBlinker.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.weltavik.sdfasfawetqads.Audio282814.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file, the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.weltavik.sdfasfawetqads.Audio282814.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED, except that nothing is saved here and the
                // refresh progress is collapsed whether or not a playlist was available.
                firstRun = audioService == null ||
                      audioService.getPlaylist() != null &&
                      !audioService.getPlaylist().isSamePlaylist(playlist);

                Playlist.RepeatMode rm = getSavedRepeatMode();
                Playlist.ShuffleMode sm = getSavedShuffleMode();

                Playlist pl = Audio282814_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;

                    syncToAudioService(playlist);

                    refreshList();

                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    if (!firstRun) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshItem();
            }
            else if ("com.weltavik.sdfasfawetqads.Audio282814.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.weltavik.sdfasfawetqads.Audio282814.PlaylistManager.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS");
                if (text != null) {
                    // The status arrives as an enum constant name in the STATUS extra; only
                    // ERROR_EXPANDING needs handling, to stop the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(text);
                    switch(status) {
                    case ERROR_EXPANDING:
                        hideRefreshItem();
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
        public void onReceive(
            Context context,
            Intent  intent
        ){
        }
    }

    /**
     * Turns the playback service's broadcasts into UI updates, but only while the service is
     * playing this playlist; broadcasts about any other list are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

// filter out intents that don't apply to the current playlist

            if (!isPlayingThisPlaylist()) {
                return;
            }

// got a broadcast from service.  Handle it.

            if ("com.weltavik.sdfasfawetqads.broadcast.STATE_CHANGED".equals(action)) {
                // The state arrives as a PlaybackState constant name. The player type extra is
                // read but its value is not used.
                String stateName = intent.getStringExtra("com.weltavik.sdfasfawetqads.extra.STATE");
                intent.getIntExtra("com.weltavik.sdfasfawetqads.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState ps = AudioService.PlaybackState.valueOf(stateName);
                switch(ps) {
                // Paused shows the play button and starts blinking the time.
                case Paused:
                    updatePlayPauseButtons(false);

                    if (progressBlinker != null) {
                        progressBlinker.start();
                    }

                    break;

                // Stopped resets the bar and the time to 0:00, stops the blink with the time left
                // visible, and blanks the title unless it already shows "no track".
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    updatePlayPauseButtons(false);

                    if (progressBlinker != null) {
                        if (currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }

// if status text is different from "no track", reset it

                    if (statusText != null) {
                        boolean reset = !statusText.equals(getString(R.string.no_track));
                        if (reset) {
                            setTrackTitle("");
                        }
                    }
                    break;

                // Preparing shows the pause button early, sets the title from the service and
                // resets the position until playback begins.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);

                    if (progressBlinker != null) {
                        if (currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;

                // Playing runs updateSeekBar, which sets the duration and starts the
                // once-per-second update loop.
                case Playing:
                    updateSeekBar();
                    updatePlayPauseButtons(true);
                    if (progressBlinker != null) {
                        if (currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;

                default:
                    break;
                }

            // give Adapter a chance to show play/pause indicator
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // The list is redrawn after every state change so rows can show their play or
                // pause indicator.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.weltavik.sdfasfawetqads.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position comes from the SEEK_POSITION extra, with 0 when it is absent.
                    int time = intent.getIntExtra("com.weltavik.sdfasfawetqads.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(time);
                    setCurrentTime(TimeFormatter.format(time));
                }
            }
            else if ("com.weltavik.sdfasfawetqads.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.weltavik.sdfasfawetqads.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the "no track" placeholder. A real text arriving while the
                // service is stopped is blanked unless the title already shows "no track", which
                // matches the Stopped handler.
                if (text == null || (text != null && text.length() == 0)) {
                    text = getString(R.string.no_track);
                }
                else {
                    // clear the text if playback is stopped and the status isn't "no track"
                    if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.weltavik.sdfasfawetqads.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.weltavik.sdfasfawetqads.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.weltavik.sdfasfawetqads.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

//------------------------------------------------------------------------
// Syncs the cache state of the playlist's items with the audio service
//------------------------------------------------------------------------

    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; the task reads the playlist, both services and
         * cachedFileExists through this reference.
         */
        Audio282814 activity;

        /**
         * Runs in the background. It walks every playlist item and brings its cache entry in line
         * with the files on disk and with the service's playback state, returning true if any
         * entry changed. The loop ends early once the task is cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            if (playlist != null && activity.cacheService != null) {
                // When cache checking is off, every downloaded entry is marked not downloaded,
                // because the file test below then counts as failed.
                boolean checkFiles = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service is on another list, no item is current, so every PLAYING or
                    // STREAMING state found is reset to STOPPED.
                    AudioItem current = playingThisList ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean isCurrent = item.isSameAs(current);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // An entry stays downloaded only if cache checking is on and its
                                // file exists; for example a deleted file makes setDownloaded(uri,
                                // false) run and the list redraw.
                                if (cacheItem.downloaded && !(checkFiles && activity.cachedFileExists(uri))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With automatic downloading on, queued downloadable items that
                                // are not live streams are started here.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.startDownload(item.url, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                         (!playingThisList || !isCurrent)) {
                                    // A leftover playing or streaming state on an item that is not
                                    // the current track is reset to STOPPED.
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track of this list gets STREAMING or PLAYING from the
                            // service while it plays, or PAUSED while paused.
                            if (playingThisList && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (audioService.isPaused()) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the service, only the downloaded flags are checked; playback states
                    // are left alone.
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (activity.cacheService.hasItem(uri) &&
                                activity.cacheService.getItem(uri).downloaded &&
                                !(checkFiles && activity.cachedFileExists(uri))) {
                                activity.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only for a completed, uncancelled run that changed something and
         * only while the recycler view exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

/**
 * Posted when the progress dialog is prepared with no pending item. It removes that dialog and
 * shows a long toast (1 is Toast.LENGTH_LONG) saying the details could not be loaded.
 */
static final class TrackInfoErrorRunnable
implements Runnable
{
final Audio282814 outer;

TrackInfoErrorRunnable(Audio282814 activity)
{
this.outer = activity;
}

@Override
public final void run()
{
   outer.removeDialog(DIALOG_PROGRESS);
   Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
}
}

/**
 * Posted when an asset cannot be opened. It clears the fetch state and opens the info dialog with
 * only the item's title and description, the other fields empty.
 */
static final class TrackInfoFallback
  implements Runnable
{
  final Audio282814 outer;
  final AudioItem item;

  TrackInfoFallback(Audio282814 activity, AudioItem item)
  {
    this.outer = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // The progress dialog is removed before the info dialog is shown, so only one of the two is
    // visible.
    this.outer.removeDialog(DIALOG_PROGRESS);
    this.outer.pendingItem = null;
    this.outer.infoTask = null;
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.trackInfoScrollY = 0;
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(DIALOG_TRACK_INFO);
  }
}

/**
 * Connects a live-stream metadata fetch to the activity. A result goes to showTrackInfo with the
 * item it was started for.
 */
static final class TrackInfoFetchListener
implements Fetcher.FetchListener
{
final Audio282814 outer;
final AudioItem item;

TrackInfoFetchListener(Audio282814 activity, AudioItem item)
{
this.outer = activity;
this.item = item;
}

/**
 * Only error codes -3 and -1 store the url on the player. All other codes are ignored.
 */
@Override
public final void onError(String url, int code)
{
 switch(code){
case Fetcher.ERROR_PAGE:
case Fetcher.ERROR_READ:
        // Recording the URL makes hasNewHtml false for it, so the next request for that stream
        // shows empty stream info instead of fetching again.
        outer.trackInfoError = url;
	   break;
	default:
	   break;
	}
}

@Override
public final void onFetched(TrackInfo2 info)
{
   outer.showTrackInfo(item, info);
}
}
}
