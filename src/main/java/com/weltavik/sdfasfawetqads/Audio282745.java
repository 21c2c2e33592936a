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

import com.weltavik.sdfasfawetqads.CacheItem.CacheState;
import com.weltavik.sdfasfawetqads.Playlist.AdvanceReason;
import com.weltavik.sdfasfawetqads.Playlist.PlaylistExpander;
import com.weltavik.sdfasfawetqads.Playlist.PlaylistSource;
import com.weltavik.sdfasfawetqads.Playlist.RepeatMode;
import com.weltavik.sdfasfawetqads.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own control-click, row-click and row-context-menu listener; refreshList passes this
 * activity to PlaylistAdapter in all three roles, so row taps arrive in onItemClick and row menus
 * in onCreateItemContextMenu and onContextItemSelected.
 */
public class Audio282745 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Created in onCreate and never replaced; playTrack, refreshList and the receivers read its
     * adapter, so those calls assume onCreate has already run.
     */
    protected RecyclerView recyclerView;
    /**
     * Shared by saveListPosition, which reads the first fully visible row, and refreshList, which
     * scrolls back to that row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The list this screen shows; null until onCreate builds it or a PlaylistManager broadcast
     * delivers it. onServiceConnected may replace it with the service's own instance when both
     * describe the same list, after which a change made through either reference is seen by both.
     */
    private Playlist playlist;
    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy, so after an
     * unbind it can still hold the last instance; most callers check it for null before use.
     */
    private AudioService audioService;
    /**
     * Set on connect and used directly for downloads, status writes and file lookups; the context
     * menu falls back to intents for AudioCacheService when it is null.
     */
    private AudioCacheService cacheService;
    /**
     * Same object as cacheService, set on connect and cleared on disconnect.
     */
    private CacheSession cacheSession;
    /**
     * Set from the return value of bindService in onStart and again on connect, so a failed bind
     * leaves it false and the next onStart tries again.
     */
    private boolean cacheBound;
    /**
     * True only from onServiceConnected until onServiceDisconnected or onStop.
     */
    private boolean serviceBound;
    /**
     * Set before bindService so a second onStart or playTrack does not bind again while the
     * connection is still pending; onStop unbinds when either this or serviceBound is set, because
     * a requested bind must be undone even before it connects.
     */
    private boolean bindRequested;
    /**
     * Context-menu group id of a system-sound action waiting for a permission dialog or the
     * write-settings screen; -1 means nothing is pending. The same value is used as the permission
     * request code.
     */
    private int pendingAction = -1;
    /**
     * Row of the pending action; onActivityResult resumes only when both this and pendingAction
     * differ from -1.
     */
    private int pendingTrack = -1;
    /**
     * True when the resource arrays describe a playlist the manager must expand; it decides
     * whether onRestart reloads and onStop saves. Restored from saved state, then recomputed in
     * onCreate whenever the manager is not loading.
     */
    private boolean playlistExpandable;
    /**
     * Read in onCreateOptionsMenu: when false the refresh item is removed and refreshMenuItem
     * stays null, so showRefreshProgress can only set its deferred flag.
     */
    private boolean needRefreshAction;

    // Context menu groups
    private static final int MENU_ITEM_RINGTONE = 1;
    /**
     * These values double as context-menu group ids and as permission request codes, so
     * onRequestPermissionsResult can map its requestCode straight back to a sound type. They must
     * stay distinct from each other and from REQUEST_CODE_WRITE_SETTINGS.
     */
    private static final int MENU_ITEM_NOTIFICATION = 2;
    private static final int MENU_ITEM_ALARM = 3;
    private static final int MENU_ITEM_SHARE = 4;
    private static final int MENU_ITEM_TRACK_INFO = 6;
    private static final int MENU_ITEM_PLAY = 14;
    private static final int MENU_ITEM_HQ_PLAY = 15;
    private static final int MENU_ITEM_PAUSE = 16;
    private static final int MENU_ITEM_STOP = 17;
    private static final int MENU_ITEM_RESET = 18;
    private static final int MENU_ITEM_CACHE_ENQUEUE = 11;
    private static final int MENU_ITEM_CACHE_DOWNLOAD = 12;
    private static final int MENU_ITEM_CACHE_CANCEL = 13;
    private static final int MENU_ITEM_CACHE_REMOVE = 19;
    /**
     * Request code for the system write-settings screen; onActivityResult compares against it
     * before resuming a pending sound action.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Reloaded from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Ids for the managed showDialog API; they are compared only with other dialog ids, so sharing
     * numbers with menu groups has no effect.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Each receiver field is non-null exactly while registered: onStart creates and registers one
     * when its field is null, and onStop unregisters it and clears the field.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The running cache reconciliation, created on each cache connect and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private TextView titleView;
    private SeekBar seekBar;
    /**
     * Root view of the track-info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info text, saved and restored with the instance state and
     * reapplied after layout in onPrepareDialog; reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The texts the track-info dialog shows live on the activity rather than the dialog so
     * onSaveInstanceState can save them and onCreate restore them across recreation; a null or
     * empty value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null means a fetch is in progress, which
     * onSaveInstanceState records so a recreated activity loads the playlist with max age 0.
     */
    AudioItem trackInfoItem;
    /**
     * Cancelled in onDestroy and when the progress dialog is cancelled, and cleared by each
     * completion path.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Last live-stream url whose metadata fetch failed with a page or read error; volatile because
     * TrackInfoFetchListener writes it from the fetch callback. isNewHtml compares against it so a
     * url that failed is not fetched again.
     */
    volatile String lastBadHtml;
    /**
     * True while the track-info dialog is meant to be visible; onPrepareDialog fills the dialog
     * only when it is set, and the OK button and cancel clear it.
     */
    boolean showingTrackInfo;
    /**
     * When true, the next refreshList or service connection restarts playback at track 0 and
     * clears it; onCreate resets it to false.
     */
    private boolean refreshPending;

    /**
     * Builds the share text. For example, title "Song" with artist "A" and year "2001" gives "Song
     * (A, 2001)". Without a title the uri is used, and a null item gives an empty text. A non-empty
     * result is passed through the listening_to format; an empty one is returned as "".
     */
    private String buildTrackText(AudioItem what) {
        String text;
        if (what != null) {
            text = what.title;
            if (text != null && text.length() > 0) {
                String artist = what.artist;
                String album = what.album;
                String year = what.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Present fields join inside the parentheses in artist, album, year order with ",
                // " between them; artist "A" and year "2001" without an album gives " (A, 2001)",
                // and a year alone gives " (2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                // A display path adds the url after a space, so a titled item becomes "Song (A)"
                // followed by a space and its url.
                if (what.hasDisplayPath()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += what.url;
                }
            }
            else {
                // Without a title the url alone is used, whether or not the item has a display
                // path, so the url never appears twice.
                String name = what.url;
                if (name != null && name.length() > 0) {
                    text = what.url;
                }
                else {
                    text = "";
                }
            }
        }
        else {
            text = "";
        }
        // Callers test the result for length 0 and substitute their own accent-name fallback.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Static, so one checker serves all instances of this activity; isParentReachable asks it with
     * the key "material".
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
    private static boolean autoStartEnabled = true;
    /**
     * Last accent colour from the toolbar swatch, used as the background of the music controls.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing;
     * AudioServiceReceiver compares it with the no_track string and onSaveInstanceState saves it
     * as StatusText.
     */
    private String statusText;
    /**
     * -1 means no accent yet; onCreate fills it from AppUtils. The share paths pass it to
     * getAccentName for their fallback text.
     */
    int accentColor = -1;
    /**
     * Set when refresh progress is asked for before the options menu exists; onCreateOptionsMenu
     * replays it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Refresh item of the options menu, or null while the menu has not been built or the refresh
     * action was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Display rotation captured in onCreate; -1 means no display was available.
     */
    private int displayRotation = -1;
    /**
     * Each of these flags gates one context-menu entry both when the menu is built and when its
     * choice is handled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When false the share action is removed from the options menu.
     */
    private boolean shareActionEnabled = true;

    /**
     * Lowercases "Audio", so the result is always "audio_event"; the callers in this class drop
     * it.
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Looks the label up on first use and caches it, so a layout without time_current turns the
     * call into a no-op. onStop keeps this cache, unlike titleView and seekBar.
     */
    private void setCurrentTime(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    /**
     * Same lazy lookup and caching for the total-time label.
     */
    private void setTotalTime(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * Pause shows and play hides only when the service is playing and holds this list; while
     * another list plays, the play button stays visible so the user can start this one.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isOwnPlaylist = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isOwnPlaylist) {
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
            if (isOwnPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks the manager service to read the saved playlist file, passing maxAge as the age limit in
     * milliseconds; the reply is a PLAYLIST_LOADED broadcast, or PLAYLIST_NOT_LOADED, which makes
     * the receiver expand from resources instead.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.weltavik.sdfasfawetqads.Audio282745.PlaylistManager.action.LOAD", null,
                this, Audio282745_PlaylistManager.class);
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", "Audio282745_playlist.json");
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from the track resource arrays through the manager service. An
     * expander carrying the id, the stored shuffle and repeat modes and this activity class is
     * handed over through the manager's static setter; the manager is asked to save the result,
     * and its PLAYLIST_EXPANDED or ERROR with ERROR_EXPANDING reply hides the progress shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.weltavik.sdfasfawetqads.Audio282745.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio282745_PlaylistManager.class);
        PlaylistExpander builder = new PlaylistExpander(this);
        builder.id = "Audio282745/playlist_768761_703316_282745";
        builder.source = PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClass = getClass().getName();
        // Set before startService, so the template is already in place when the EXPAND intent is
        // delivered.
        Audio282745_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio282745_track_files);
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio282745_track_titles);
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio282745_track_descriptions);
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio282745_track_types);
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", "Audio282745_playlist.json");
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Hands the current playlist to the manager through its static setter and asks it to write the
     * file that loadPlaylist reads; the PLAYLIST_SAVED reply is matched by the receiver without
     * further action.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.weltavik.sdfasfawetqads.Audio282745.PlaylistManager.action.SAVE", null,
                this, Audio282745_PlaylistManager.class);
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", "Audio282745_playlist.json");
        Audio282745_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Moves this list's cursor to index first; then, when the adapter has an item there and the
     * service is known, hands the whole list to the service and sends a play intent carrying the
     * index. With no service reference only the cursor moves. When not yet bound the same intent
     * is used to bind and onServiceConnected refreshes the seek bar; otherwise the seek bar is
     * refreshed here.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter == null ? null : (AudioItem) adapter.getItem(index);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // Start index 0 and autoplay off accompany the hand-over, as at the other call
                // sites that pass this list to the service.
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.playAction(), null, this, audioService.getClass());
                intent.putExtra("com.weltavik.sdfasfawetqads.extra.TRACK_INDEX", index);
                startService(intent);
                // updateSeekBar writes the title only while titleView is null, so clearing it
                // makes the next update show the new track's title.
                titleView = null;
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

    /**
     * Builds the adapter on the first call and afterwards only swaps its playlist, then scrolls to
     * the row that saveListPosition stored under listIndex, row 0 when nothing was stored.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                // The adapter gets this activity as context, click listener and menu listener,
                // together with the list and the row layout.
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio282745);
                recyclerView.setAdapter(adapter);
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int position = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }
            // A pending refresh restarts at track 0 only when the service is stopped, or is paused
            // on another playlist.
            if (refreshPending && playlist != null && audioService != null) {
                boolean matchesService = playlist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !matchesService) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Starting tints until applyToolbarTheme in onCreate derives both from the toolbar theme; the
     * indicators use highlightColor for active modes and normalColor for inactive ones.
     */
    private int highlightColor = -536870913;
    private int normalColor = -536870913;

    /**
     * The stored value wins and a missing entry yields OFF; valueOf throws
     * IllegalArgumentException if the stored name matches no constant. The playlist and service
     * fallbacks are reached only when no preferences object comes back. The file is opened by a
     * fixed name rather than through getPreferences, so the mode is not kept per activity class.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.weltavik.sdfasfawetqads.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * ONE_TRACK gets its own icon; ALL_TRACKS reuses the OFF icon and differs only by its
     * highlight tint, so the colours from applyToolbarTheme are what tell those two apart.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service, this playlist, the indicator and preferences in that order;
     * commit writes synchronously, so a getRepeatMode call right afterwards sees the new value. A
     * null or empty toastText shows nothing.
     */
    private void setRepeatMode(RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.weltavik.sdfasfawetqads.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Mirrors getRepeatMode: the stored value wins with SEQUENTIAL as default, and the playlist
     * and service are asked only when no preferences object exists.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.weltavik.sdfasfawetqads.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * SHUFFLE only recolours the indicator and keeps whatever drawable it already shows.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SHUFFLE reorders this list, then the mode is set on the service's list too; SEQUENTIAL sets
     * the mode on both but reorders neither here. The choice is stored and confirmed like the
     * repeat mode.
     */
    private void setShuffleMode(ShuffleMode mode, String toastText) {
        // Set shuffle mode in our playlist
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // If the service is running, set its shuffle mode, too
        Playlist p = audioService == null ? null : audioService.getPlaylist();
        if (p != null) {
            p.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when hasSameOrder says it differs from
                // ours; with no playlist of our own it is always reshuffled.
                boolean sameList = playlist == null ?
                        false : p.hasSameOrder(playlist);
                if (!sameList) {
                    p.shuffle();
                }
            }
        }
        // Update the UI
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.weltavik.sdfasfawetqads.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Looks the seek bar up on every call. While the service holds this list the bar is enabled,
     * its maximum set to the duration, position and times filled in and the progress updater
     * started if playing; otherwise the bar is disabled. The change listener is attached again on
     * each enabled call, replacing the previous one.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.duration());
                    if (titleView == null) {
                        setTrackTitle(audioService.trackTitle());
                    }
                    int position = audioService.position();
                    // position() gives -1 when no position is known; the bar and label then fall
                    // back to 0 and "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.duration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Starts the progressUpdater chain, which reposts itself every 1000 ms
                        // only while the service keeps playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean
                            fromUser) {
                        // Only user drags act; a seek goes to the service only while this list is
                        // in it, and the label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seek(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            }
            else {
                // The bar keeps its last progress while disabled.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Binding callback for AudioService. On connect it records the service, refreshes the seek
     * bar, starts blinking if the service is paused on this list, reconciles the two playlists and
     * redraws both mode indicators from preferences.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // A paused track on this list blinks the elapsed-time label until playback resumes or
            // stops.
            if (audioService.getState() == AudioService.PlaybackState.Paused && isPlayingThisPlaylist()) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                // A service without a list, or with an empty one, receives ours so its next play
                // refers to this screen's tracks; autoplay is switched off so the hand-over itself
                // starts nothing.
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameList(p)) {
                    // Use the service's playlist instance so that the activity and the service
                    // stay in sync
                    playlist = p;
                    // A different list already in the service is left untouched and this screen
                    // keeps its own.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(p);
                    }
                }
                // A pending refresh waits for the service and starts from track 0 once it is
                // known.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last value.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Binding callback for AudioCacheService. On connect it selects this screen's cache file and
     * starts a new CacheSyncTask to reconcile cache records with the playlist and the player.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // Selected before the sync task starts, which queries cacheService for this playlist's
            // items.
            cacheService.selectCache("Audio282745_cache.dat");
            cacheSession = cacheService;
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio282745.this;
            // The activity field is set before execute because doInBackground reads everything
            // through it.
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Toggles the elapsed-time label on each tick, giving a blink while paused. Each stop call in
     * this class is followed by making the label visible when it exists, since the last tick may
     * have left it hidden.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Starts false, so the first tick after a start hides the label.
     */
    private boolean blinkOn = false;
    /**
     * Bound to the looper of the thread that constructs the activity; the track-info paths post
     * their dialog work through it.
     */
    private final Handler handler = new Handler();

    /**
     * Refreshes the bar and label from the service position and reposts itself after 1000 ms while
     * playing, so the chain ends on its own when playback pauses or stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.position();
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
    };

    /**
     * False when no cache service is bound or the uri is null or empty; otherwise checks whether a
     * file exists at the cache service's path for that uri.
     */
    boolean isCachedFileAvailable(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Reconciles each playlist item's cache record with the disk and the player. doInBackground
     * runs off the main thread and returns whether it wrote any record; onPostExecute then redraws
     * the rows on the main thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio282745 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean wroteSession = false;
            // The activity's fields are copied once so a reassignment during the loop cannot
            // switch lists midway.
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            if (playlist != null && activity.cacheService != null) {
                // This flag gates the file check: when it is false, each item marked downloaded is
                // reset, because !(false && …) is true. Example: autoClean false and downloaded
                // true give setDownloaded(uri, false).
                boolean autoClean = CacheSettings.isCacheEnabled();
                boolean queueEnabled = CacheSettings.isQueueEnabled();
                if (audioService != null) {
                    boolean matchesPlaylist = playlist.isSameList(audioService.getPlaylist());
                    // When the service holds another list its current item is not compared; a
                    // placeholder takes its place.
                    AudioItem currentItem = matchesPlaylist ?
                            audioService.currentItem() : AudioItem.placeholder();
                    int size = playlist.size();
                    for (int i = 0; i < size; i++) {
                        // Checked per item, so cancel(true) from onStop ends the loop at the next
                        // item.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.itemAt(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean isSameTrack = item.isSameTrack(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // Recover from an item that is marked as downloaded but whose
                                // file isn't there
                                if (cacheItem.downloaded && !(autoClean && activity.isCachedFileAvailable(uri))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    wroteSession = true;
                                }
                                CacheState state = cacheItem.state;
                                // Queued tracks are downloaded here only when the queue is enabled
                                // and the item is downloadable and not live; with the queue off
                                // they stay queued.
                                if (queueEnabled && state == CacheState.QUEUED) {
                                    // If the queue is enabled then download queued tracks
                                    if (item.isDownloadable() &&
                                            !item.type.isLive()) {
                                        activity.cacheService.startDownload(item.url, false, false);
                                    }
                                }
                                else if (state == CacheState.PLAYING ||
                                        state == CacheState.STREAMING) {
                                    // The state PLAYING is illegal if it is not the item in the
                                    // audio service
                                    if (!matchesPlaylist || !isSameTrack) {
                                        // A record left in PLAYING or STREAMING for any other
                                        // track, or while the service is on another list, is reset
                                        // to STOPPED.
                                        activity.cacheService.setStatus(uri, CacheState.STOPPED);
                                        wroteSession = true;
                                    }
                                }
                            }
                            // The service's current track gets its live status whether or not it
                            // had a cache record: STREAMING or PLAYING while playing, PAUSED while
                            // paused; a stopped service writes nothing.
                            if (matchesPlaylist && isSameTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheState.STREAMING);
                                        wroteSession = true;
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheState.PLAYING);
                                        wroteSession = true;
                                    }
                                }
                                else if (audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheState.PAUSED);
                                    wroteSession = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the downloaded-flag repair runs and play states are
                    // left alone.
                    int size = playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.itemAt(i);
                        if (item != null) {
                            // Recover from an item that is marked as downloaded but whose
                            // file isn't there
                            String uri = item.url;
                            if (activity.cacheService.hasItem(uri)
                                    && activity.cacheService.getCacheItem(uri).downloaded
                                    && !(autoClean && activity.isCachedFileAvailable(uri))) {
                                activity.cacheService.setDownloaded(uri, false);
                                wroteSession = true;
                            }
                        }
                    }
                }
            }
            // Boxed to Boolean and cast back in onPostExecute.
            return wroteSession;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object handleChange) {
            // AsyncTask calls onCancelled instead of this after a cancel, so the isCancelled test
            // is a second guard; a true result redraws all rows to show the new states.
            Boolean update = (Boolean) handleChange;
            if (!isCancelled() && update && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reuses one Toast so quick successive messages replace each other instead of queueing; null
     * or empty text shows nothing.
     */
    private void showToast(String text) {
        boolean showText = text != null && text.length() > 0;
        if (showText) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    /**
     * Both buttons share one listener, which tells them apart by its which argument; dismissing
     * with back reaches cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The gate used by the receivers, the seek bar and the controls: true only when both objects
     * exist and the service's list is the same list as ours.
     */
    private boolean isPlayingThisPlaylist() {
        boolean yes = audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist());
        return yes;
    }

    /**
     * Before Android M there is no runtime grant for this, so the answer there is always true.
     */
    private boolean canWriteSettings() {
        boolean can = true;
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            can = Settings.System.canWrite(this);
        }
        return can;
    }

    /**
     * Assumes a phone when the telephony service is unavailable; only PHONE_TYPE_NONE counts as no
     * phone.
     */
    private boolean hasPhone() {
        boolean has = true;
        TelephonyManager tm = (TelephonyManager)
                getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                has = false;
            }
        }
        return has;
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException, so callers must pass one of the three.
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
     * statusText is updated even when the view is missing, so the title still survives into
     * onSaveInstanceState.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * False for null and for the url that last failed; any other url counts as new and gets
     * fetched.
     */
    private boolean isNewHtml(String html) {
        boolean likelyNew = html != null && !html.equals(lastBadHtml);
        return likelyNew;
    }

    /**
     * Records the action and row first so the permission callback and the rationale dialog can
     * find them later. Without the storage permission it either explains and then asks, or asks
     * directly, using the menu group id as request code; with it, the sound is set at once and the
     * pending values are cleared.
     */
    private void setSoundWithPermission(final int requestCode, int position) {
        pendingAction = requestCode;
        pendingTrack = position;
        final int permissionCheck =
                ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean haveRight = permissionCheck == PackageManager.PERMISSION_GRANTED;
        if (!haveRight) {
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showRationale) {
                int messageId = R.string.file_save_permission_request;
                String message = getString(messageId);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingAction is read when OK is pressed; it still holds
                                        // requestCode unless another action replaced it in the
                                        // meantime.
                                        ActivityCompat.requestPermissions(Audio282745.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingAction);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingAction = -1;
                                        pendingTrack = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingAction = -1;
                                pendingTrack = -1;
                            }
                        }
                );
            }
            else {
                // onRequestPermissionsResult picks up from here using pendingTrack.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Group ids other than the three sound groups do nothing here.
            switch (requestCode) {
                case MENU_ITEM_RINGTONE:
                    setSystemSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_ITEM_NOTIFICATION:
                    setSystemSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_ITEM_ALARM:
                    setSystemSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingAction = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Explains the need for the write-settings grant and, on OK, opens the system screen for this
     * package; onActivityResult with REQUEST_CODE_WRITE_SETTINGS then checks again and continues
     * through setSoundWithPermission with the stored action and row.
     */
    private void requestWriteSettingsAndSet(final int requestCode, int position) {
        pendingAction = requestCode;
        pendingTrack = position;
        int messageId = R.string.write_settings_permission_request;
        String message = getString(messageId);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.weltavik.sdfasfawetqads"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Drop the pending action so it can't run
                                pendingAction = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingAction = -1;
                        pendingTrack = -1;
                    }
                }
        );
    }

    /**
     * With the menu item present the refresh action view expands at once; otherwise the request is
     * deferred until onCreateOptionsMenu replays it.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the deferred flag, so a hide before the menu exists cancels a pending show.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Checks before handing off: external storage must be mounted, the row must be a valid index,
     * live streams are refused and a ringtone needs a phone. The work itself goes to
     * SetRingtoneService with the item, the playlist folder and the type; each refusal shows a
     * long toast.
     */
    private void setSystemSound(int position, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        boolean available = Environment.MEDIA_MOUNTED.equals(state);
        if (available) {
            if (playlist != null) {
                final AudioItem item = playlist.isValidIndex(position) ? playlist.itemAt(position) : null;
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.weltavik.sdfasfawetqads.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.weltavik.sdfasfawetqads.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.weltavik.sdfasfawetqads.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Applies playback broadcasts from the service. STATE_CHANGED updates buttons, title, seek bar
     * and blinking for each state and redraws the rows; the other actions update position, title
     * or error text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only react while this activity's playlist is the one in the service
            boolean matches = isPlayingThisPlaylist();
            // Broadcasts while the service holds a different list are ignored, so another screen's
            // playback leaves these controls alone.
            if (!matches) {
                return;
            }
            if ("com.weltavik.sdfasfawetqads.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.weltavik.sdfasfawetqads.extra.STATE");
                intent.getIntExtra("com.weltavik.sdfasfawetqads.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; a missing one makes valueOf
                // throw NullPointerException and an unknown one IllegalArgumentException.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.trackTitle());
                        }
                        // The pause button shows as soon as preparing starts, before any audio
                        // plays.
                        updatePlayPauseButtons(true);
                        if (blinkController != null) {
                            if (currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Paused:
                        // Paused shows the play button and blinks the elapsed time.
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            if (currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // A title equal to no_track is kept; any other title is cleared when
                        // playback stops.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinkController != null) {
                            if (currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    default:
                        break;
                }
                // Rows redraw after each state change so the current track's row reflects it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.weltavik.sdfasfawetqads.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing extra reads as 0.
                    final int position = intent.getIntExtra("com.weltavik.sdfasfawetqads.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.weltavik.sdfasfawetqads.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                final String message = intent.getStringExtra("com.weltavik.sdfasfawetqads.extra.NOW_PLAYING_TEXT");
                String statusMessage = message;
                if (message != null && message.length() != 0) {
                    // While stopped, keep a message other than "No Track" from being replaced
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        statusMessage = "";
                    }
                }
                else {
                    // Empty or missing text shows the no_track string.
                    statusMessage = getString(R.string.no_track);
                }
                setTrackTitle(statusMessage);
            }
            else if ("com.weltavik.sdfasfawetqads.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.weltavik.sdfasfawetqads.broadcast.ERROR".equals(action)) {
                final String message = intent.getStringExtra("com.weltavik.sdfasfawetqads.extra.ERROR_MESSAGE");
                // A null error message leaves the title as it is.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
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
            }
            else if ("com.weltavik.sdfasfawetqads.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the manager service's replies. LOADED and EXPANDED adopt the manager's current
     * playlist, apply the stored modes, sync it with the service and redraw; NOT_LOADED falls back
     * to expanding; ERROR with ERROR_EXPANDING only hides progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // playingMatchingQueue is computed before the playlist is replaced, so it compares the
            // service's list with the old one: false with no service, true when the service has no
            // list, otherwise true only for the same list.
            if ("com.weltavik.sdfasfawetqads.Audio282745.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Get the current repeat and shuffle modes
                boolean playingMatchingQueue = audioService == null ? false : audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameList(playlist);
                RepeatMode repeat = getRepeatMode();
                ShuffleMode shuffle = getShuffleMode();
                // Get the new playlist
                Playlist pl = Audio282745_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    // Apply modes to queue
                    playlist = pl;
                    // The new list takes the modes read from preferences before the swap, so a
                    // reload keeps the user's shuffle and repeat settings.
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncPlaylist();
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is saved straight back; the expanded branch skips this because
                    // its EXPAND request already asked the manager to save.
                    savePlaylist();
                    if (playingMatchingQueue) {
                        // audioService is non-null here, since playingMatchingQueue is false
                        // whenever it is null.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            }
            else if ("com.weltavik.sdfasfawetqads.Audio282745.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist came back, so it is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.weltavik.sdfasfawetqads.Audio282745.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Get the current repeat and shuffle modes
                boolean playingMatchingQueue = audioService == null ? false : audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameList(playlist);
                // Same order as the LOADED branch: the match against the old list and the modes
                // are read before the swap.
                RepeatMode repeat = getRepeatMode();
                ShuffleMode shuffle = getShuffleMode();
                // Get the new playlist
                Playlist pl = Audio282745_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    // Apply modes to queue
                    playlist = pl;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncPlaylist();
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playingMatchingQueue) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Hidden even when the manager returned no playlist, so the spinner cannot stay
                // up.
                hideRefreshProgress();
            }
            else if ("com.weltavik.sdfasfawetqads.Audio282745.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.weltavik.sdfasfawetqads.Audio282745.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws on a status name outside PlaylistStatus; only ERROR_EXPANDING
                    // has an effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Aligns this playlist's cursor with the track the service is on, then hands the list to the
     * service. When the service holds a different list it returns without a hand-over; when both
     * references are the identical object no cursor work is needed.
     */
    void syncPlaylist() {
        if (audioService != null && playlist != null) {
            Playlist playlist2 = audioService.getPlaylist();
            if (playlist2 != null) {
                Playlist.checkConsistency();
                if (!playlist2.isIdentical((Object) playlist)) {
                    if (!playlist2.isSameList(playlist)) {
                        return;
                    }
                    // If the service's own index still points at its current item that index is
                    // kept; otherwise the item is searched in our list, first as an item and then
                    // by url. Example: the service's list says index 3 but plays what sits at our
                    // index 5; indexOf returns 5 and the cursor moves there. If neither search
                    // finds it the index is -1 and the cursor stays.
                    int index = playlist2.currentIndex();
                    boolean currentTrackIsSame = false;
                    if (index != -1) {
                        AudioItem item = playlist2.itemAt(index);
                        AudioItem currentItem = audioService.currentItem();
                        if (AudioItem.areSameTrack(item, currentItem)) {
                            currentTrackIsSame = true;
                        }
                    }
                    if (!currentTrackIsSame) {
                        AudioItem currentItem = audioService.currentItem();
                        int itemIndex = -1;
                        if (currentItem != null) {
                            itemIndex = playlist.indexOf(currentItem);
                            if (itemIndex == -1) {
                                itemIndex = playlist.indexOfUri(currentItem.url);
                            }
                        }
                        index = itemIndex;
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // Copied so saveListPosition stores the player state along with the list.
                playlist.playerState = audioService.getState();
            }
            // Also runs when the service had no list, giving it ours.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    /**
     * -1 means the swatch has no accent and the controls keep their background; the controls are
     * recoloured either way from primaryTextColor.
     */
    @Override
    protected void onToolbarSwatchReady(int accentColor, int primaryTextColor) {
        int color = accentColor;
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(primaryTextColor);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio282745_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Inflates the music controls into their stub, wires the control buttons to onClick, sets up
     * the list and restores saved state, then decides how the playlist is obtained: a manager load
     * for an expandable playlist, an immediate build from resources otherwise, or waiting when the
     * manager is already loading.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio282745_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 equals View.NO_ID, under which the inflated root keeps the id from its own
            // layout.
            stub.setInflatedId(-1);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Set up the player controls if they are present
        if (playButton == null) {
            // Each control is optional; a layout without it just gets no listener.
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
        ImageButton temp = (ImageButton) findViewById(R.id.prev);
        if (temp != null) {
            temp.setOnClickListener(this);
        }
        temp = (ImageButton) findViewById(R.id.next);
        if (temp != null) {
            temp.setOnClickListener(this);
        }
        temp = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (temp != null) {
            temp.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The recycler view must exist in audio_main, since it is used at once.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = AppUtils.getAccentColor(this);
        }
        boolean isGettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match those written in onSaveInstanceState, including LastBad7Html.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch in progress and an open info dialog both count, and either one later forces
            // a fresh load.
            isGettingTrackInfo = trackInfoItem != null ? true : showingTrackInfo;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        refreshPending = false;
        // A new load starts only when the manager is not already loading; otherwise its broadcast
        // delivers the list.
        if (!Audio282745_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio282745_track_types, R.array.Audio282745_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A normal start accepts a saved file up to 86400000 ms (24 hours) old; with a
                // track-info fetch or dialog carried over, max age 0 is passed instead.
                long age = showingTrackInfo == false && isGettingTrackInfo == false ?
                        86400000L :
                        0L;
                loadPlaylist(age);
            }
            else {
                // A playlist that needs no expansion is built on the spot from the four resource
                // arrays, with no manager round trip.
                PlaylistExpander builder = new PlaylistExpander(this);
                builder.id = "Audio282745/playlist_768761_703316_282745";
                builder = builder.withTracks(this, R.array.Audio282745_track_files, R.array.Audio282745_track_titles, R.array.Audio282745_track_descriptions, R.array.Audio282745_track_types);
                builder.source = PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClass = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        }
        else {
            // Flags are recomputed only on a fresh start, so after recreation the restored values
            // stand; a running expansion shows progress right away.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio282745_track_types, R.array.Audio282745_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio282745_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Hardware volume keys act on the stream passed here while this activity is in front.
        setVolumeControlStream(3);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attachBanner(this, adLayout);
        // Recorded once from the window service's default display.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Colours the controls from the toolbar theme before the swatch arrives;
        // onToolbarSwatchReady recolours them later.
        applyToolbarTheme(-1);
    }

    /**
     * -1 derives highlightColor from the toolbar theme's control colour; any other value is used
     * as is. normalColor is the theme's inactive variant of it, or highlightColor itself when the
     * theme attribute is 0. Play, pause, previous, next and the labels take highlightColor, the
     * shuffle and repeat indicators normalColor until their update methods recolour active modes.
     */
    private void applyToolbarTheme(int primaryTextColor) {
        if (primaryTextColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                highlightColor = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            highlightColor = primaryTextColor;
        }
        normalColor = this.highlightColor;
        int toolbarTheme = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            normalColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), highlightColor);
        }
        // (Re-)color the play and pause buttons
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        // Set the track title label color
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(highlightColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(highlightColor);
        }
        // (Re-)color the previous and next buttons
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        // (Re-)color the shuffle and repeat mode buttons
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        // Set the time total label color
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(highlightColor);
        }
    }

    // Settings menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is shown as an always-visible action or removed; the refresh item is kept only
        // when needRefreshAction is set, and a progress request that came before the menu existed
        // is replayed now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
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
        // Handle refresh action
        MenuItem refresh;
        if (needRefreshAction) {
            refresh = menu.findItem(R.id.refresh);
            refreshMenuItem = refresh;
            // refreshMenuItem is assigned first so showRefreshProgress expands the item instead of
            // deferring again.
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    // Handle options menu item selection
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items left unhandled here, including the two shuffle choices, also reach the base class.
        boolean actionHandled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat choices count as handled only when a playlist exists; without one they
                // change nothing and go on to the base class.
                if (playlist != null) {
                    actionHandled = true;
                    setRepeatMode(RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    actionHandled = true;
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    actionHandled = true;
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.goto_current_track:
                actionHandled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share:
                actionHandled = true;
                String statusText = "";
                // Share text prefers the service's track title, plus its url when the item has a
                // display path, even when the service is playing another list. Without a service
                // track it uses this list's current item, and with nothing at all the accent-name
                // text.
                if (audioService != null && audioService.hasTrack()) {
                    String temp = audioService.trackTitle();
                    if (temp != null) {
                        // The no_track placeholder is never shared as a title.
                        if (temp.length() > 0 && !temp.equals(getString(R.string.no_track))) {
                            statusText = getString(R.string.listening_to, temp);
                        }
                    }
                    AudioItem audioItem = audioService.currentItem();
                    if (audioItem != null && audioItem.hasDisplayPath()) {
                        if (statusText.length() > 0) {
                            statusText += " ";
                        }
                        statusText += audioItem.url;
                    }
                }
                else if (playlist != null) {
                    int index = playlist.currentIndex();
                    if (index != -1) {
                        AudioItem audioItem = playlist.currentItem();
                        statusText = buildTrackText(audioItem);
                    }
                }
                if (statusText.length() == 0) {
                    statusText = getString(R.string.listening_to, AppUtils.getAccentName(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, statusText);
                startActivity(shareIntent);
                break;
            case R.id.refresh:
                // The scroll position is saved first so the rebuilt list can return to it.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                actionHandled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stop is sent only when the service is known, but the item counts as handled
                    // either way.
                    startService(new Intent(audioService.stopAction(), null, Audio282745.this, audioService.getClass()));
                }
                actionHandled = true;
                break;
            default:
                break;
        }
        if (!actionHandled) {
            actionHandled = super.onOptionsItemSelected(item);
        }
        return actionHandled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu is shown, ticks the submenu item matching each stored mode.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode mode = getRepeatMode();
                int checkedId;
                switch (mode) {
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

    /**
     * Stores the first fully visible row, 0 when none is fully visible, in this activity's
     * preferences for refreshList, together with the playlist's player state and cursor; commit
     * writes synchronously.
     */
    void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative positions are ignored.
        if (index >= 0) {
            this.playTrack(index);
            getAnalyticsEvent();
            this.getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands our list to the service each time and plays from our cursor, or from
            // track 0 when there is no list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.playAction(), null, Audio282745.this, audioService.getClass());
                    int track = playlist == null ? 0 : playlist.currentIndex();
                    intent.putExtra("com.weltavik.sdfasfawetqads.extra.TRACK_INDEX", track);
                    intent.putExtra("com.weltavik.sdfasfawetqads.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.pauseAction(), null, Audio282745.this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.stopAction(), null, Audio282745.this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // With the service on this list, previous and next go to the service; otherwise
                // only this list's cursor moves and the rows redraw, and nothing plays.
                if (this.isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.previousAction(), null, Audio282745.this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(Audio282745.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.nextAction(), null, Audio282745.this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.advance(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(Audio282745.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffled and confirms with a toast.
                ShuffleMode mode = getShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
                // toast.
                RepeatMode mode = getRepeatMode();
                switch (mode) {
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
            }
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry carries the row position as its item id and the action as its group id, and
        // onContextItemSelected reads both back; the info entry is added only for a non-null item.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.itemAt(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                int text = R.string.audio_context_menu_track_info;
                menu.add(MENU_ITEM_TRACK_INFO, position, 0, text);

            }
            else {
                int text = R.string.audio_context_menu_title;
                menu.setHeaderTitle(text);
            }
            // Show the Ringtone menu item only on devices with a phone
            if (ringtoneMenuEnabled && hasPhone()) {
                // Shown only on devices with a phone, the same check setSystemSound makes.
                int text = R.string.audio_context_menu_ringtone;
                menu.add(MENU_ITEM_RINGTONE, position, 0, text);
            }
            if (notificationMenuEnabled) {
                int text = R.string.audio_context_menu_notification_sound;
                menu.add(MENU_ITEM_NOTIFICATION, position, 0, text);
            }
            if (alarmMenuEnabled) {
                int text = R.string.audio_context_menu_alarm_sound;
                menu.add(MENU_ITEM_ALARM, position, 0, text);
            }
            if (shareMenuEnabled) {
                int text = R.string.audio_context_menu_share;
                menu.add(MENU_ITEM_SHARE, position, 0, text);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        // The row position comes back as the item id; -1 goes to the base class.
        int index = item.getItemId();
        if (index != -1) {
            Intent intent;
            switch (item.getGroupId()) {
                case MENU_ITEM_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        // Sound actions first need the write-settings grant; without it the user
                        // is sent to the settings screen and the storage-permission step follows
                        // on return.
                        if (canWriteSettings()) {
                            setSoundWithPermission(MENU_ITEM_RINGTONE, index);
                        }
                        else {
                            requestWriteSettingsAndSet(MENU_ITEM_RINGTONE, index);
                        }
                    }
                    break;
                case MENU_ITEM_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(MENU_ITEM_NOTIFICATION, index);
                        }
                        else {
                            requestWriteSettingsAndSet(MENU_ITEM_NOTIFICATION, index);
                        }
                    }
                    break;
                case MENU_ITEM_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(MENU_ITEM_ALARM, index);
                        }
                        else {
                            requestWriteSettingsAndSet(MENU_ITEM_ALARM, index);
                        }
                    }
                    break;
                case MENU_ITEM_SHARE:
                    if (shareMenuEnabled) {
                        intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.itemAt(index);
                            if (audioItem != null) {
                                String statusText = buildTrackText(audioItem);
                                if (statusText.length() == 0) {
                                    statusText = getString(R.string.listening_to, AppUtils.getAccentName(this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, statusText);
                            }
                            else {
                                Toast.makeText(Audio282745.this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(Audio282745.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case MENU_ITEM_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.itemAt(index);
                        if (trackItem != null) {
                            trackItem.type.isLive();
                            trackInfoItem = trackItem;
                            // Showing the progress dialog runs onPrepareDialog, which starts the
                            // fetch for trackInfoItem.
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case MENU_ITEM_CACHE_ENQUEUE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            // With the cache service bound the download starts directly; otherwise
                            // a DOWNLOAD intent starts AudioCacheService with the url and an
                            // autoplay flag.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.url, false, true);
                            }
                            else {
                                intent = new Intent("com.weltavik.sdfasfawetqads.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.weltavik.sdfasfawetqads.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.weltavik.sdfasfawetqads.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEvent();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case MENU_ITEM_CACHE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.url, false, false);
                            }
                            else {
                                intent = new Intent("com.weltavik.sdfasfawetqads.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.weltavik.sdfasfawetqads.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.weltavik.sdfasfawetqads.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case MENU_ITEM_CACHE_CANCEL:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.itemAt(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                case MENU_ITEM_PLAY:
                    playTrack(index);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_ITEM_HQ_PLAY:
                    playTrack(index);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_ITEM_PAUSE:
                    if (audioService != null && playlist != null) {
                        boolean playingThisTrack = playlist.isSameList(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index);
                        // Pause and stop act only on the row that is the current track of the
                        // service's list; other rows do nothing.
                        if (playingThisTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.pauseAction(), null,
                                    Audio282745.this, audioService.getClass()));
                        }
                    }
                    break;
                case MENU_ITEM_STOP:
                    if (audioService != null && playlist != null) {
                        boolean playingThisTrack = playlist.isSameList(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index);
                        if (playingThisTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.stopAction(), null,
                                    Audio282745.this, audioService.getClass()));
                        }
                    }
                    break;
                case MENU_ITEM_RESET:
                    if (audioService != null && playlist != null) {
                        boolean playingThisTrack = playlist.isSameList(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index);
                        boolean refresh = false;
                        // The current track is rewound in the player; for any row the saved
                        // progress in the cache is reset to 0 when the cache is bound, and the
                        // rows redraw.
                        if (playingThisTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seek(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.uriAt(index), 0);
                            }
                            refresh = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.uriAt(index), 0);
                            refresh = true;
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case MENU_ITEM_CACHE_REMOVE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.url);
                            }
                            else {
                                intent = new Intent("com.weltavik.sdfasfawetqads.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.weltavik.sdfasfawetqads.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups go to the base class, whose answer is returned directly.
                    return super.onContextItemSelected(item);
            }
            handled = true;
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Binds AudioService with the START action and AudioCacheService, registers the three
     * broadcast receivers and refreshes the seek bar; onStop reverses each step.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            // Set before bindService so a repeat call while connecting does not bind twice.
            bindRequested = true;
            Intent intent = new Intent("com.weltavik.sdfasfawetqads.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.weltavik.sdfasfawetqads.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService returns false when binding fails, leaving cacheBound false so the next
            // onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Set up receivers
        if (audioServiceReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.weltavik.sdfasfawetqads.broadcast.STATE_CHANGED");
            iFilter.addAction("com.weltavik.sdfasfawetqads.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.weltavik.sdfasfawetqads.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.weltavik.sdfasfawetqads.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.weltavik.sdfasfawetqads.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                this.registerReceiver(audioServiceReceiver, iFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.weltavik.sdfasfawetqads.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction("com.weltavik.sdfasfawetqads.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                this.registerReceiver(ringtoneReceiver, iFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.weltavik.sdfasfawetqads.Audio282745.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("com.weltavik.sdfasfawetqads.Audio282745.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.weltavik.sdfasfawetqads.Audio282745.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.weltavik.sdfasfawetqads.Audio282745.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.weltavik.sdfasfawetqads.Audio282745.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                this.registerReceiver(playlistManagerReceiver, iFilter);
            }
        }
        updateSeekBar();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is refreshed: an EXPANDED status triggers a new expansion,
        // SAVED a reload accepting a file up to 86400000 ms old, and any other status nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio282745_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved here so refreshList can restore the scroll position after recreation or a refresh.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved unless the manager is already saving.
        if (playlistExpandable && !Audio282745_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            // Cancelled before the cache unbind so its loop stops at the next isCancelled check.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (serviceBound || bindRequested) {
            // unbindService is needed even when the bind was only requested, since bindService was
            // issued.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Both are looked up again after a restart, and clearing titleView lets updateSeekBar
        // rewrite the title.
        titleView = null;
        seekBar = null;
        if (blinkController != null) {
            blinkController.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
        hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A running track-info fetch is cancelled and the service reference dropped with the
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        // Wipe the reference to the service
        audioService = null;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Non-null only during a fetch; onCreate restores it and treats it as a reason for a fresh
        // load.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Only while the dialog shows is the offset read and saved; otherwise no TrackInfoScrollY
        // entry is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Marks a configuration-change retain; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The info dialog's view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState
     * can reach it, and OK or cancel clear showingTrackInfo; cancelling the progress dialog stops
     * the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog temp;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                temp = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog dialog = new ProgressDialog(this);
                temp = dialog;
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            // removeDialog rather than dismiss, so the next showDialog builds a
                            // fresh dialog and onPrepareDialog starts a new fetch.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                temp = super.onCreateDialog(id);
                break;
        }
        return temp;
    }

    /**
     * Runs on each showDialog. For the info dialog it fills each section from the trackInfo fields
     * and hides any whose text is null or empty. For the progress dialog it starts the fetch: live
     * streams use MetadataTask unless the url last failed, assets use AssetInfoTask on an opened
     * descriptor, and other items RemoteInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView tv;
                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            tv.setText(trackInfoTitle);
                        }
                        else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View spLine;
                    spLine = trackInfoView.findViewById(R.id.artist_heading);
                    View vgLayout;
                    vgLayout = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    boolean show = trackInfoArtist != null &&
                            trackInfoArtist.length() > 0;
                    if (show) {
                        if (spLine != null) spLine.setVisibility(View.VISIBLE);
                        if (vgLayout != null) vgLayout.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (spLine != null) spLine.setVisibility(View.GONE);
                        if (vgLayout != null) vgLayout.setVisibility(View.GONE);
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    spLine = trackInfoView.findViewById(R.id.album_heading);
                    vgLayout = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    show = trackInfoAlbum != null &&
                            trackInfoAlbum.length() > 0;
                    if (show) {
                        if (spLine != null) spLine.setVisibility(View.VISIBLE);
                        if (vgLayout != null) vgLayout.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (spLine != null) spLine.setVisibility(View.GONE);
                        if (vgLayout != null) vgLayout.setVisibility(View.GONE);
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    spLine = trackInfoView.findViewById(R.id.year_heading);
                    vgLayout = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    show = trackInfoYear != null &&
                            trackInfoYear.length() > 0;
                    if (show) {
                        if (spLine != null) spLine.setVisibility(View.VISIBLE);
                        if (vgLayout != null) vgLayout.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (spLine != null) spLine.setVisibility(View.GONE);
                        if (vgLayout != null) vgLayout.setVisibility(View.GONE);
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    spLine = trackInfoView.findViewById(R.id.shoutcast_heading);
                    vgLayout = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    show = trackInfoShoutcast != null &&
                            trackInfoShoutcast.length() > 0;
                    if (show) {
                        if (spLine != null) spLine.setVisibility(View.VISIBLE);
                        if (vgLayout != null) vgLayout.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (spLine != null) spLine.setVisibility(View.GONE);
                        if (vgLayout != null) vgLayout.setVisibility(View.GONE);
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    spLine = trackInfoView.findViewById(R.id.description_heading);
                    vgLayout = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    show = trackInfoDescription != null &&
                            trackInfoDescription.length() > 0;
                    if (show) {
                        if (spLine != null) spLine.setVisibility(View.VISIBLE);
                        if (vgLayout != null) vgLayout.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // Posted so the scroll happens after layout, once the content height
                            // is known.
                            if (scrollView != null) {
                                // Restore the saved scroll position once the view is laid out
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
                        if (spLine != null) spLine.setVisibility(View.GONE);
                        if (vgLayout != null) vgLayout.setVisibility(View.GONE);
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            if (trackInfoItem != null) {
                final AudioItem item = trackInfoItem;
                if (item.type.isLive()) {
                    // A url that failed before is not fetched again; unknown info is shown
                    // instead.
                    boolean isNewHtml = isNewHtml(item.url);
                    if (isNewHtml) {
                        trackInfoItem = item;
                        // The listener passes results to showTrackInfo and records page or read
                        // failures in lastBadHtml.
                        MetadataTask task = new MetadataTask(new TrackInfoFetchListener(this, item));
                        trackInfoTask = task;
                        task.execute(new String[]{item.url});
                    }
                    else {
                        showTrackInfo(item, TrackInfo2.unknown());
                    }
                }
                else {
                    trackInfoItem = item;
                    Callback showMetadata =
                            new Callback() {
                                @Override
                                public void onFinish(Object result) {
                                    new TrackInfoReadyListener(Audio282745.this, item).onTrackInfo((TrackInfo) result);
                                }
                            };
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(showMetadata);
                        trackInfoTask = task;
                        try {
                            String s = item.url;
                            String f = playlist != null ? playlist.folder : null;
                            // Example: folder "music" and url "a.mp3" open "music/a.mp3"; a null
                            // or empty folder opens "a.mp3".
                            String name = f != null && !"".equals(f) ? f + "/" + s : s;
                            // openFd throws IOException for an asset that cannot be opened,
                            // handled below by clearing the fetch state and showing unknown info.
                            AssetFileDescriptor fd = getAssets().openFd(name);
                            task.execute(new AssetFileDescriptor[]{fd});
                        }
                        catch (IOException exc) {
                            exc.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            // Posted so the dialog is removed after onPrepareDialog returns rather
                            // than during it.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showTrackInfo(item, TrackInfo2.unknown());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Items that are neither live nor assets are read from their url by
                        // RemoteInfoTask.
                        RemoteInfoTask task = new RemoteInfoTask(showMetadata);
                        trackInfoTask = task;
                        task.execute(new String[]{item.url});
                    }
                }
            }
            else {
                // With no item there is nothing to fetch, so the progress dialog is removed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Clears the fetch state at once, then on the handler replaces the progress dialog with the
     * info dialog. Info other than the unknown instance, compared by reference, adds the stream
     * name after a blank line plus a stats block; otherwise only the title and description are
     * shown.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String sep = System.getProperty("line.separator");
                    if (info != null && info != TrackInfo2.unknown()) {
                        if (info.streamName().length() > 0) {
                            trackInfoTitle = item.title + sep + sep + info.streamName();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // A zero online value shows offline; the remaining lines hold the listener
                        // counts and the bitrate, each separated by the platform line separator.
                        trackInfoShoutcast = (info.online != 0 ? getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) +
                                sep +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + sep +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + sep +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + sep +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // ID3 information
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // Description
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * requestCode is the context-menu group that asked; on a grant the sound is set for
     * pendingTrack. An empty result array, as on an interrupted request, counts as denied. The
     * pending values are cleared afterwards for any code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MENU_ITEM_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case MENU_ITEM_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case MENU_ITEM_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingAction = -1;
        pendingTrack = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The grant is checked again with canWriteSettings rather than taken from resultCode; a
        // granted return resumes the pending action only when both pending values are set.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            boolean allowed = canWriteSettings();
            if (allowed) {
                if (pendingAction != -1 && pendingTrack != -1) {
                    setSoundWithPermission(pendingAction, pendingTrack);
                }
            }
            else {
                pendingAction = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Runnable form of the title-and-description dialog, holding its own references to the
     * activity and the item.
     */
    static final class ShowTrackInfoRunnable implements Runnable {
        final Audio282745 owner;
        final AudioItem item;
        ShowTrackInfoRunnable(Audio282745 activity, AudioItem audioItem) {
            owner = activity;
            item = audioItem;
        }

        /**
         * Shows dialog 2 with only the item's title and description. Unlike TrackInfoReadyListener,
         * the task is dropped before the fields are set.
         */
        public final void run() {
            owner.removeDialog(DIALOG_GETTING_TRACK_INFO);
            owner.trackInfoItem = null;
            owner.trackInfoTask = null;
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast="";

            owner.trackInfoDescription=item.description;
            owner.trackInfoScrollY = 0;
            owner.showingTrackInfo = true;
            owner.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Removes the progress dialog and shows a long error toast.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        final Audio282745 owner;
        TrackInfoErrorRunnable(Audio282745 activity) {
            owner = activity;
        }

        public final void run() {
            owner.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
        }
    }

    /**
     * Callback for MetadataTask: results go to showTrackInfo, which posts the dialog change
     * through the handler.
     */
    static final class TrackInfoFetchListener implements Fetcher.FetchListener {
        final Audio282745 owner;
        final AudioItem item;
        TrackInfoFetchListener(Audio282745 activity, AudioItem item) {
            owner = activity;
            this.item = item;
        }

        @Override
        public final void onFetched(TrackInfo2 info) {
            owner.showTrackInfo(item, info);
        }

        @Override
        public final void onError(String url, int code) {
            // Only codes -3 and -1 keep the url in owner.lastBadHtml. Every other code
            // is ignored.
            switch (code) {
                case Fetcher.ERROR_PAGE:
                case Fetcher.ERROR_READ:
                    // The recorded url makes isNewHtml return false for it, so the next info
                    // request for that stream shows unknown info without fetching.
                    owner.lastBadHtml = url;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Callback for asset and remote info: it swaps the progress dialog for the info dialog
     * directly rather than through the handler, filling artist, album and year from the result, or
     * blanks when the result is null.
     */
    static final class TrackInfoReadyListener implements TrackInfoListener {
        final Audio282745 owner;
        final AudioItem item;
        TrackInfoReadyListener(Audio282745 activity, AudioItem audioItem) {
            owner = activity;
            item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            owner.removeDialog(DIALOG_GETTING_TRACK_INFO);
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
            owner.showDialog(DIALOG_TRACK_INFO);
        }
    }
}
