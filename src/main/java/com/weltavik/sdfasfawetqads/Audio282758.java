/*
 * Shows one playlist of audio tracks and controls its playback through a bound AudioService. The
 * service's broadcasts are mirrored in the play and pause buttons, the seek bar, the blinking time
 * and the title. The playlist is built from resource arrays, or loaded, expanded and saved by a
 * playlist manager service that answers by broadcast. A bound AudioCacheService and a background
 * CacheSyncTask keep each track's cache state in step with the player. onStart binds both services
 * and registers the receivers, and onStop saves the playlist and undoes all of it, so code that
 * needs a service checks it for null first.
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

public class Audio282758 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabledByDefault = true;
    /**
     * Shared by all instances. isParentReachable asks it whether the parent screen can be reached
     * for the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Background color of the music controls. Only onToolbarSwatchReady sets it, and only when it
     * receives a color other than -1.
     */
    private int controlsBackgroundColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved as
     * "StatusText" and reapplied in onCreate. The receiver compares it with R.string.no_track to
     * decide whether a stop should blank the title.
     */
    private String statusText;
    /**
     * Null until serviceConnection receives the binder, and null again after onDestroy, so every
     * use checks it first. onServiceDisconnected clears only serviceBound and leaves this
     * reference in place.
     */
    private AudioService audioService;
    /**
     * Registered in onStart only while null, and unregistered and nulled in onStop, so a non-null
     * value means the receiver is registered. The two receivers below follow the same rule.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from bindService's return value in onStart and set again on connection. onStop unbinds
     * only while it is true and then clears it.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * A new task starts each time the cache service connects. onStop cancels it, and its loop
     * checks isCancelled between tracks.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root of the track info dialog's layout, inflated when dialog 2 is first created.
     * onPrepareDialog fills it and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text of the track info dialog. updateTrackInfoFields,
     * ShowTrackInfoRunnable or TrackInfoLoadedListener fill them, or the saved state restores
     * them. onPrepareDialog hides the row of each field that is null or empty. The scroll position
     * applies to the dialog's scroll view.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up. It is saved as a parcelable
     * so a recreated activity knows a fetch was pending. It is cleared when results arrive or when
     * the fetch is cancelled.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Background fetch behind dialog 3. Cancelling that dialog, or destroying the activity,
     * cancels it with interruption allowed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL compared by isNewHtml: a live item whose URL equals it skips the metadata fetch and
     * shows empty info. Being volatile, a write on one thread is seen by reads on another. It is
     * saved and restored with the instance state.
     */
    volatile String lastBadHtml;
    /**
     * Whether the resource arrays describe a playlist that needs expanding. In onCreate it decides
     * between the manager route and a direct build. It also gates onRestart's refresh and onStop's
     * save.
     */
    private boolean playlistIsExpandable;
    /**
     * When true, the first track starts as soon as both the playlist and the service are present,
     * in onServiceConnected or refreshTrackList, and the flag is then reset. onCreate sets it
     * false.
     */
    private boolean playOnLoad;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager linearLayoutManager;
    /**
     * Refresh action item, kept only while needRefreshAction is true. Null also means the options
     * menu has not been built yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request that arrived before the refresh item existed.
     * onCreateOptionsMenu replays it, and it survives recreation through the saved state.
     */
    private boolean startProgressWhenActionReady;
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible. Both ways of closing the dialog
     * clear it, and onPrepareDialog fills the view only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The activity's current playlist. After onServiceConnected adopts the service's copy, or
     * after a handover, the service and this activity hold the same object, so an index change
     * made through either is seen by both.
     */
    private Playlist playlist;
    /**
     * Points at the cache service while it is connected and is cleared on disconnect.
     */
    private CacheSession cacheSession;
    /**
     * Views found lazily by id and then cached. onStop drops seekBar and trackTitleView so the
     * next lookup finds the current views. A null trackTitleView also tells updateSeekBar to fetch
     * the title again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet computed. onCreate fills it from AppUtils.getDefaultColor, and the share
     * actions use its color name when there is no track text.
     */
    int defaultColor = -1;
    /**
     * A sound request parked while a permission dialog or the write settings screen is out: a
     * request type from 1 to 3 and a track index. Both are -1 when nothing is pending, and every
     * outcome path resets them to that.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showToast.
     */
    private Toast toast = null;
    /**
     * Tint for active controls and text. The starting value is replaced by applyToolbarColors once
     * the theme or the toolbar swatch supplies a color.
     */
    private int foregroundColor = -536870913;
    /**
     * Tint for inactive shuffle and repeat indicators, derived from foregroundColor in
     * applyToolbarColors.
     */
    private int indicatorOffColor = -536870913;
    /**
     * serviceBinding is true from the bind request until onStop, and serviceBound from connection
     * until disconnect or onStop. onStart binds only when both are false. onStop unbinds when
     * either is true, so a bind still in progress is also released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches checked when the context menu is built and again when its items are
     * handled. shareEnabled decides whether the options menu keeps its share item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareTrackEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Visibility that the next blink tick applies; it flips after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so anything posted to it runs there. Track
     * info results use it to show and remove dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation, recorded in onCreate.
     */
    private int displayRotation = -1;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Runs when the AudioService bind completes. It takes the service instance from the
        // binder's serviceRef, then reconciles the two playlists so the service and the list show
        // the same tracks and position.
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio282758.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            Audio282758.this.serviceBound = true;
            // Refreshes the seek bar, title and buttons at once. If the service is playing, this
            // also starts the once-a-second progress updates.
            Audio282758.this.updateSeekBar();
            // A paused service means the time text stops blinking.
            if (Audio282758.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio282758.this.stopBlinker();
            }
            // Three cases. If the service holds a non-empty list that isSameAs ours, ours is
            // replaced by the service's object and the adapter is given it. If the service is
            // empty, ours is handed over. If the service holds another list, it is left alone and
            // isPlaylistPlaying keeps the controls out of it.
            if (Audio282758.this.playlist != null && Audio282758.this.audioService != null) {
                Playlist servicePlaylist = Audio282758.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio282758.this.playlist.isSameAs(servicePlaylist)) {
                        Audio282758.this.playlist = servicePlaylist;
                        // Every handover in this class sets startIndex to 0 and turns autostart
                        // off together; keep the pair when adding a new handover.
                        Audio282758.this.audioService.startIndex = 0;
                        Audio282758.this.audioService.setAutoStart(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio282758.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio282758.this.audioService.setPlaylist(Audio282758.this.playlist);
                    Audio282758.this.audioService.startIndex = 0;
                    Audio282758.this.audioService.setAutoStart(false);
                }
                // A play-on-load request is served once here and then cleared, so a later
                // refreshTrackList does not start it again.
                if (Audio282758.this.playOnLoad) {
                    Audio282758.this.playTrack(0);
                    Audio282758.this.playOnLoad = false;
                }
            }
            // The indicators are drawn from the stored preferences, not from the service's list.
            Audio282758.this.updateShuffleIcon(Audio282758.this.getShuffleMode());
            Audio282758.this.updateRepeatIcon(Audio282758.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            Audio282758.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Runs when the cache service bind completes. The cache file is selected first, because
        // the sync task started next reads cache items through this service.
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio282758.this.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            Audio282758.this.cacheServiceBound = true;
            Audio282758.this.audioCacheService.selectCache("Audio282758_cache.dat");
            Audio282758.this.cacheSession = Audio282758.this.audioCacheService;
            Audio282758.this.cacheSyncTask = new CacheSyncTask();
            // The task reads everything through this field, so it must be set before execute.
            Audio282758.this.cacheSyncTask.activity = Audio282758.this;
            Audio282758.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio282758.this.cacheServiceBound = false;
            Audio282758.this.cacheSession = null;
        }
    };

    // Toggles the current time text on and off while blinking
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio282758.this.currentTimeView != null) {
                // Each tick shows the view if blinkVisible was true and hides it otherwise, then
                // flips the flag. Visibility 0 is VISIBLE and 4 is INVISIBLE, which keeps the
                // view's space so the layout does not shift.
                if (Audio282758.this.blinkVisible) {
                    Audio282758.this.currentTimeView.setVisibility(0);
                } else {
                    Audio282758.this.currentTimeView.setVisibility(4);
                }
                Audio282758.this.blinkVisible = !Audio282758.this.blinkVisible;
            }
        }
    });

    // Updates the seek bar once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Does nothing once the service or the seek bar is gone. onStop clears seekBar, so the
            // loop ends there.
            if (Audio282758.this.audioService != null) {
                if (Audio282758.this.seekBar != null) {
                    int currentPosition = Audio282758.this.audioService.getPosition();
                    // getPosition gives -1 when there is no position. The bar then receives -1 and
                    // the text shows 0:00.
                    if (currentPosition != -1) {
                        Audio282758.this.seekBar.setProgress(currentPosition);
                        Audio282758.this.setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        Audio282758.this.seekBar.setProgress(currentPosition);
                        Audio282758.this.setCurrentTimeText("0:00");
                    }
                    // The runnable reposts itself only while the service reports playing, so
                    // pausing or stopping ends the loop until updateSeekBar starts it again.
                    if (Audio282758.this.audioService.isPlaying()) {
                        Audio282758.this.seekBar.postDelayed(Audio282758.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text. For example, title "Song" with album "A", no artist and year "1999"
     * gives "Song (A, 1999)". When showUri() is true, a space and the URI are appended. With no
     * title the URI alone is used. A null item or a blank URI gives an empty string. A non-empty
     * result is wrapped in R.string.listening_to.
     */
    private String buildListeningText(AudioItem audioItem) {
        String text;
        if (audioItem != null) {
            text = audioItem.title;
            if (text != null && text.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The bracket holds the fields that are present, in the order album, artist, year,
                // joined by a comma and a space. With only artist "B" and year "2001", title
                // "Song" gives "Song (B, 2001)".
                if (hasAlbum || hasArtist || hasYear) {
                    String details = text + " (";
                    if (hasAlbum) {
                        details = details + album;
                        if (hasArtist) {
                            details = details + ", " + artist;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasArtist) {
                        details = details + artist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }
                // showUri is consulted only after a title. The no-title branch uses the URI alone,
                // whatever showUri says.
                if (audioItem.showUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + audioItem.url;
                }
            } else {
                String uri = audioItem.url;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.url;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    private void setSoundWithPermission(int requestType, int trackIndex) {
        // The request is parked before any dialog, so the dialog callbacks, onActivityResult and
        // onRequestPermissionsResult can read it later.
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;
        // Storage write permission is checked at run time; 0 is PERMISSION_GRANTED. Without the
        // permission, a rationale dialog comes first when the system asks for one; otherwise the
        // system request starts at once.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showChoiceDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // -1 is BUTTON_POSITIVE and -2 is BUTTON_NEGATIVE. Only OK asks for the
                        // permission; every other answer drops the parked request.
                        switch (which) {
                            case -2:
                                Audio282758.this.pendingRequestType = -1;
                                Audio282758.this.pendingTrackIndex = -1;
                                break;
                            case -1:
                                // The request code is the request type, 1 to 3, which
                                // onRequestPermissionsResult switches on.
                                ActivityCompat.requestPermissions(Audio282758.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio282758.this.pendingRequestType);
                                break;
                            default:
                                Audio282758.this.pendingRequestType = -1;
                                Audio282758.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio282758.this.pendingRequestType = -1;
                        Audio282758.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            }
        } else {
            // Request types map to sound types: 1 to 1, 2 to 2, and 3 to 4, the alarm. Any other
            // value falls through and does nothing.
            switch (requestType) {
                case 1:
                    setAsSound(trackIndex, 1);
                    break;
                case 2:
                    setAsSound(trackIndex, 2);
                    break;
                case 3:
                    setAsSound(trackIndex, 4);
                    break;
                default:
                    break;
            }
            // Cleared after running, so onActivityResult finds nothing pending to repeat.
            this.pendingRequestType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    private void loadPlaylistFile(long maxAgeMillis) {
        // Asks the playlist manager service to load the saved JSON playlist if it is no older than
        // maxAgeMillis. The answer reaches PlaylistManagerReceiver as PLAYLIST_LOADED or as
        // PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist.
        Intent intent = new Intent("com.weltavik.sdfasfawetqads.Audio282758.PlaylistManager.action.LOAD", null, this, Audio282758_PlaylistManager.class);
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", "Audio282758_playlist.json");
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void updateTrackInfoFields(AudioItem audioItem, TrackInfo2 trackInfo) {
        // TrackInfo2.getEmpty() is compared by identity, so only that exact object counts as no
        // data. With data, the stream title goes under the item title after a blank line: "Radio"
        // and "Song" give "Radio", an empty line, then "Song".
        if (trackInfo != null && trackInfo != TrackInfo2.getEmpty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (trackInfo.getTitle().length() > 0) {
                this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + trackInfo.getTitle();
            } else {
                this.trackInfoTitle = audioItem.title;
            }
            // The listener block has five lines, joined by the platform line separator: online or
            // offline, current and unique listeners, peak listeners, maximum listeners, and
            // bitrate.
            this.trackInfoShoutcast = new StringBuilder()
                    .append(trackInfo.online != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(trackInfo.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(trackInfo.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(trackInfo.bitrate))).toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            this.trackInfoShoutcast = "";
        }
        // Artist, album and year are emptied on both paths, so their rows are hidden in the
        // dialog.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        // Task state is cleared on the caller's thread before anything is posted, so cancelling
        // dialog 3 after this point finds no task to cancel. The posted work runs on the main
        // thread: it removes progress dialog 3, fills the fields and shows dialog 2 scrolled to
        // the top.
        this.trackInfoTask = null;
        this.gettingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio282758.this.removeDialog(3);
                    Audio282758.this.updateTrackInfoFields(audioItem, trackInfo);
                    Audio282758.this.trackInfoScrollY = 0;
                    Audio282758.this.showingTrackInfo = true;
                    Audio282758.this.showDialog(2);
                    Audio282758.this.isNewHtml(audioItem.url);
                }
            });
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE keeps the current drawable and tints it with foregroundColor. SEQUENTIAL, and
        // any other mode, reset the shuffle drawable and tint it with the dimmer
        // indicatorOffColor.
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.indicatorOffColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(this.foregroundColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.indicatorOffColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist, then to the service's playlist. The mode is saved
     * under PLAYLIST_MODE, which getShuffleMode reads back. Menu callers pass null for message, so no
     * toast appears.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            // Turning shuffle on reorders the local list at once; turning it off only changes the
            // mode field.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service list is shuffled as well, unless it has the same tracks as the local
            // list, which was already shuffled above.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameTracks(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.weltavik.sdfasfawetqads.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a getShuffleMode call right after reads the new
                // value.
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // OFF uses the plain repeat drawable in indicatorOffColor. ONE_TRACK switches to the
        // repeat-one drawable and ALL_TRACKS back to the plain one, both ending in
        // foregroundColor, because the last setColorFilter call is the one that stays.
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.indicatorOffColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.foregroundColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.foregroundColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.indicatorOffColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service is told directly, not through its playlist; then the local list, the icon
        // and the REPEAT_MODE preference follow, and getRepeatMode reads that preference back. A
        // null or empty message shows no toast, which is how the options menu calls it.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.weltavik.sdfasfawetqads.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showChoiceDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument. Back or a
        // touch outside the dialog goes to the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause;
        // Pause shows only when the service is playing and holds this activity's list. For
        // example, the service playing another screen's playlist still leaves play showing here.
        // Visibility 8 is GONE, so only one of the two buttons takes space.
        if (playing && isPlaylistPlaying()) {
            showPause = true;
        } else {
            showPause = false;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(0);
            } else {
                this.pauseButton.setVisibility(8);
            }
        }
    }

    private boolean isCachedFile(String url) {
        // True only when the cache service is bound, the URL is non-empty, and a file exists at
        // the path the cache service gives for it.
        return this.audioCacheService != null && url != null && url.length() > 0 && new File(this.audioCacheService.getPath(url)).exists();
    }

    private boolean isNewHtml(String url) {
        // False for a null URL or for one equal to lastBadHtml. A null lastBadHtml makes every
        // non-null URL count as new.
        return url != null && !url.equals(this.lastBadHtml);
    }

    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        // First step of the two-step flow. The user is asked, then sent to the system write
        // settings page for this package with request code 50. onActivityResult then passes the
        // parked request to setSoundWithPermission for the storage step.
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;
        showChoiceDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case -2:
                        Audio282758.this.pendingRequestType = -1;
                        Audio282758.this.pendingTrackIndex = -1;
                        break;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.weltavik.sdfasfawetqads"));
                        Audio282758.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio282758.this.pendingRequestType = -1;
                        Audio282758.this.pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio282758.this.pendingRequestType = -1;
                Audio282758.this.pendingTrackIndex = -1;
            }
        });
    }

    // Hands the given playlist to the service, keeping the service's current track where possible
    private void syncPlaylist(Playlist newPlaylist) {
        // Nothing happens without a service and a new list.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // When the service holds exactly the local list, the new list is handed over
                // without index mapping. Otherwise it is handed over only if it isSameAs the
                // service's list, so a service playing some other playlist keeps that one.
                if (!servicePlaylist.isEqualTo((Object) this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's index is kept if its item is the track the service is on.
                    // Otherwise the track is looked up in the new list, first by item, then by
                    // URI. Example: the service is on track X at index 3 of the old list and X
                    // sits at index 5 of the new one, so the new list's index becomes 5.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // A failed lookup gives -1, which isValidIndex rejects, so the new list keeps
                    // its own index.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes over the service's playback state before the handover.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // Reusing one toast replaces the text of a visible toast instead of queuing another;
            // duration 0 is LENGTH_SHORT.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    private void applyToolbarColors(int color) {
        // -1 means no color was given. foregroundColor then comes from the toolbar theme, and
        // stays as it was when that theme attribute is 0. onCreate passes -1; onToolbarSwatchReady
        // passes the swatch text color.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.foregroundColor = ThemeUtils.getToolbarColor(ThemeUtils.getThemeContext(this, toolbarTheme));
            }
        } else {
            this.foregroundColor = color;
        }
        // indicatorOffColor starts equal to foregroundColor and is dimmed only when the toolbar
        // theme exists.
        this.indicatorOffColor = this.foregroundColor;
        int toolbarTheme = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.indicatorOffColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemeContext(this, toolbarTheme), this.foregroundColor);
        }
        // Play, pause, previous and next, the title and both time texts get the full color.
        // Shuffle and repeat start in the off color until updateShuffleIcon and updateRepeatIcon
        // redraw them.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.foregroundColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.foregroundColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackView = (TextView) findViewById(R.id.track_title);
        if (trackView != null) {
            trackView.setTextColor(this.foregroundColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.foregroundColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.foregroundColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.foregroundColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.indicatorOffColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.indicatorOffColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.foregroundColor);
        }
    }

    // Sound type: 1 ringtone, 2 notification sound, 4 alarm sound
    private void setAsSound(int trackIndex, int soundType) {
        // Checks run in this order, and each failure shows a long toast (duration 1 is
        // LENGTH_LONG): external storage mounted, a playlist, a valid index, a non-live track, and
        // telephony for ringtones only. On success, SetRingtoneService is started with the item,
        // the playlist folder and the sound type.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), 1).show();
                    } else if (!hasTelephony() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.weltavik.sdfasfawetqads.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.weltavik.sdfasfawetqads.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.weltavik.sdfasfawetqads.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), 1).show();
        }
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void playTrack(int index) {
        // The local index moves first, even when nothing below runs.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        // Playback starts only when the adapter has an item at this index and the service is
        // connected; otherwise the call only moves the local index.
        if ((playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoStart(false);
            // The playlist is handed over and the play action is sent as a started-service intent
            // carrying the index.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.weltavik.sdfasfawetqads.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next updateSeekBar fetch the service's
            // title again.
            this.trackTitleView = null;
            // If the service is not yet bound, the same intent is used to bind, and
            // onServiceConnected then refreshes the controls. If it is bound, the controls are
            // refreshed now.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private static String getAnalyticsEventName() {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private String getSoundTypeName(int soundType) {
        // Takes a sound type, not a request type. 4 maps to the alarm sound, while 3, or any other
        // value, throws IllegalArgumentException.
        String name;
        switch (soundType) {
            case 1:
                name = getString(R.string.ringtone);
                break;
            case 2:
                name = getString(R.string.notification_sound);
                break;
            case 4:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return name;
    }

    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    private void expandPlaylist() {
        // Registers a playlist built from the expander settings with the manager: the fixed id,
        // the automatic source, the stored shuffle and repeat modes, and this activity's class. It
        // then asks the manager to expand it from the four resource arrays and save the result to
        // the JSON file. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
        // reaches PlaylistManagerReceiver.
        Intent intent = new Intent("com.weltavik.sdfasfawetqads.Audio282758.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio282758_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio282758/playlist_768761_703316_282758";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClass = getClass().getName();
        Audio282758_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILES_RES_ID", R.array.Audio282758_track_files);
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio282758_track_titles);
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio282758_track_descriptions);
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio282758_track_types);
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", "Audio282758_playlist.json");
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    private void refreshTrackList() {
        // Does nothing until the list view exists.
        if (this.recyclerView != null) {
            // The adapter is created on first use; later calls give the existing adapter the new
            // playlist.
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio282758));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                // Scrolls to the first fully visible row stored by savePlaylistState, or to 0 if
                // none was stored.
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.linearLayoutManager != null) {
                    this.linearLayoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.playOnLoad && this.playlist != null && this.audioService != null) {
                boolean isSameAs = this.playlist.isSameAs(this.audioService.getPlaylist());
                // Reads as stopped, or paused on another playlist; being paused on this same list
                // does not restart. playOnLoad is cleared whether or not a track starts.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isSameAs) {
                    playTrack(0);
                }
                this.playOnLoad = false;
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The REPEAT_MODE preference wins and defaults to OFF; valueOf throws on a stored name
        // that is not a RepeatMode. The local list, then the service, are consulted only when
        // preferences are unavailable.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.weltavik.sdfasfawetqads.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode, using PLAYLIST_MODE with SEQUENTIAL as the default.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.weltavik.sdfasfawetqads.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void savePlaylistState() {
        if (this.linearLayoutManager != null) {
            // -1 means no row is fully visible and is stored as 0. The row goes to the activity's
            // own preferences as listIndex, which refreshTrackList reads back. The player state
            // and current index are stored too when a playlist exists.
            int firstVisible = this.linearLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    private boolean isPlaylistPlaying() {
        // True when the service holds a list that isSameAs this activity's, whatever its playback
        // state. Most controls use it to decide whether they drive the service or only the local
        // list.
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // From API 23, writing system settings needs the user's grant, which
        // Settings.System.canWrite reports. Older versions need no grant.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private void startBlinker() {
        // Needs the time view already looked up. The view is made visible and blinkTimer then runs
        // the toggle.
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.start();
            this.currentTimeView.setVisibility(0);
        }
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony present. Phone type 0 is PHONE_TYPE_NONE,
        // so a device without a phone radio gives false, which hides the ringtone option.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    private void startRefreshSpinner() {
        // Expanding the refresh item's action view shows the spinner. Before the menu exists, the
        // request is stored and onCreateOptionsMenu replays it.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenActionReady = false;
        } else {
            this.startProgressWhenActionReady = true;
        }
    }

    private void stopRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        // The flag is cleared either way, so a spinner that never started is not replayed later.
        this.startProgressWhenActionReady = false;
    }

    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updateSeekBar() {
        // The bar is looked up on every call, since onStop drops it. It is enabled only while the
        // service holds this list. The max is then the track duration, and the title is fetched if
        // its view was dropped. Position and total show 0:00 when the service reports -1.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlaylistPlaying()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleView == null) {
                        setTrackTitle(this.audioService.getTitle());
                    }
                    int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the progress loop; progressUpdater keeps reposting itself while
                    // playing.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A fresh listener is set on each call. A user drag seeks the service only while
                // it holds this list, but the time text follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && Audio282758.this.audioService != null) {
                            if (Audio282758.this.isPlaylistPlaying()) {
                                Audio282758.this.audioService.seekTo(progress);
                            }
                            Audio282758.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                // The buttons follow the service's playing state here.
                updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    private void savePlaylistToFile() {
        // The manager saves whatever playlist is registered as current, so this list is registered
        // just before the SAVE intent. The PLAYLIST_SAVED reply triggers nothing in the receiver.
        Intent intent = new Intent("com.weltavik.sdfasfawetqads.Audio282758.PlaylistManager.action.SAVE", null, this, Audio282758_PlaylistManager.class);
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", "Audio282758_playlist.json");
        Audio282758_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void stopBlinker() {
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
    }

    @Override
    public final void onItemClick(int index) {
        // A negative index from the adapter is ignored.
        if (index >= 0) {
            playTrack(index);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // The menu group picks the action in onContextItemSelected, and the item id carries the
        // track index. Info (group 6) needs a real item, ringtone (group 1) also needs telephony,
        // and each option also needs its switch.
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationSoundEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmSoundEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareTrackEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio282758_activity_title);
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

    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50: returning from the write settings screen
        if (requestCode == 50) {
            // With the grant, a parked request goes back through setSoundWithPermission, which
            // then checks the storage permission. Without the grant, the request is dropped. Other
            // request codes go straight to super.
            if (canWriteSettings()) {
                if (this.pendingRequestType != -1 && this.pendingTrackIndex != -1) {
                    setSoundWithPermission(this.pendingRequestType, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands the list over and starts at the local current index, or at 0 with no
                // list, with player type 0. Nothing happens before the service connects.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.weltavik.sdfasfawetqads.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.weltavik.sdfasfawetqads.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service holds this list, the service changes tracks itself. Otherwise
                // only the local cursor moves and the list is redrawn to show it.
                if (isPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between the two modes and shows a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each
                // step.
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

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Item ids are the track indices set by onCreateItemContextMenu, and -1 goes to super.
        // Every known group reports handled, even when its switch is off or its checks fail.
        int itemId = menuItem.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                case 1:
                    // Sound groups check the write settings grant first, then go on to the storage
                    // permission. The group number doubles as the request type.
                    if (this.ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(1, itemId);
                    }
                    break;
                case 2:
                    if (this.notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(2, itemId);
                    }
                    break;
                case 3:
                    if (this.alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(3, itemId);
                    }
                    break;
                case 4:
                    if (this.shareTrackEnabled) {
                        Intent intent;
                        if (this.playlist != null) {
                            // The share text comes from buildListeningText, or from the default
                            // color name when that is empty. It is sent as plain text with
                            // ACTION_SEND.
                            AudioItem track = this.playlist.getItem(itemId);
                            if (track != null) {
                                String listeningText = buildListeningText(track);
                                String shareText = listeningText.length() == 0
                                        ? getString(R.string.listening_to, AppUtils.getColorName(this, this.defaultColor)) : listeningText;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, 1).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(itemId);
                        if (track != null) {
                            track.type.isLive();
                            // Only the item is recorded here. Showing dialog 3 makes
                            // onPrepareDialog start the fetch for it.
                            this.gettingTrackInfoItem = track;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(itemId);
                        // Downloads need a downloadable, non-live track. Group 11 sets the
                        // autoplay flag and group 12 clears it. Without a bound cache service, the
                        // same request goes out as a started-service intent.
                        if (track != null && track.isDownloadable() && !track.type.isLive()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(track.url, false, true);
                            } else {
                                Intent intent = new Intent("com.weltavik.sdfasfawetqads.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.weltavik.sdfasfawetqads.extra.FROM_URI", track.url);
                                intent.putExtra("com.weltavik.sdfasfawetqads.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(itemId);
                        if (track != null && track.isDownloadable() && !track.type.isLive()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(track.url, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.weltavik.sdfasfawetqads.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.weltavik.sdfasfawetqads.extra.FROM_URI", track.url);
                            intent.putExtra("com.weltavik.sdfasfawetqads.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs a bound cache service; there is no intent fallback.
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem track = this.playlist.getItem(itemId);
                        if (track != null) {
                            this.audioCacheService.cancelDownload(track.url);
                        }
                    }
                    break;
                case 14:
                    // Groups 14 and 15 both play the track.
                    playTrack(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop apply only when the service holds this list and the track is
                    // playable. The intent carries no index, so the service acts on its own
                    // current track.
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isPlayable(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isPlayable(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed;
                        // Rewind. With the service holding this list, the player seeks to 0 and
                        // the stored cache progress for the track is reset. Otherwise only the
                        // cache progress is reset, which needs the cache service. The list redraws
                        // when something changed.
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isPlayable(itemId)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoStart(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getTrackPath(itemId), 0);
                            }
                            changed = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getTrackPath(itemId), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(itemId);
                        if (track != null) {
                            // Deletion goes through the bound cache service or, failing that,
                            // through a DELETE intent.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(track.url);
                                break;
                            }
                            Intent intent = new Intent("com.weltavik.sdfasfawetqads.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.weltavik.sdfasfawetqads.extra.FROM_URI", track.url);
                            startService(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio282758_activity_title);
        // The controls layout is inflated into the stub. The id -1 is View.NO_ID, which lets the
        // inflated root keep the id from its own layout. If inflation returns nothing, the stub is
        // hidden.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(8);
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
        this.recyclerView.setHasFixedSize(true);
        this.linearLayoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.linearLayoutManager);
        if (this.defaultColor == -1) {
            this.defaultColor = AppUtils.getDefaultColor(this);
        }
        boolean trackInfoPending;
        // Restores the dialog and refresh state. trackInfoPending is true when a fetch was
        // underway or the info dialog was up, and the playlist load below takes it into account.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoPending = this.gettingTrackInfoItem != null ? true : this.showingTrackInfo;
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
            this.startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        this.playOnLoad = false;
        // When the manager is already loading or expanding, the playlist is left to arrive by
        // broadcast. Otherwise an expandable list is loaded through the manager, and a plain one
        // is built here from the resource arrays and shown at once.
        if (!Audio282758_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio282758_track_types, R.array.Audio282758_track_files);
            if (this.playlistIsExpandable) {
                this.needRefreshAction = true;
                // A saved playlist up to a day old is reused unless track info is being shown
                loadPlaylistFile(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio282758/playlist_768761_703316_282758";
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio282758_track_files, R.array.Audio282758_track_titles, R.array.Audio282758_track_descriptions, R.array.Audio282758_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.activityClass = getClass().getName();
                this.playlist = loaded.build();
                refreshTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                // Without saved state, the expandable flag is recomputed; with saved state, the
                // restored values stand.
                this.needRefreshAction = this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio282758_track_types, R.array.Audio282758_track_files);
            }
            if (Audio282758_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this screen.
        setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 derives the colors from the toolbar theme until onToolbarSwatchReady supplies one.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        // Managed dialogs: 2 is the track info dialog and 3 is the progress dialog shown while
        // info is fetched. Each is created once and refilled by onPrepareDialog on every
        // showDialog. removeDialog(3) discards the progress dialog so the next showDialog creates
        // a new one.
        switch (dialogId) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio282758.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio282758.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the running fetch and forgets its
                        // item.
                        if (Audio282758.this.trackInfoTask != null) {
                            Audio282758.this.trackInfoTask.cancel(true);
                            Audio282758.this.trackInfoTask = null;
                            Audio282758.this.gettingTrackInfoItem = null;
                            Audio282758.this.removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // 2 is SHOW_AS_ACTION_ALWAYS, which keeps share on the toolbar.
        if (this.shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists. A spinner request made before
        // the menu existed is replayed now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenActionReady) {
                startRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Any info fetch is cancelled and the blinker stopped. Service bindings and receivers are
        // released earlier, in onStop.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.gettingTrackInfoItem = null;
        stopBlinker();
        this.audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                // This entry only shows a toast saying there is no current track.
                Toast.makeText(this, R.string.no_current_track, 1).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the playlist is rebuilt.
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat entries need a playlist; without one they fall through to super.
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                String message = "";
                // The share text prefers the service's track: its title unless that is the
                // no_track text, plus the URI when showUri is set. Without a service track, the
                // local current item is used. With nothing, the default color name fills the
                // listening_to text.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showUri()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + currentItem.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    message = buildListeningText(this.playlist.getCurrentItem());
                }
                String shareText = message.length() == 0
                        ? getString(R.string.listening_to, AppUtils.getColorName(this, this.defaultColor)) : message;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                // The shuffle entries return false, so super still sees them after the mode is
                // set.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and player state are written each time the activity leaves the
        // foreground.
        savePlaylistState();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == 2) {
            // Each field controls a heading, a divider line and a text. A null or empty field
            // hides all three with GONE (8), and a filled one shows them. A missing title shows
            // the no-title text instead.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleView.setText(this.trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(0);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(0);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(0);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(8);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(8);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(8);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(0);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(0);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(0);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(8);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(8);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(8);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(0);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(0);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(0);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(8);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(8);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(8);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(0);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(0);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(0);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(8);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(8);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(8);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(0);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(0);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(0);
                        // The scroll is posted so it runs after layout, when the restored
                        // trackInfoScrollY can be reached.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio282758.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(8);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(8);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(8);
                    }
                }
            }
        } else if (dialogId == 3) {
            AudioItem audioItem = this.gettingTrackInfoItem;
            if (audioItem != null) {
                // Live streams go to MetadataTask unless the URL matches lastBadHtml; in that case
                // empty info is shown at once.
                if (audioItem.type.isLive()) {
                    if (isNewHtml(audioItem.url)) {
                        this.gettingTrackInfoItem = audioItem;
                        TrackInfoResultCallback metadataCallback = new TrackInfoResultCallback(this, audioItem);
                        MetadataTask metadataTask = new MetadataTask(metadataCallback);
                        this.trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{audioItem.url});
                    } else {
                        showTrackInfo(audioItem, TrackInfo2.getEmpty());
                    }
                } else {
                    this.gettingTrackInfoItem = audioItem;
                    TrackInfoLoadedListener trackInfoCallback = new TrackInfoLoadedListener(this, audioItem);
                    // For an asset track, the file is opened from the APK assets, prefixed with
                    // the playlist folder when one is set: folder "music" and URL "a.mp3" open
                    // "music/a.mp3". Other tracks are read remotely by URL.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoCallback);
                        this.trackInfoTask = assetInfoTask;
                        try {
                            String uri = audioItem.url;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the dialog still appears through
                            // handler, with only the item's title and description.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.gettingTrackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new ShowTrackInfoRunnable(this, audioItem));
                            }
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoCallback);
                        this.trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{audioItem.url});
                    }
                }
            } else if (this.handler != null) {
                // With no item to fetch for, the progress dialog is removed and an error toast is
                // shown.
                this.handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Before each display, the submenu entries that match the stored modes are checked.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId;
                switch (repeatMode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the parked request type. A first result of 0 (PERMISSION_GRANTED)
        // runs the action, with type 3 mapped to sound type 4. The parked request is cleared on
        // every path, including unknown codes.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed. One last stored as EXPANDED is expanded again;
        // one stored as SAVED is reloaded from a file up to a day old (86400000 ms).
        if (this.playlistIsExpandable) {
            AdManager.onRestart();
            PlaylistStatus status = Audio282758_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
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
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved only while a fetch is underway, so onCreate can tell one was.
        // The scroll position is read from the live dialog only while it shows.
        if (this.gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binds with the START action and player type 0. serviceBinding blocks a second bind while
        // the first is still pending.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.weltavik.sdfasfawetqads.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.weltavik.sdfasfawetqads.extra.PLAYER_TYPE", 0);
            bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound) {
            // Records whether the bind was accepted; the connection callback sets the flag again
            // when it arrives.
            this.cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // nulls the field, so registrations stay paired.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.weltavik.sdfasfawetqads.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.weltavik.sdfasfawetqads.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.weltavik.sdfasfawetqads.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.weltavik.sdfasfawetqads.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.weltavik.sdfasfawetqads.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.weltavik.sdfasfawetqads.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.weltavik.sdfasfawetqads.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.weltavik.sdfasfawetqads.Audio282758.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.weltavik.sdfasfawetqads.Audio282758.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.weltavik.sdfasfawetqads.Audio282758.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.weltavik.sdfasfawetqads.Audio282758.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.weltavik.sdfasfawetqads.Audio282758.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        // Brings the controls up to date with whatever the service did while the activity was
        // stopped.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves only when the manager is idle, so this save does not overlap another save or an expansion.
        if (this.playlistIsExpandable && !Audio282758_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        // Everything onStart set up is undone here and its fields reset, so the next onStart sets
        // it up again.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.cacheServiceBound) {
            unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
        }
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The cached views are dropped, so updateSeekBar and setTrackTitle look them up again.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background of -1 leaves the controls' background as it is. The text color goes to
        // applyToolbarColors, where -1 falls back to the theme.
        if (backgroundColor != -1) {
            this.controlsBackgroundColor = backgroundColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.controlsBackgroundColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.weltavik.sdfasfawetqads.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.weltavik.sdfasfawetqads.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateService = true;
            String action = intent.getAction();
            if ("com.weltavik.sdfasfawetqads.Audio282758.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old local list. The service is updated only if it exists and
                // holds either no list or one that isSameAs the current local list. For example, a
                // service playing another screen's playlist keeps it.
                if (Audio282758.this.audioService == null
                        || Audio282758.this.audioService.getPlaylist() != null && !Audio282758.this.audioService.getPlaylist().isSameAs(Audio282758.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio282758.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio282758.this.getShuffleMode();
                // The manager's current playlist replaces the local one and gets the repeat and
                // shuffle modes stored in preferences.
                Playlist loaded = Audio282758_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio282758.this.playlist = loaded;
                    Audio282758.this.playlist.repeatMode = repeatMode;
                    Audio282758.this.playlist.shuffleMode = shuffleMode;
                    Audio282758.this.syncPlaylist(Audio282758.this.playlist);
                    Audio282758.this.refreshTrackList();
                    Audio282758.this.updateShuffleIcon(Audio282758.this.getShuffleMode());
                    Audio282758.this.updateRepeatIcon(Audio282758.this.getRepeatMode());
                    // A loaded list is saved back to the file right away.
                    Audio282758.this.savePlaylistToFile();
                    if (updateService) {
                        Audio282758.this.audioService.setPlaylist(Audio282758.this.playlist);
                        Audio282758.this.audioService.startIndex = 0;
                    }
                    Audio282758.this.updateSeekBar();
                    if (Audio282758.this.audioService != null && Audio282758.this.isPlaylistPlaying()
                            && Audio282758.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio282758.this.stopBlinker();
                    }
                }
            } else if ("com.weltavik.sdfasfawetqads.Audio282758.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file could be used, so the playlist is expanded from the resource
                // arrays instead.
                Audio282758.this.expandPlaylist();
            } else if ("com.weltavik.sdfasfawetqads.Audio282758.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio282758.this.audioService == null
                        || Audio282758.this.audioService.getPlaylist() != null && !Audio282758.this.audioService.getPlaylist().isSameAs(Audio282758.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio282758.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio282758.this.getShuffleMode();
                Playlist expanded = Audio282758_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Audio282758.this.playlist = expanded;
                    Audio282758.this.playlist.repeatMode = repeatMode;
                    Audio282758.this.playlist.shuffleMode = shuffleMode;
                    Audio282758.this.syncPlaylist(Audio282758.this.playlist);
                    Audio282758.this.refreshTrackList();
                    Audio282758.this.updateShuffleIcon(Audio282758.this.getShuffleMode());
                    Audio282758.this.updateRepeatIcon(Audio282758.this.getRepeatMode());
                    if (updateService) {
                        Audio282758.this.audioService.setPlaylist(Audio282758.this.playlist);
                        Audio282758.this.audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                Audio282758.this.stopRefreshSpinner();
            } else if (!"com.weltavik.sdfasfawetqads.Audio282758.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.weltavik.sdfasfawetqads.Audio282758.PlaylistManager.broadcast.ERROR".equals(action)) {
                // For ERROR, only the ERROR_EXPANDING status stops the spinner; PLAYLIST_SAVED
                // needs no action. valueOf throws on an unknown status name.
                String statusName = intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio282758.this.stopRefreshSpinner();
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
            // Broadcasts are ignored unless the service holds this activity's list, so playback
            // from another screen leaves these controls alone.
            if (Audio282758.this.isPlaylistPlaying()) {
                if ("com.weltavik.sdfasfawetqads.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.weltavik.sdfasfawetqads.extra.STATE");
                    intent.getIntExtra("com.weltavik.sdfasfawetqads.extra.PLAYER_TYPE", 0);
                    // Preparing resets the position, shows pause and blinks the time. Stopped
                    // resets to play, blinks, and blanks the title unless it reads no_track.
                    // Playing restarts the progress loop through updateSeekBar. Paused shows play
                    // and stops blinking.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing:
                            if (Audio282758.this.audioService != null) {
                                Audio282758.this.setTrackTitle(Audio282758.this.audioService.getTitle());
                            }
                            Audio282758.this.updatePlayPauseButtons(true);
                            Audio282758.this.startBlinker();
                            if (Audio282758.this.seekBar != null) {
                                Audio282758.this.seekBar.setProgress(0);
                            }
                            Audio282758.this.setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            Audio282758.this.resetSeekBar();
                            Audio282758.this.updatePlayPauseButtons(false);
                            Audio282758.this.startBlinker();
                            if (Audio282758.this.statusText != null
                                    && !Audio282758.this.statusText.equals(Audio282758.this.getString(R.string.no_track))) {
                                Audio282758.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            Audio282758.this.updateSeekBar();
                            Audio282758.this.updatePlayPauseButtons(true);
                            Audio282758.this.startBlinker();
                            break;
                        case Paused:
                            Audio282758.this.updatePlayPauseButtons(false);
                            Audio282758.this.stopBlinker();
                            break;
                        default:
                            break;
                    }
                    // The list redraws on each state change.
                    RecyclerView.Adapter adapter = Audio282758.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.weltavik.sdfasfawetqads.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio282758.this.seekBar != null) {
                        // Position 0 is used when the extra is missing.
                        int position = intent.getIntExtra("com.weltavik.sdfasfawetqads.extra.SEEK_POSITION", 0);
                        Audio282758.this.seekBar.setProgress(position);
                        Audio282758.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.weltavik.sdfasfawetqads.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.weltavik.sdfasfawetqads.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no_track string. A text arriving while stopped is
                    // blanked unless the title already reads no_track.
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (Audio282758.this.audioService != null && Audio282758.this.audioService.getState() == AudioService.PlaybackState.Stopped
                                && Audio282758.this.statusText != null
                                && !Audio282758.this.statusText.equals(Audio282758.this.getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = Audio282758.this.getString(R.string.no_track);
                    }
                    Audio282758.this.setTrackTitle(nowPlayingText);
                } else if (!"com.weltavik.sdfasfawetqads.broadcast.TRACK_CHANGED".equals(action)
                        && "com.weltavik.sdfasfawetqads.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; a null message leaves the title as it
                    // is.
                    String errorMessage = intent.getStringExtra("com.weltavik.sdfasfawetqads.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio282758.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheServiceConnection before execute.
         */
        Audio282758 activity;

        /**
         * Runs on a background thread and reads the activity's playlist and services there. It
         * returns whether any cache entry changed, so onPostExecute knows whether to redraw the
         * list.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            if (playlist != null && activity.audioCacheService != null) {
                boolean keepCached = CacheSettings.isKeepCached();
                boolean autoDownload = CacheSettings.isAutoDownload();
                if (audioService != null) {
                    // A current item exists only for the service's own list; otherwise
                    // AudioItem.empty() is matched against, and isCurrent is only used together
                    // with isServicePlaylist.
                    boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentItem = isServicePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean isCurrent = item.matches(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A downloaded flag is cleared unless keepCached is on and the
                                // file is still on disk; with keepCached off, every downloaded
                                // flag is cleared.
                                if (cacheItem.downloaded && !(keepCached && activity.isCachedFile(uri))) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With autoDownload on, queued tracks that are downloadable and
                                // not live start downloading. Tracks shown as playing or streaming
                                // that are not the service's current track are marked STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.audioCacheService.startDownload(item.url, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isServicePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track then gets STREAMING, PLAYING or PAUSED
                            // from the service's state; any other state leaves it unchanged.
                            if (isServicePlaylist && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded flags are reconciled.
                    int size = playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (activity.audioCacheService.hasItem(uri) && activity.audioCacheService.getCacheItem(uri).downloaded && !(keepCached && activity.isCachedFile(uri))) {
                                activity.audioCacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list redraws only when something changed, the task was not cancelled, and the
            // view still exists.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Fallback used when an asset cannot be opened: the dialog shows only the item's title and
     * description. It runs through handler, so the dialog calls happen on the main thread.
     */
    static final class ShowTrackInfoRunnable implements Runnable {
        final Audio282758 activity;
        final AudioItem item;

        ShowTrackInfoRunnable(Audio282758 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            activity.gettingTrackInfoItem = null;
            activity.trackInfoTask = null;
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }
    }

    /**
     * Used when dialog 3 is prepared with no item: it removes the progress dialog and shows a long
     * error toast.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        final Audio282758 activity;

        TrackInfoErrorRunnable(Audio282758 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            Toast ts = Toast.makeText(activity, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG);
            ts.show();    
        }
    }

    /**
     * Given to AssetInfoTask or RemoteInfoTask for non-live tracks. Artist, album and year come
     * from the result, or are blanked when it is null so their rows hide. It then swaps progress
     * dialog 3 for dialog 2.
     */
    static final class TrackInfoLoadedListener implements TrackInfoListener {
        final Audio282758 activity;
        final AudioItem item;

        TrackInfoLoadedListener(Audio282758 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            activity.removeDialog(3);
            activity.gettingTrackInfoItem = null;
            activity.trackInfoTitle = item.title;
            if (trackInfo != null) {
                activity.trackInfoArtist = trackInfo.artist;
                activity.trackInfoAlbum = trackInfo.album;
                activity.trackInfoYear = trackInfo.year;
            } else {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;

            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.trackInfoTask = null;
            activity.showDialog(2);
        }
    }
}
