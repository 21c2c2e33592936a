/*
 * Lists an audio playlist in a RecyclerView, with play, pause, previous, next, shuffle and repeat
 * controls that act through a bound AudioService, next to a bound AudioCacheService. onStart binds
 * both services and registers three broadcast receivers, and onStop undoes both. The playlist is
 * either built from resource arrays in onCreate or loaded and expanded by
 * Audio282854_PlaylistManager, whose broadcasts swap in the new playlist and sync it into the
 * service. Shuffle and repeat modes live in shared preferences and are copied into both playlists.
 * Context menu entries drive track info dialogs, sound setting behind permission prompts, sharing
 * and cache actions.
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

import com.weltavik.sdfasfawetqads.Playlist.AdvanceReason;
import com.weltavik.sdfasfawetqads.Playlist.PlaylistExpander;
import com.weltavik.sdfasfawetqads.Playlist.PlaylistSource;
import com.weltavik.sdfasfawetqads.Playlist.RepeatMode;
import com.weltavik.sdfasfawetqads.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for its own control buttons, set up in onCreate, and through
 * refreshPlaylistView as the row click and context menu listener of PlaylistAdapter.
 */
public class Audio282854 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means no color chosen yet. onCreate replaces it with AppUtils.getDefaultColor, and the
     * value is later passed to AppUtils.getLabel when share text falls back to the app label.
     */
    int themeColor = -1;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private CacheSyncTask cacheSyncTask;
    /**
     * Text for the track info dialog, id 2. It is filled by fillTrackInfo or by the track info
     * callbacks, kept across recreation through onSaveInstanceState, and read by onPrepareDialog,
     * which hides any section whose value is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical offset of the info dialog's ScrollView. onSaveInstanceState captures it only while
     * the dialog shows, onPrepareDialog reapplies it, and it goes back to 0 whenever new info is
     * displayed.
     */
    int trackInfoScrollY;
    /**
     * Task currently fetching tags for pendingTrackItem. It is cancelled when the progress dialog
     * is cancelled or the activity is destroyed, and set to null once a result is shown, so a
     * non-null value means a fetch may still be running.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * A live item whose URL equals this value skips the metadata fetch and is shown with empty
     * tags, as decided by isDifferentFromLastHtml. The value is saved and restored under the key
     * LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays describe an expandable playlist. The list then comes from
     * Audio282854_PlaylistManager rather than straight from the arrays, and onStop and onRestart
     * save or reload it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshPlaylistView starts playback at index 0 and
     * clears the flag. onCreate resets it to false.
     */
    private boolean refreshPending;
    private boolean retainingConfig;
    /**
     * Sound-setting request waiting on a permission. The code is 1 for ringtone, 2 for
     * notification and 3 for alarm, and the index is a playlist position; -1 in either means
     * nothing is pending. Both survive the trip to the system settings screen and are reset after
     * every permission outcome.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Playlist playlist;
    private static boolean firstRun = true;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh animation is requested before the refresh menu item exists.
     * onCreateOptionsMenu then starts the animation once it finds the item. The flag is kept in
     * saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is true for expandable playlists;
     * otherwise the item is removed.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is meant to be open, and cleared by the dialog's OK and cancel
     * handlers. After recreation onCreate reads it back to drop the playlist max age to 0, and
     * onSaveInstanceState uses it to decide whether to record the scroll offset.
     */
    boolean showingTrackInfo;
    /**
     * Item whose track info was requested. It is set before showDialog(3) so onPrepareDialog knows
     * what to fetch, cleared when a result is shown or the fetch is cancelled, and saved as a
     * Parcelable under GettingTrackInfo.
     */
    AudioItem pendingTrackItem;
    /**
     * A single Toast reused by showToast, whose text is replaced on each call instead of creating
     * a new Toast per message.
     */
    private Toast toast = null;
    /**
     * Tints for active controls and for inactive indicators. applyColorTheme recomputes both, and
     * onCreate calls it before the first indicator update.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the label view is missing so
     * onSaveInstanceState can store it. It is compared with the no_track string to decide whether
     * a stopped player clears the label.
     */
    private String statusText;
    /**
     * Static, so one checker serves every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * serviceBound turns true once the player service connects. serviceBinding is set as soon as
     * bindService is called, so onStart does not bind twice while a connection is pending, and
     * onStop unbinds even if the connection never completed.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * The menu flags are checked both when the context menu is built and when an entry is chosen.
     * shareActionEnabled only decides whether the share action stays in the options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Visibility that the next blinker tick applies to the current time label.
     */
    private boolean blinkVisible = false;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Created with the activity, so posted runnables run on the looper of the thread that built
     * it. It moves dialog work out of callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Alias of audioCacheService while the cache service is connected, set to null on disconnect.
     */
    private CacheSession cacheStore;
    /**
     * Holds bindService's return value from onStart and becomes true on connect. onStop unbinds
     * only when it is true.
     */
    private boolean cacheServiceBound;

    private int displayRotation = -1;
    /**
     * Content view of the info dialog, inflated in onCreateDialog(2). onPrepareDialog and
     * onSaveInstanceState look up its child views.
     */
    private View trackInfoView;

    /**
     * On connect this takes the service from the binder's reference and reconciles playlists. A
     * non-empty service playlist that is sameAs the local one replaces the local instance, so both
     * share one object. An empty or missing service playlist receives the local one, and a
     * different playlist is left alone. In the first two cases autoplay is turned off and
     * startIndex reset to 0.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateProgressBar();
            // A service already paused on this playlist restarts the blinking time label.
            if (audioService.getState() == AudioService.PlaybackState.Paused && isPlayingCurrentPlaylist()) {
                if (blinker != null)
                    blinker.start();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.sameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A pending refresh starts playback from the first track as soon as the service is
                // known.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            // Both indicators are redrawn from the stored modes once the service is known.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect this points the cache service at this activity's own cache file, keeps it as
     * cacheStore and starts a CacheSyncTask. The task reads everything through its activity field,
     * which must be set before execute.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectCache("Audio282854_cache.dat");
            cacheStore = audioCacheService;
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio282854.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheStore = null;
        }
    };

    // Toggles the current time label so it blinks while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            // Each tick applies blinkVisible and then flips it, so the label alternates: false
            // hides it, the next tick shows it, and so on.
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Repeats every 1000 ms only while the service reports playing. Each run reposts itself only
     * in that case, so the loop ends by itself after a pause or stop. An unknown position of -1
     * shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio282854_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Resumes a sound-setting request after the system settings screen closes. If write access is
     * now granted and a request is pending, the storage step runs next; otherwise the pending
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50: returning from the system "modify system settings" screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1)
                    requestStorageAndSetSound(pendingRequestCode, pendingItemIndex);
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Share stays as an always-visible toolbar icon only when shareActionEnabled. Refresh exists
     * only when needRefreshAction, and its item is kept in refreshMenuItem so start and stop can
     * expand or collapse its action view. An animation requested before the menu existed starts
     * here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id. Play, pause and stop send intents carrying the
     * connected service's own action strings, so they do nothing before the service connects.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Play hands over the local playlist first and asks for its current index,
                        // or 0 when there is no playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent playIntent = new Intent(audioService.getStartAction(), null, this, audioService.getClass());
                        playIntent.putExtra("com.weltavik.sdfasfawetqads.extra.TRACK_INDEX",
                                playlist != null ? playlist.currentIndex() : 0);
                        playIntent.putExtra("com.weltavik.sdfasfawetqads.extra.PLAYER_TYPE", 0);
                        startService(playIntent);
                        // analytics values are computed but not sent
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case R.id.prev:
                    // When the service is playing another playlist or none, previous and next only
                    // move the local cursor and redraw the rows; the service is not told.
                    if (isPlayingCurrentPlaylist()) {
                        Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(prevIntent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            @SuppressWarnings("rawtypes")
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        } else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                    } else {
                        if (playlist != null) {
                            playlist.advance(AdvanceReason.MANUAL);
                            @SuppressWarnings("rawtypes")
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        } else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle: {
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles OFF,
                    // ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
                    ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == ShuffleMode.SEQUENTIAL)
                        setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
                }
                case R.id.indicator_repeat: {
                    RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Context menu entries carry the playlist position as item id and the action as group id, as
     * set in onCreateItemContextMenu. Id -1 and unknown groups go to super. Every listed group
     * returns true, even when its flag is off or the item is missing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);
        switch (item.getGroupId()) {
            case 1:
                // Groups 1 to 3 set the item as ringtone, notification or alarm sound.
                // Write-settings access is checked first. The group number doubles as the request
                // code, so later callbacks know which sound type to set.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings())
                        requestStorageAndSetSound(1, index);
                    else
                        requestWriteSettingsPermission(1, index);
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings())
                        requestStorageAndSetSound(2, index);
                    else
                        requestWriteSettingsPermission(2, index);
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings())
                        requestStorageAndSetSound(3, index);
                    else
                        requestWriteSettingsPermission(3, index);
                }
                break;
            case 4: {
                if (shareMenuEnabled) {
                    // Share sends the item's now-playing text, or the listening_to string with the
                    // app label when that text is empty.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem ac = playlist.itemAt(index);
                        if (ac != null) {
                            String preamble = buildNowPlayingText(ac);
                            if (preamble.length() == 0)
                                preamble = getString(R.string.listening_to,
                                        AppUtils.getLabel(this, themeColor));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, preamble);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;
            }
            // Track info stores the item and shows the progress dialog; the fetch itself starts in
            // onPrepareDialog(3).
            case 6:
                if (playlist != null) {
                    AudioItem ac = playlist.itemAt(index);
                    if (ac != null) {
                        ac.type.isLive();
                        pendingTrackItem = ac;
                        showDialog(3);
                    }
                }
                break;
            // Groups 11 and 12 download a downloadable, non-live item. The third startDownload
            // argument matches the AUTOPLAY extra sent when the cache service is not bound: true
            // for 11, false for 12.
            case 11:
                if (playlist != null) {
                    AudioItem ac = playlist.itemAt(index);
                    if (ac != null && ac.isDownloadable() && !ac.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(ac.url, false, true);
                        } else {
                            Intent downloadIntent = new Intent("com.weltavik.sdfasfawetqads.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.weltavik.sdfasfawetqads.extra.FROM_URI", ac.url);
                            downloadIntent.putExtra("com.weltavik.sdfasfawetqads.extra.AUTOPLAY", true);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem ac = playlist.itemAt(index);
                    if (ac != null && ac.isDownloadable() && !ac.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(ac.url, false, false);
                        } else {
                            Intent downloadIntent = new Intent("com.weltavik.sdfasfawetqads.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.weltavik.sdfasfawetqads.extra.FROM_URI", ac.url);
                            downloadIntent.putExtra("com.weltavik.sdfasfawetqads.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Cancelling a download needs the bound cache service; there is no intent fallback
            // here.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem ac = playlist.itemAt(index);
                    if (ac != null)
                        audioCacheService.cancelDownload(ac.url);
                }
                break;
            // Groups 14 and 15 both play the item at this position.
            case 14:
            case 15:
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop apply only when the service holds this playlist and the position can
            // be played.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.sameAs(audioService.getPlaylist()) && playlist.canPlayAt(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.sameAs(audioService.getPlaylist()) && playlist.canPlayAt(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // Restarts the item from the beginning. With the service on this playlist, it seeks to
            // 0 and also zeroes the cached progress. Otherwise only the cached progress is zeroed,
            // and only if the cache service is bound. Rows are redrawn only if something was
            // reset.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean didReset;
                    boolean isValid = playlist.sameAs(audioService.getPlaylist()) && playlist.canPlayAt(index);
                    if (isValid) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUrl(index), 0);
                        didReset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUrl(index), 0);
                        didReset = true;
                    } else {
                        didReset = false;
                    }
                    if (didReset) {
                        @SuppressWarnings("rawtypes")
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            // Deleting a cached file uses the bound service directly, or sends a DELETE intent to
            // AudioCacheService when it is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem ac = playlist.itemAt(index);
                    if (ac != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(ac.url);
                        } else {
                            Intent deleteIntent = new Intent("com.weltavik.sdfasfawetqads.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.weltavik.sdfasfawetqads.extra.FROM_URI", ac.url);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Inflates the control stub, wires the buttons and the list, restores saved state and then
     * gets a playlist. When the playlist manager is idle, an expandable playlist is requested from
     * its saved file, and a fixed one is built from the resource arrays at once. When the manager
     * is busy, only the flags are worked out again, and the playlist arrives later through
     * PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio282854_activity_title);
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(android.view.View.NO_ID);
            if (musicControls.inflate() == null)
                musicControls.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);
        // The list view must exist: this method, playTrackAt and the receivers use recyclerView
        // without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean forceSync = false;
        if (themeColor == -1)
            themeColor = AppUtils.getDefaultColor(this);
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState
                    .getParcelable("GettingTrackInfo");
            // forceSync is true if a track info fetch or dialog was in progress. Either case drops
            // the playlist max age to 0 below.
            forceSync = pendingTrackItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the track label text from before recreation.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        refreshPending = false;
        // Audio282854_PlaylistManager may still be working from before recreation; in that case no
        // new load is started.
        if (!Audio282854_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio282854_track_types, R.array.Audio282854_track_files);
            // An expandable playlist is requested from the manager's saved file. When track info
            // state was restored, for example after rotating with the info dialog open, the max
            // age passed becomes 0 instead of one day.
            if (playlistExpandable) {
                // a saved playlist is reused for up to one day
                long maxAge = (!showingTrackInfo && !forceSync) ? 86400000L : 0L;
                needRefreshAction = true;
                loadPlaylist(maxAge);
            } else {
                // A fixed playlist is built straight from the four resource arrays, with the same
                // id that expandPlaylist uses and the stored shuffle and repeat modes, and is
                // shown at once.
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.id = "Audio282854/playlist_768761_703316_282854";
                PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Audio282854_track_files,
                        R.array.Audio282854_track_titles,
                        R.array.Audio282854_track_descriptions,
                        R.array.Audio282854_track_types);
                resourceExpander.source = PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.activityClass = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the flags are worked out again; after recreation the bundle already
            // supplied them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio282854_track_types, R.array.Audio282854_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already running shows the refresh animation, which is remembered until
            // the menu exists.
            if (Audio282854_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        if (disp != null) {
            displayRotation = disp.getRotation();
        }
        // -1 makes the controls use the theme's toolbar color.
        applyColorTheme(-1);
    }

    /**
     * Builds the two managed dialogs. Id 2 is the info dialog; its view is kept for
     * onPrepareDialog, and both OK and cancel clear showingTrackInfo. Id 3 is an indeterminate
     * progress dialog shown while tags are fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops a running fetch and removes the dialog, so
                // the next showDialog(3) builds a new one. With no task running, cancelling just
                // closes it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackItem = null;
                            removeDialog(3);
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
     * Builds the long-press menu for a valid row. The group id selects the action handled in
     * onContextItemSelected, and the item id is the position. Track info needs a non-null item,
     * and ringtone is offered only on a device with telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem ac = playlist.itemAt(position);
            if (ac != null) {
                menu.setHeaderTitle(ac.title);
                menu.add(6, position,
                        0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneMenuEnabled && isCellularNetwork())
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(4, position,
                        0, R.string.audio_context_menu_share);

        }
    }

    /**
     * Cancels any fetch still running and drops the pending item and the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Handles toolbar and overflow actions. Entries that leave handled false fall through to
     * super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Go-to-current-track always reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh stores the scroll position first, then asks the manager to expand the
            // playlist again.
            case R.id.refresh: {
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Sharing prefers what the service is playing: the listening_to text with its title,
            // skipping the no_track placeholder, plus the URL after a space when isUrlShown.
            // Without a service track it uses the playlist's current item, and finally the app
            // label.
            case R.id.share: {
                String preamble = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track)))
                        preamble = getString(R.string.listening_to, title);
                    AudioItem ac = audioService.getCurrentItem();
                    if (ac != null && ac.isUrlShown()) {
                        if (preamble.length() > 0)
                            preamble += " ";
                        preamble += ac.url;
                    }
                } else if (playlist != null && playlist.currentIndex() != -1)
                    preamble = buildNowPlayingText(playlist.getCurrentItem());
                if (preamble.length() == 0)
                    preamble = getString(R.string.listening_to,
                            AppUtils.getLabel(this, themeColor));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, preamble);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            // Repeat entries count as handled only when a playlist exists. Shuffle entries never
            // set handled, so they also reach super.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list scroll and player state to preferences whenever the activity leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingConfig = false;
    }

    /**
     * Runs each time a managed dialog is about to show. For id 2 it fills every section from the
     * trackInfo fields: heading, divider and text are VISIBLE when the value is non-empty and GONE
     * otherwise, and a missing title shows track_has_no_title. For id 3 it starts fetching tags
     * for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            titleText.setText(trackInfoTitle);
                        else
                            titleText.setText(getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView
                            .findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView
                            .findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView
                            .findViewById(R.id.album_heading);
                    View albumLine = trackInfoView
                            .findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView
                            .findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }
                    View yearHeading = trackInfoView
                            .findViewById(R.id.year_heading);
                    View yearLine = trackInfoView
                            .findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView
                            .findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = trackInfoView
                            .findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView
                            .findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }
                    View descriptionHeading = trackInfoView
                            .findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView
                            .findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The saved offset is applied through post, so it runs later from the
                            // view's queue after the new text is set, not inside this call.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // There are three ways to fetch. A live item uses MetadataTask unless its URL equals
            // lastBadHtml, in which case empty tags are shown at once. An asset reads tags from
            // its file descriptor, and anything else uses RemoteInfoTask with the URL. Each task
            // is kept in trackInfoLoader so it can be cancelled.
            if (pendingTrackItem != null) {
                final AudioItem ac = pendingTrackItem;
                if (ac.type.isLive()) {
                    if (isDifferentFromLastHtml(ac.url)) {
                        pendingTrackItem = ac;
                        Audio282854FetchListener callback = new Audio282854FetchListener(this, ac);
                        MetadataTask metadataTask = new MetadataTask(callback);
                        trackInfoLoader = metadataTask;
                        metadataTask.execute(new String[]{ac.url});
                    } else {
                        showTrackInfo(ac, TrackInfo2.empty());
                    }
                } else {
                    pendingTrackItem = ac;
                    Audio282854TrackInfoListener callback = new Audio282854TrackInfoListener(this, ac);
                    String url = ac.url;
                    if (ac.isAsset()) {
                        AssetInfoTask infoTask = new AssetInfoTask(callback);
                        trackInfoLoader = infoTask;
                        try {
                            // Assets live under the playlist folder when one is set: folder music
                            // and url a.mp3 open music/a.mp3, while a null or empty folder opens
                            // a.mp3.
                            String filename = url;
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
                                filename = playlist.folder + "/" + filename;
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            infoTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoLoader = null;
                            pendingTrackItem = null;
                            if (handler != null)
                                handler.post(new Audio282854ShowTrackInfoRunnable(this, ac));
                        }
                    } else {
                        RemoteInfoTask infoTask = new RemoteInfoTask(callback);
                        trackInfoLoader = infoTask;
                        infoTask.execute(new String[]{ac.url});
                    }
                }
            } else {
                // Without a pending item there is nothing to fetch, so an error runnable is posted
                // instead.
                if (handler != null) {
                    handler.post(new Audio282854TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Each time the menu is about to show, checks the shuffle and repeat submenu entries that
     * match the stored modes. An unknown repeat mode checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu submenu = shuffleModeItem.getSubMenu();
            if (submenu != null) {
                ShuffleMode shuffleMode = getShuffleMode();
                int stateId = shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem(stateId);
                if (item != null)
                    item.setChecked(true);
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu submenu = repeatModeItem.getSubMenu();
            if (submenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int stateId;
                switch (repeatMode) {
                    case OFF:
                        stateId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        stateId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        stateId = R.id.repeat_mode_all;
                        break;
                    default:
                        stateId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = submenu.findItem(stateId);
                if (item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the sound types chosen in the context menu: 1 ringtone, 2 notification, 3
     * alarm. On grant, the item at the stored index is set as that sound; on denial nothing
     * happens. Pending state is cleared for every code, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSoundFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSoundFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSoundFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * On return from a stopped state, an expandable playlist refreshes ads and lets the manager
     * status decide the next step. EXPANDED triggers a new expansion, SAVED a load with a one-day
     * max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio282854_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000L;
                loadPlaylist(maxAge);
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

    /**
     * Marks that the instance is being carried over a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back, so the names must stay identical on both sides. The
     * scroll offset is captured only while the info dialog is open, and the pending item only when
     * there is one.
     */
    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        if (pendingTrackItem != null)
            out.putParcelable("GettingTrackInfo", pendingTrackItem);
        out.putString("LastBad7Html", lastBadHtml);
        out.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                out.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        out.putString("TrackInfoTitle", trackInfoTitle);
        out.putString("TrackInfoAlbum", trackInfoAlbum);
        out.putString("TrackInfoArtist", trackInfoArtist);
        out.putString("TrackInfoYear", trackInfoYear);
        out.putString("TrackInfoShoutcast", trackInfoShoutcast);
        out.putString("TrackInfoDescription", trackInfoDescription);
        out.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        out.putBoolean("NeedRefreshAction", needRefreshAction);
        out.putBoolean("PlaylistIsExpandable", playlistExpandable);
        out.putString("StatusText", statusText);
    }

    /**
     * Binds the player service unless a binding is done or pending, binds the cache service, and
     * registers each receiver once. The null checks keep a receiver from being registered twice
     * before onStop clears it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        {
            // The player type preference is read again on every start.
            playerType = PodcastPreferences.getPlayerType(this);
            if (!serviceBound && !serviceBinding) {
                serviceBinding = true;
                // Binding with this START intent does not deliver the action to the service's
                // onStartCommand; the intent only names the service to bind.
                Intent playIntent = new Intent("com.weltavik.sdfasfawetqads.audio.action.START", null,
                        this, AudioService.class);
                playIntent.putExtra("com.weltavik.sdfasfawetqads.extra.PLAYER_TYPE", 0);
                bindService(playIntent, playerConnection,
                        Context.BIND_AUTO_CREATE);
            }
            if (!cacheServiceBound)
                cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
            if (audioServiceReceiver == null) {
                IntentFilter audioPlayerFilter = new IntentFilter(
                        "com.weltavik.sdfasfawetqads.broadcast.STATE_CHANGED");
                audioPlayerFilter.addAction("com.weltavik.sdfasfawetqads.broadcast.NOW_PLAYING_TEXT_CHANGED");
                audioPlayerFilter.addAction("com.weltavik.sdfasfawetqads.broadcast.POSITION_CHANGED");
                audioPlayerFilter.addAction("com.weltavik.sdfasfawetqads.broadcast.TRACK_CHANGED");
                audioPlayerFilter.addAction("com.weltavik.sdfasfawetqads.broadcast.ERROR");
                audioPlayerFilter.addCategory(Intent.CATEGORY_DEFAULT);
                audioServiceReceiver = new AudioServiceReceiver();
                if (audioServiceReceiver != null)
                    registerReceiver(audioServiceReceiver, audioPlayerFilter);
            }
            if (setRingtoneReceiver == null) {
                IntentFilter setRingtoneFilter = new IntentFilter(
                        "com.weltavik.sdfasfawetqads.SetRingtoneService.RINGTONE_SET");
                setRingtoneFilter.addAction("com.weltavik.sdfasfawetqads.SetRingtoneService.ERROR");
                setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
                setRingtoneReceiver = new SetRingtoneReceiver();
                if (setRingtoneReceiver != null)
                    registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
            if (playlistManagerReceiver == null) {
                IntentFilter playlistManagerFilter = new IntentFilter(
                        "com.weltavik.sdfasfawetqads.Audio282854.PlaylistManager.broadcast.PLAYLIST_LOADED");
                playlistManagerFilter.addAction("com.weltavik.sdfasfawetqads.Audio282854.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                playlistManagerFilter.addAction("com.weltavik.sdfasfawetqads.Audio282854.PlaylistManager.broadcast.PLAYLIST_SAVED");
                playlistManagerFilter.addAction("com.weltavik.sdfasfawetqads.Audio282854.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                playlistManagerFilter.addAction("com.weltavik.sdfasfawetqads.Audio282854.PlaylistManager.broadcast.ERROR");
                playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
                playlistManagerReceiver = new PlaylistManagerReceiver();
                if (playlistManagerReceiver != null)
                    registerReceiver(playlistManagerReceiver,
                            playlistManagerFilter);
            }
            // Refreshes the seek bar in case the service was already bound.
            updateProgressBar();
        }
    }

    /**
     * Undoes onStart. An expandable playlist is saved unless the manager is already saving or
     * expanding. The cache sync task is cancelled before the cache service is unbound, and its
     * loop stops at its next isCancelled check. View fields are cleared so the next start looks
     * them up again, and the time label is left visible.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable
                && !Audio282854_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        // Unbinds even when binding was only started, since bindService has already been called.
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
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        if (blinker != null)
            blinker.stop();
        if (currentTimeView != null)
            currentTimeView.setVisibility(View.VISIBLE);
        stopRefreshAnimation();
    }

    /**
     * A swatch color of -1 means none was found; otherwise the controls bar takes the toolbar
     * color. The title color then becomes the control tint, and -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }
        int foreground = titleColor;
        applyColorTheme(foreground);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the share text for one item. For example, title "Song", artist "A" and year "1999"
     * give "Song (A, 1999)", and an album would go between the artist and the year. Without a
     * title, the URL is used instead. The result is wrapped in the listening_to string, or is ""
     * when the item has neither.
     */
    private String buildNowPlayingText(AudioItem ac) {
        String trackStatus = "";
        if (ac != null) {
            String title = ac.title;
            if (title != null && title.length() > 0) {
                trackStatus = title;
                String artist = ac.artist;
                String album = ac.album;
                String year = ac.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    trackStatus += " (";
                    if (haveArtist) {
                        trackStatus += artist;
                        if (haveAlbum)
                            trackStatus += ", " + album;
                        if (haveYear)
                            trackStatus += ", " + year;
                    } else if (haveAlbum) {
                        trackStatus += album;
                        if (haveYear)
                            trackStatus += ", " + year;
                    } else if (haveYear) {
                        trackStatus += year;
                    }
                    trackStatus += ")";
                }
                // With a title, a shown URL follows the tags after a space: Song (A), then a
                // space, then the URL.
                if (ac.isUrlShown()) {
                    if (trackStatus.length() > 0)
                        trackStatus += " ";
                    trackStatus += ac.url;
                }
            } else {
                String url = ac.url;
                if (url != null && url.length() > 0)
                    trackStatus = ac.url;
            }
        }
        return trackStatus.length() > 0 ? getString(R.string.listening_to, trackStatus) : "";
    }

    /**
     * Before Android M write-settings access needs no runtime grant, so true is returned without a
     * check.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWriteSettings = Settings.System.canWrite(this);
        return canWriteSettings;
    }

    /**
     * True only when the cache service is bound, the URL is non-empty and the file at its cache
     * path exists.
     */
    private boolean isCachedFilePresent(String url) {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getPath(url)).exists();
    }

    /**
     * Treats the device as cellular when no TelephonyManager is available or its phone type is not
     * NONE. A device reporting PHONE_TYPE_NONE gets false, which hides the ringtone menu entry and
     * blocks setting a ringtone.
     */
    private boolean isCellularNetwork() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Null never counts as different, so a live item with a null URL is shown with empty tags.
     */
    private boolean isDifferentFromLastHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * True whenever the service holds a playlist that is sameAs the local one, whatever the
     * playback state.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.sameAs(audioService.getPlaylist());
    }

    /**
     * Picks the control tints. -1 takes the theme's toolbar color, leaving primaryColor unchanged
     * if the theme attribute does not resolve; any other value is used as is. The secondary tint
     * is the theme's inactive form of the primary, or equal to it without a theme. Transport
     * buttons, title and time labels get the primary tint; the shuffle and repeat indicators get
     * the secondary.
     */
    private void applyColorTheme(int swatchColor) {
        if (swatchColor == -1) {
            int themeId = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
            if (themeId != 0)
                primaryColor = ThemeUtils.getToolbarColor(ThemeUtils.obtainTheme(
                        this, themeId));
        } else
            primaryColor = swatchColor;
        secondaryColor = primaryColor;
        int themeId = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
        if (themeId != 0)
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(
                    this, themeId), primaryColor);
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitleText = (TextView) findViewById(R.id.track_title);
        if (trackTitleText != null)
            trackTitleText.setTextColor(primaryColor);
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setTextColor(primaryColor);
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setTextColor(primaryColor);
    }

    /**
     * Sets only id, source, modes and activity class on the expander, parks the built playlist in
     * the manager, and asks the manager service to fill it from the resource arrays and save it to
     * the JSON file afterwards. The animation started here stops on PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.weltavik.sdfasfawetqads.Audio282854.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio282854_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.id = "Audio282854/" + "playlist_768761_703316_282854";
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClass = getClass().getName();
        Playlist playlist = expander.build();
        Audio282854_PlaylistManager.setCurrentPlaylist(playlist);
        expandIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILES_RES_ID", R.array.Audio282854_track_files);
        expandIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio282854_track_titles);
        expandIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio282854_track_descriptions);
        expandIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio282854_track_types);
        expandIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", "Audio282854_playlist.json");
        expandIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Fills the info fields for a live stream, comparing with TrackInfo2.empty() by identity as
     * the no-data marker. With tags, a non-empty stream name goes under the title after two line
     * separators, so title Radio and name Jazz give Radio, a blank line, then Jazz. The stream
     * section lists online status, current and unique listeners, peak, maximum and bitrate, one
     * per line. Artist, album and year are always cleared, so those sections stay hidden.
     */
    private void fillTrackInfo(AudioItem ac, TrackInfo2 tags) {
        if (tags != null && tags != TrackInfo2.empty()) {
            String sep = System.getProperty("line.separator");
            if (tags.getStreamName().length() > 0)
                trackInfoTitle = ac.title + sep + sep + tags.getStreamName();
            else
                trackInfoTitle = ac.title;
            trackInfoShoutcast = (tags.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                    + sep + getString(R.string.metadata_current_listeners, tags.currentListeners, tags.uniqueListeners)
                    + sep + getString(R.string.metadata_peak_listeners, tags.peakListeners)
                    + sep + getString(R.string.metadata_max_listeners, tags.maxListeners)
                    + sep + getString(R.string.metadata_bitrate, tags.bitrate);
        } else {
            trackInfoTitle = ac.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = ac.description;
    }

    /**
     * Reads the repeat mode from the AudioActivity preferences, defaulting to OFF; setRepeatMode
     * writes the same key. The playlist, then the service, then OFF are used only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.weltavik.sdfasfawetqads.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, under the key PLAYLIST_MODE, defaulting
     * to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.weltavik.sdfasfawetqads.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
            shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Maps a RingtoneManager type to its display name for messages. Any other type throws
     * IllegalArgumentException, so callers pass only the three types.
     */
    private String getSoundTypeName(int type) {
        String typeName;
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

    /**
     * Asks the manager to read the saved JSON playlist, passing maxAgeMillisecs as the allowed
     * age. The receiver adopts the playlist on PLAYLIST_LOADED and expands afresh on
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent loadIntent = new Intent("com.weltavik.sdfasfawetqads.Audio282854.PlaylistManager.action.LOAD", null,
                this, Audio282854_PlaylistManager.class);
        loadIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME",
                "Audio282854_playlist.json");
        loadIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(loadIntent);
    }

    /**
     * Moves the playlist cursor, then starts the service on this position only if the adapter
     * returns an item there and the service reference is set. trackTitleView is nulled so
     * updateProgressBar fetches the title from the service again. Without a binding, the play
     * intent is also used to bind.
     */
    private void playTrackAt(int position) {
        if (playlist != null) playlist.setCurrentIndex(position);
        @SuppressWarnings("unchecked") PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem ac = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (ac != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getStartAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.weltavik.sdfasfawetqads.extra.TRACK_INDEX", position);
            startService(playIntent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else updateProgressBar();
        }
    }

    /**
     * Installs the adapter on first use, with this activity as row click and context menu
     * listener, and later only swaps in the new playlist. The list scrolls to the row saved by
     * savePlaylistState. A pending refresh starts track 0 when the service is stopped, or paused
     * on another playlist, and is cleared either way once both a playlist and the service exist.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio282854);
                recyclerView.setAdapter(adapter);
            } else {
                @SuppressWarnings("unchecked") PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                        .getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int scrollPos = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(scrollPos);
            }
            if (refreshPending && playlist != null && audioService != null) {
                boolean matchingPlaylist = playlist.sameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matchingPlaylist))
                    playTrackAt(0);
                refreshPending = false;
            }
        }
    }

    /**
     * Second step of setting a sound, after write-settings access. Without storage permission it
     * asks for it, first through a rationale dialog when the system advises one; the request code
     * is kept so onRequestPermissionsResult knows the type. With permission it sets the sound at
     * once. Codes other than 1 to 3 set nothing but still clear the pending state.
     */
    private void requestStorageAndSetSound(final int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio282854.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
        } else {
            switch (requestCode) {
                case 1:
                    setSoundFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSoundFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSoundFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Explains the need in a dialog. OK opens the system screen that grants write-settings access
     * to this package, and its result returns through onActivityResult with code 50. Cancel, back
     * or any other button drops the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                Uri uri = Uri.parse("package:com.weltavik.sdfasfawetqads");
                                intent.setData(uri);
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Parks the current playlist in the manager and asks it to write the JSON file.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.weltavik.sdfasfawetqads.Audio282854.PlaylistManager.action.SAVE", null,
                this, Audio282854_PlaylistManager.class);
        saveIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME",
                "Audio282854_playlist.json");
        Audio282854_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, in this activity's own
     * preferences, plus the player state and current index when a playlist exists.
     * refreshPlaylistView reads listIndex back, and commit writes synchronously.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstCompleteItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompleteItem == RecyclerView.NO_POSITION)
                firstCompleteItem = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstCompleteItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Applies the mode to the service and the local playlist, redraws the indicator and stores the
     * mode so getRepeatMode returns it later. A toast appears only for a non-empty message; menu
     * entries pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String showToast) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences("com.weltavik.sdfasfawetqads.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (showToast != null && showToast.length() > 0)
            showToast(showToast);
    }

    /**
     * Sets the mode on both playlists. Turning shuffle on reshuffles the local playlist. The
     * service's copy is reshuffled too, unless a local playlist exists and hasSameOrder reports
     * the same order. Turning shuffle off changes no order. The mode is then drawn and stored the
     * same way as the repeat mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String showToast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
                servicePlaylist.shuffle();
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getSharedPreferences("com.weltavik.sdfasfawetqads.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (showToast != null && showToast.length() > 0)
            showToast(showToast);
    }

    /**
     * Needs mounted external storage, a playlist and a valid position. A live stream cannot become
     * a sound, and a ringtone is refused on a device without telephony. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setSoundFromItem(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem ac = playlist.isValidIndex(position) ? playlist.itemAt(position) : null;
                if (ac != null) {
                    if (ac.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isCellularNetwork() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.weltavik.sdfasfawetqads.SetRingtoneService.AUDIO_ITEM", ac);
                        intent.putExtra("com.weltavik.sdfasfawetqads.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.weltavik.sdfasfawetqads.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the label up on first use and keeps it; setTotalTimeText below works the same way for
     * the total time.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * statusText is updated first, so the text survives in saved state even when the label is not
     * found.
     */
    private void setTrackTitle(String newTitle) {
        statusText = newTitle;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(newTitle);
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Shows tags for a live item. The loader and pending item are cleared at once. The dialog swap
     * is posted to the handler, so it runs on the thread that created the activity, whichever
     * thread calls this.
     */
    void showTrackInfo(final AudioItem ac, final TrackInfo2 tags) {
        trackInfoLoader = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(ac, tags);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastHtml(ac.url);
                }
            });
        }
    }

    /**
     * If the refresh menu item does not exist yet, the request is kept in startProgressWhenReady
     * for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping what it plays; callers have
     * already stored it in the playlist field. If the service playlist neither matches nor is
     * sameAs it, nothing changes. If it is sameAs but does not match, the current index carries
     * over from the service playlist, or the service's item is found by identity, then by URL. For
     * example, a match at 5 gives index 5, and no match leaves the index alone. The player state
     * is copied. A service without a playlist simply receives the new one.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.sameAs(newPlaylist))
                        return;
                    int index = servicePlaylist.currentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.itemAt(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUrl(currentItem.url);
                        } else
                            index = -1;
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Shows exactly one of play and pause: pause while playing, play otherwise. Playing counts
     * only when the service holds this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up the seek bar on every call, because onStop clears the field. With the service on
     * this playlist, the bar is enabled, its max set to the duration and its position and time
     * labels set, with -1 showing 0:00; progressUpdater starts while playing. A user drag seeks
     * only while this playlist is still the service's, and the label follows the drag either way.
     * Otherwise the bar is disabled.
     */
    private void updateProgressBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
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
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater,
                                1000);
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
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
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * OFF uses the plain repeat icon in the secondary tint. ONE_TRACK uses the repeat-one icon and
     * ALL_TRACKS the plain icon, both in the primary tint.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the secondary tint. SHUFFLE only switches the tint to
     * primary and keeps the current icon.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to player broadcasts only while the service holds this playlist; all others are
     * ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.weltavik.sdfasfawetqads.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.weltavik.sdfasfawetqads.extra.STATE");
                    intent.getIntExtra("com.weltavik.sdfasfawetqads.extra.PLAYER_TYPE", 0);
                    // The STATE extra carries the name of a PlaybackState constant.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                    // Preparing shows pause and resets the time to 0:00. Stopped resets the time,
                    // shows play and clears the label unless it reads no_track. Playing refreshes
                    // the bar, which restarts progressUpdater, and Paused shows play and starts
                    // the blink. Preparing, Stopped and Playing all stop the blink and leave the
                    // time visible.
                    switch (state) {
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getTrackTitle());
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null
                                    && statusText.equals(getString(R.string.no_track)) == false)
                                setTrackTitle("");
                            break;
                        case Playing:
                            updateProgressBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null)
                                blinker.start();
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after every state change so they reflect the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else if ("com.weltavik.sdfasfawetqads.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra(
                                "com.weltavik.sdfasfawetqads.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.weltavik.sdfasfawetqads.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text shows the no_track string. While the service is stopped and
                    // the label shows anything other than no_track, any new text is replaced by an
                    // empty label.
                    String nowPlayingText = intent.getStringExtra("com.weltavik.sdfasfawetqads.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.weltavik.sdfasfawetqads.broadcast.TRACK_CHANGED".equals(action)) {
                    // nothing to do for track changes
                } else if ("com.weltavik.sdfasfawetqads.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.weltavik.sdfasfawetqads.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Receives results from Audio282854_PlaylistManager. For LOADED and EXPANDED, matchingPlaylist
     * is computed against the old playlist before it is replaced; it is true only with a service
     * whose playlist is missing or sameAs the old one. The new playlist keeps the stored modes, is
     * synced into the service and is shown.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.weltavik.sdfasfawetqads.Audio282854.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean matchingPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().sameAs(playlist));
                RepeatMode oldRepeatMode = getRepeatMode();
                ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio282854_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is saved again right away. An expanded one is not, since
                    // expandPlaylist already asked for saving after expansion.
                    savePlaylist();
                    // audioService is non-null here, because matchingPlaylist requires it.
                    if (matchingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateProgressBar();
                    // A paused service on the new playlist gets its blinking label back.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            } else if ("com.weltavik.sdfasfawetqads.Audio282854.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved copy could be used, so the playlist is built afresh.
                expandPlaylist();
            } else if ("com.weltavik.sdfasfawetqads.Audio282854.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean matchingPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().sameAs(playlist));
                RepeatMode oldRepeatMode = getRepeatMode();
                ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio282854_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (matchingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.weltavik.sdfasfawetqads.Audio282854.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do once the playlist is saved
            } else if ("com.weltavik.sdfasfawetqads.Audio282854.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Of the error statuses, only an expansion error is handled: it stops the refresh
                // animation.
                String statusName = intent
                        .getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS");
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
     * Background pass that reconciles each playlist item's cache entry with the files on disk and
     * with the service's playback. autoDelete holds CacheSettings.isCacheEnabled and queue holds
     * isAutoDownloadEnabled. The pass stops early when cancelled and returns whether anything
     * changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio282854 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;
            final Playlist playlist = activity.playlist;
            final AudioService audioService = activity.audioService;
            if (playlist != null && activity.audioCacheService != null) {
                boolean autoDelete = CacheSettings.isCacheEnabled();
                boolean queue = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean matchingPlaylist = playlist.sameAs(audioService.getPlaylist());
                    // With another playlist playing, the current item is AudioItem.empty(), and
                    // the matchingPlaylist checks below keep any item from counting as current.
                    AudioItem currentItem = matchingPlaylist
                            ? audioService.getCurrentItem()
                            : AudioItem.empty();
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem ac = playlist.itemAt(i);
                        if (ac != null) {
                            String url = ac.url;
                            boolean isCurrentItem = ac.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem ci = activity.audioCacheService.getCacheItem(url);
                                // The downloaded flag is cleared unless caching is enabled and the
                                // file is present. For example, with caching on and the file
                                // deleted from disk, the flag goes false.
                                if (ci.downloaded && !(autoDelete && activity.isCachedFilePresent(url))) {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = ci.state;
                                // Queued entries start downloading when auto-download is on. A
                                // PLAYING or STREAMING entry that is not the service's current
                                // item on this playlist becomes STOPPED.
                                if (queue && state == CacheItem.CacheState.QUEUED) {
                                    if (ac.isDownloadable() && !ac.type.isLive()) {
                                        activity.audioCacheService.startDownload(ac.url, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!matchingPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's entry takes the service's state: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A stopped service leaves
                            // it unchanged.
                            if (matchingPlaylist && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded flags are checked.
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem ac = playlist.itemAt(i);
                        if (ac != null) {
                            String url = ac.url;
                            if (activity.audioCacheService.hasItem(url)
                                    && activity.audioCacheService.getCacheItem(url).downloaded
                                    && !(autoDelete && activity.isCachedFilePresent(url))) {
                                activity.audioCacheService.setDownloaded(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only when an uncancelled pass changed something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
