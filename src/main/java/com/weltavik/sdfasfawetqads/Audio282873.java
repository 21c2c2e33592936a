/*
 * Presents a list of audio tracks with transport controls, and drives playback by sending intents
 * to a bound AudioService while following its state through broadcasts. The track list comes
 * either straight from resource arrays or from Audio282873_PlaylistManager, which loads, expands
 * and saves it in the background and hands the result over through its static current playlist
 * plus a broadcast caught by PlaylistManagerReceiver. A second binding to AudioCacheService lets
 * CacheCheckTask reconcile each track's cache record with the files on disk and with what the
 * service is playing. Row context menus route ringtone, notification and alarm requests through a
 * write-settings check and then a storage permission request, carrying the choice in two pending
 * fields until a callback resumes it; they also open a track info dialog filled by background
 * tasks. Shuffle and repeat modes are kept in shared preferences, which outrank the playlist's own
 * modes whenever they are read.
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
 * Implements the adapter's two listener interfaces so the list reports row taps and context menu
 * creation back here, and View.OnClickListener so every transport and indicator button in the
 * controls bar shares the single onClick dispatcher.
 */
public class Audio282873 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Codes 1 to 3 serve both as the type value carried through the permission chain and as the
     * request code for the storage permission, so requestStoragePermission and
     * onRequestPermissionsResult switch on the same constants.
     */
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM = 3;
    /**
     * Used only as the startActivityForResult code for the system write-settings screen;
     * onActivityResult checks for it before resuming a pending sound request.
     */
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Ids for the managed dialogs passed to showDialog and removeDialog; onCreateDialog builds and
     * onPrepareDialog fills the dialog for each id.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean firstLaunch = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable is
     * its only user here.
     */
    private static AndromoActivity.ParentChecker appHelper = new AndromoActivity.ParentChecker();
    /**
     * Created with the activity, so runnables posted to it run on the thread that built the
     * activity; showTrackInfo and the asset error path post dialog work through it.
     */
    private final Handler handler = new Handler();

    /**
     * Last text given to setTrackTitle; it is saved in instance state and compared with the
     * no_track string before the title is blanked on stop.
     */
    private String statusText;
    private Playlist playlist;
    /**
     * serviceBindRequested is set before bindService returns and serviceBound only once
     * onServiceConnected runs, so onStop unbinds even when a requested binding never connected.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    private int toolbarColor;
    /**
     * Placeholder colours; applyTheme replaces both during onCreate and again in
     * onToolbarSwatchReady, and the indicators tint with them afterwards.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Feature switches read by onCreateItemContextMenu and onContextItemSelected; a false value
     * hides the menu entry and also makes its handler do nothing.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar share action is pinned as always shown or
     * removed.
     */
    private boolean shareMenuShown = true;

    /**
     * Each receiver is registered in onStart only when its field is null and unregistered and
     * nulled in onStop, so a non-null field means the receiver is registered.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Filled from the binder in onServiceConnected and nulled in onDestroy; onServiceDisconnected
     * leaves it set, so most callers guard against null rather than relying on serviceBound.
     */
    private AudioService audioService;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Kept only when the refresh action survives onCreateOptionsMenu; while it is null
     * showRefreshSpinner records startProgressWhenReady instead of expanding it.
     */
    private MenuItem refreshMenuItem;
    /**
     * playlistExpandable marks a playlist built by the manager service rather than directly from
     * resources; needRefreshAction keeps the refresh menu entry; startProgressWhenReady defers the
     * spinner until the menu exists; refreshPending asks for the first track to be played once the
     * list or service is ready.
     */
    private boolean playlistExpandable;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private boolean refreshPending;
    /**
     * Started when the cache service connects and cancelled in onStop, which also ends its loop
     * early through isCancelled.
     */
    private CacheCheckTask cacheTask;

    /**
     * pendingRequestCode holds the request type (1 to 3) and pendingRequestType holds the track
     * index while a permission prompt is open; -1 in both means nothing pending, and every exit
     * path resets them together.
     */
    private int pendingRequestType = -1;
    private int pendingRequestCode = -1;

    /**
     * State for the two track info dialogs: the pending item while info is fetched, the running
     * task, and the strings and scroll offset that onPrepareDialog renders; all except the view
     * and task are saved in onSaveInstanceState so the dialog can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    TrackInfoTask trackInfoTask;
    AudioItem trackInfoPendingItem;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * URL of the last live stream whose metadata fetch failed with a page or read error; isNewHtml
     * compares against it to skip refetching. Declared volatile so a write from another thread
     * becomes visible to the thread reading it.
     */
    volatile String lastBadHtml;
    /**
     * One Toast is created lazily and reused by showToast, so each message updates the same
     * instance.
     */
    private Toast toast = null;
    /**
     * -1 means not yet fetched; onCreate fills it from AppUtils.getDefaultColor once, and the
     * share fallback passes it to AppUtils.getAppName.
     */
    int fallbackColor = -1;

    private boolean blinkVisible = false;

    /**
     * Display rotation captured in onCreate; -1 stays if no display is available.
     */
    private int rotation = -1;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfig;

    /**
     * audioCacheService is the bound cache service, pendingCache points at the same object once
     * connected and is cleared on disconnect, and cacheBound records whether onStop must unbind.
     */
    private AudioCacheService audioCacheService;
    private CacheSession pendingCache;
    private boolean cacheBound;

    /**
     * Builds share text for one item as "title (artist, album, year)", leaving out missing parts
     * and their commas. Example: title "Song", artist "A", no album and no year give "Song (A)".
     * Remote items get their URI appended after a space. With an empty title only the URI is used,
     * and a null item or one with neither title nor URI gives an empty string. Any other result
     * goes through the listening_to format.
     */
    private String buildNowPlayingText(AudioItem item) {
        // The item null check here covers both the title read and the fallback in the else branch,
        // so a null item never reaches a field access.
        String text = (item != null)? item.title : "";
        if ((item != null) && (text != null) && (text.length() > 0)) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArist = ((artist != null) && (artist.length() > 0));
            boolean hasAlbum = ((album != null) && (album.length() > 0));
            boolean hasYear = ((year != null) && (year.length() > 0));
            // The parenthesis is only opened when at least one part exists, so a title with no
            // artist, album or year stays bare; the branches below write the first present part
            // without a leading comma and later ones with one.
            if (hasArist || hasAlbum || hasYear) {
                text += " (";
                if (hasArist) {
                    text += artist;
                    if (hasAlbum) {
                        text += ", " + album;
                    }
                    if (hasYear) {
                        text += ", " + year;
                    }
                } else if (hasAlbum) {
                    text += album;
                    if (hasYear) {
                        text += ", " + year;
                    }
                } else if (hasYear) {
                    text += year;
                }
                text += ")";
            }
            if (item.isRemote()) {
                if (text.length() > 0) {
                    text += " ";
                }
                text += item.url;
            }
        } else {
            // Reached for a null item, a null title or an empty title; the URL alone is then used,
            // without the parenthesised details.
            text = ((item != null) && (item.url != null) && (item.url.length() > 0))? item.url : "";
        }
        return text.length() > 0 ? getString(com.weltavik.sdfasfawetqads.R.string.listening_to, text) : "";
    }

    /**
     * Stores type in pendingRequestCode and trackIndex in pendingRequestType, then either asks for
     * WRITE_EXTERNAL_STORAGE or, when it is already granted, sets the sound at once. A request
     * made here answers in onRequestPermissionsResult with type as its code, which reads the track
     * index back from pendingRequestType.
     */
    private void requestStoragePermission(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingRequestType = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, the request is only made after
            // the user confirms the explanation dialog; a negative answer or cancel clears the
            // pending pair so no later callback acts on stale values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(com.weltavik.sdfasfawetqads.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode still equals the type stored above, so the
                                // result arrives under the same 1 to 3 code as the direct request
                                // in the else branch.
                                ActivityCompat.requestPermissions(Audio282873.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });
            } else {
                // No rationale needed: the system prompt is shown directly and the pending pair
                // stays set for the result callback.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission already granted: the type is mapped to a RingtoneManager type and handled
            // synchronously; an unknown type falls through without action.
            switch (type) {
                case PERMISSION_REQUEST_SET_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_SET_NOTIFICATION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_SET_ALARM:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // No permission callback follows on this path, so the pending pair is cleared here
            // instead of in onRequestPermissionsResult.
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved JSON playlist, passing maxCacheAgeMillis
     * through. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
     * latter makes PlaylistManagerReceiver call expandPlaylist.
     */
    private void loadPlaylist(long maxCacheAgeMillis) {
        Intent intent = new Intent("com.weltavik.sdfasfawetqads.Audio282873.PlaylistManager.action.LOAD", null, this, Audio282873_PlaylistManager.class);
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", "Audio282873_playlist.json");
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAgeMillis);
        startService(intent);
    }

    /**
     * Called with a live stream's metadata from TrackInfoFetchListener and with an empty result
     * from onPrepareDialog. The task and pending item are cleared at once, and the field updates
     * and dialog calls are posted to the handler so they run on its thread after the caller
     * returns.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        trackInfoPendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // TrackInfo2.empty() is compared by reference, so only that exact object or
                    // null counts as no metadata; the title is then the item title alone and the
                    // shoutcast section stays empty, which hides it.
                    if ((info == null) || (info == TrackInfo2.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String separator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // With a song title the item title and the song title are separated by
                            // a blank line; for item "Radio", song "Tune" and a "\n" line
                            // separator the dialog title becomes "Radio\n\nTune".
                            trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Builds five separator-joined lines: online or offline status, current
                        // and unique listeners, peak listeners, maximum listeners and bitrate,
                        // each from its own format string.
                        trackInfoShoutcast = ((info.online != 0)? getString(com.weltavik.sdfasfawetqads.R.string.metadata_status_online) : getString(com.weltavik.sdfasfawetqads.R.string.metadata_status_offline)) +
                                separator + getString(com.weltavik.sdfasfawetqads.R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                separator + getString(com.weltavik.sdfasfawetqads.R.string.metadata_peak_listeners, info.peakListeners) +
                                separator + getString(com.weltavik.sdfasfawetqads.R.string.metadata_max_listeners, info.maxListeners) +
                                separator + getString(com.weltavik.sdfasfawetqads.R.string.metadata_bitrate, info.bitrate);
                    }
                    // Artist, album and year are blanked because metadata for a live stream fills
                    // only the title and the shoutcast block; onPrepareDialog then hides those
                    // three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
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
     * SHUFFLE keeps the button's current drawable and tints it with the primary colour; SEQUENTIAL
     * and any other value restore the shuffle drawable and tint it with the accent colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(com.weltavik.sdfasfawetqads.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(com.weltavik.sdfasfawetqads.R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(com.weltavik.sdfasfawetqads.R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, refreshes the
     * indicator, persists the mode and optionally toasts message; a null or empty message shows
     * nothing.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Switching to SHUFFLE reorders immediately; going back to SEQUENTIAL only changes the
            // mode field.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // When the service holds the very same Playlist instance it was already shuffled
            // above, so it is only shuffled here when it is a separate object.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.isSameInstance(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // The mode is stored by enum name under PLAYLIST_MODE; getShuffleMode reads this first, so
        // the stored value decides the mode on later reads, and commit writes synchronously before
        // returning.
        SharedPreferences prefs = getSharedPreferences("com.weltavik.sdfasfawetqads.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one drawable; ONE_TRACK and ALL_TRACKS are tinted with the
     * primary colour, while OFF and any other value use the plain repeat drawable tinted with the
     * accent colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView) findViewById(com.weltavik.sdfasfawetqads.R.id.indicator_repeat);
        if (repeatView != null) {
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(com.weltavik.sdfasfawetqads.R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(com.weltavik.sdfasfawetqads.R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(com.weltavik.sdfasfawetqads.R.drawable.ic_repeat_black_24dp));
                    // The SRC_IN filter on the next line replaces this one, so the final tint is
                    // primaryColor.
                    repeatView.setColorFilter(ThemeUtils.getColor(this, com.weltavik.sdfasfawetqads.R.attr.colorPrimary));
                    repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(com.weltavik.sdfasfawetqads.R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service receives the mode first, then the local playlist; the name is stored under
     * REPEAT_MODE so getRepeatMode returns it on later reads, and a null or empty message skips
     * the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.weltavik.sdfasfawetqads.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * The same listener is attached to both buttons, so callers distinguish OK from Cancel by the
     * button argument; the cancel listener covers dismissal without a button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button shows only when the service is playing and its playlist is this activity's
     * one; for example, playback of a different playlist leaves the play button visible here.
     * Buttons are looked up lazily because onStop does not clear them.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isActive = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.weltavik.sdfasfawetqads.R.id.play);
        }
        if (playButton != null) {
            if (isActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.weltavik.sdfasfawetqads.R.id.pause);
        }
        if (pauseButton != null) {
            if (isActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * True only for a non-null URL that differs from the last failed one; a null URL counts as not
     * new, so onPrepareDialog shows the dialog without fetching.
     */
    private boolean isNewHtml(String html) {
        return ((html != null) && !html.equals(lastBadHtml));
    }

    protected String getActivityTitleForAnalytics() {
        return getString(com.weltavik.sdfasfawetqads.R.string.Audio282873_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Stores the pair like requestStoragePermission and asks the user to open the system
     * write-settings screen for this package. The screen's return lands in onActivityResult under
     * code 50, which continues to the storage permission step only if writing is now allowed.
     */
    private void requestWriteSettingsPermission(final int type, final int trackIndex) {
        pendingRequestCode = type;
        pendingRequestType = trackIndex;
        showConfirmDialog(getString(com.weltavik.sdfasfawetqads.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.weltavik.sdfasfawetqads"));
                        startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        });
    }

    /**
     * Null or empty text is ignored without creating a toast.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * A swatch of -1 means no toolbar swatch: the primary colour then comes from the toolbar
     * theme's text colour, if that theme attribute resolves. The accent starts equal to primary
     * and becomes the theme's secondary text colour when the theme exists. Play, pause, previous,
     * next and both time labels get the primary colour; the shuffle and repeat indicators get the
     * accent.
     */
    private void applyTheme(int swatch) {
        if (swatch == -1) {
            int resId = ThemeUtils.getResourceId(this, com.weltavik.sdfasfawetqads.R.attr.toolbar_theme);
            if (resId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getToolbarTheme(this, resId));
            }
        } else {
            primaryColor = swatch;
        }
        accentColor = primaryColor;
        int resId = ThemeUtils.getResourceId(this, com.weltavik.sdfasfawetqads.R.attr.toolbar_theme);
        if (resId != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getToolbarTheme(this, resId), primaryColor);
        }
        ImageView playView = (ImageView) findViewById(com.weltavik.sdfasfawetqads.R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(com.weltavik.sdfasfawetqads.R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackView = (TextView) findViewById(com.weltavik.sdfasfawetqads.R.id.track_title);
        if (trackView != null) {
            trackView.setTextColor(primaryColor);
        }
        TextView currentTimeView = (TextView) findViewById(com.weltavik.sdfasfawetqads.R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }
        ImageView prevView = (ImageView) findViewById(com.weltavik.sdfasfawetqads.R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(com.weltavik.sdfasfawetqads.R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(com.weltavik.sdfasfawetqads.R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(com.weltavik.sdfasfawetqads.R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(com.weltavik.sdfasfawetqads.R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(primaryColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for ringtones, that the device has telephony; each failure
     * shows its own long toast. Only when all pass is SetRingtoneService started with the item,
     * the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int trackIndex, int type) {
        boolean isMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (isMounted) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex)? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // getTypeName throws for any type other than ringtone, notification or
                        // alarm; the callers here only pass those three.
                        Toast.makeText(this, getString(com.weltavik.sdfasfawetqads.R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE){
                            Toast.makeText(this, com.weltavik.sdfasfawetqads.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.weltavik.sdfasfawetqads.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.weltavik.sdfasfawetqads.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.weltavik.sdfasfawetqads.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, com.weltavik.sdfasfawetqads.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, com.weltavik.sdfasfawetqads.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(com.weltavik.sdfasfawetqads.R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Both time setters look up their label lazily and keep it, so they are safe to call before
     * the controls exist; onStop does not clear these references.
     */
    private void setTotalTime(String timeString) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(com.weltavik.sdfasfawetqads.R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(timeString);
        }
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    private void setCurrentTime(String timeString) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(com.weltavik.sdfasfawetqads.R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(timeString);
        }
    }

    /**
     * Moves the local cursor, then reads the item from the adapter rather than the playlist;
     * nothing is sent when no item is found or the service is not yet connected. The play intent
     * goes through startService with TRACK_INDEX, and the title view is cleared so the next
     * updateSeekBar reloads the title from the service.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item = null;
        // Requires recyclerView, which onCreate sets before any row can be clicked.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.weltavik.sdfasfawetqads.extra.TRACK_INDEX", trackIndex);
                startService(serviceIntent);
                trackTitleText = null;
                // When not bound the service is bound with the same intent; its onServiceConnected
                // then updates the seek bar, so updateSeekBar is called directly only when already
                // bound.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private String getTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(com.weltavik.sdfasfawetqads.R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(com.weltavik.sdfasfawetqads.R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(com.weltavik.sdfasfawetqads.R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Connection for AudioService; the binder is a ServiceBinder whose serviceRef yields the
     * service instance.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // A connection made while the service is paused on this playlist starts the blinking
            // time label straight away instead of waiting for a Paused broadcast.
            if (audioService.getState() == AudioService.PlaybackState.Paused && isPlayingPlaylist()) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // An empty or missing service playlist is replaced with this one. When both
                // describe the same playlist the activity adopts the service's instance, so
                // current index and shuffle order are shared; a different playlist in the service
                // is left alone.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                // A pending refresh plays the first track now that the service is available, then
                // clears the flag so it happens once.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // Indicators are refreshed from the stored modes, which may differ from what the
            // connected service's playlist holds.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
        
    };

    /**
     * Connection for AudioCacheService: the service is pointed at this activity's cache file
     * before CacheCheckTask runs, so the task's lookups use the right records.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("Audio282873_cache.dat");
            pendingCache = audioCacheService;
            cacheTask = new CacheCheckTask();
            // The task reads everything through this field in doInBackground, so it has to be set
            // before execute.
            cacheTask.activity = Audio282873.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingCache = null;
        }

    };

    /**
     * Stores the text in statusText even when the label is missing, so the saved state still
     * reflects the latest title.
     */
    private void setTrackTitle(String newTitle) {
        statusText = newTitle;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(com.weltavik.sdfasfawetqads.R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(newTitle);
        }
    }

    /**
     * Builds a placeholder playlist carrying the id, source, current modes and activity class,
     * publishes it through the manager's static setter, then asks the manager service to expand
     * the track resource arrays and save the result to the JSON file. The outcome arrives as
     * PLAYLIST_EXPANDED or ERROR, and both hide the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.weltavik.sdfasfawetqads.Audio282873.PlaylistManager.action.EXPAND", null, (Context) this.getApplicationContext(), Audio282873_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio282873/playlist_768761_703316_282873";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClass = getClass().getName();

        Audio282873_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILES_RES_ID", com.weltavik.sdfasfawetqads.R.array.Audio282873_track_files);
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TITLES_RES_ID", com.weltavik.sdfasfawetqads.R.array.Audio282873_track_titles);
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.weltavik.sdfasfawetqads.R.array.Audio282873_track_descriptions);

        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.weltavik.sdfasfawetqads.R.array.Audio282873_track_types);
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", "Audio282873_playlist.json");
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Creates the adapter on first use, passing this activity as its click and context menu
     * listener, and afterwards only swaps the playlist in. The scroll position comes from
     * getPreferences, a file separate from the named preferences holding shuffle and repeat.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.weltavik.sdfasfawetqads.R.layout.audio_list_row_audio282873));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // With a refresh pending, playback of track 0 starts only when the service is stopped,
            // or paused on another playlist; the flag is cleared whether or not it played.
            if (refreshPending && (playlist != null) && (audioService != null)) {
                boolean bothPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !bothPlaying)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * The stored REPEAT_MODE wins, defaulting to OFF when the key is absent; valueOf throws
     * IllegalArgumentException for a stored name that is not a constant. The fallback chain below
     * runs only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = null;
        SharedPreferences prefs = getSharedPreferences("com.weltavik.sdfasfawetqads.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            repeat = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }
        return repeat;
    }

    /**
     * Mirrors getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL when the key is absent.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle = null;
        SharedPreferences prefs = getSharedPreferences("com.weltavik.sdfasfawetqads.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffle = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Negative indices, such as a row whose adapter position is no longer known, are ignored.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex >= 0) {
            playTrack(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry encodes its action in the group id and the track index in the item id;
     * onContextItemSelected decodes both. The track info entry appears only when the item exists,
     * and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, com.weltavik.sdfasfawetqads.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.weltavik.sdfasfawetqads.R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, trackIndex, 0, com.weltavik.sdfasfawetqads.R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, trackIndex, 0, com.weltavik.sdfasfawetqads.R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, trackIndex, 0, com.weltavik.sdfasfawetqads.R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, trackIndex, 0, com.weltavik.sdfasfawetqads.R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Returning from the write-settings screen resumes the stored request only if writing is now
     * allowed and both pending values are set; otherwise the pair is cleared and the request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingRequestType != -1)) {
                    requestStoragePermission(pendingRequestCode, pendingRequestType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Item id -1 means the menu item is not one of the row entries built by
     * onCreateItemContextMenu, so it goes to super; any other id is a track index and the group id
     * selects the action.
     */
    public boolean onContextItemSelected(MenuItem item) {
        boolean didSelect = true;
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            didSelect = super.onContextItemSelected(item);
        } else {
            switch (item.getGroupId()) {
                // Groups 1 to 3 share one chain: without write-settings access the user is first
                // sent to the system screen, otherwise the storage permission step runs directly.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(PERMISSION_REQUEST_SET_RINGTONE, trackIndex);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(PERMISSION_REQUEST_SET_NOTIFICATION, trackIndex);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(PERMISSION_REQUEST_SET_ALARM, trackIndex);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM, trackIndex);
                        }
                    }
                    break;
                // Shares the selected track's description, falling back to the app name inside the
                // listening_to text when buildNowPlayingText returns an empty string.
                case 4:
                    if (shareEnabled) {
                        String nowPlayingText = "";
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(trackIndex);
                            if (selectedItem != null) {
                                nowPlayingText = buildNowPlayingText(selectedItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(com.weltavik.sdfasfawetqads.R.string.listening_to, AppUtils.getAppName(this, fallbackColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, com.weltavik.sdfasfawetqads.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, com.weltavik.sdfasfawetqads.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Only records the pending item and opens the progress dialog; the actual fetch
                // starts in onPrepareDialog for DIALOG_GETTING_TRACK_INFO.
                case 6:
                    if (playlist != null) {
                        AudioItem trackInfoItem = playlist.getItem(trackIndex);
                        if (trackInfoItem != null) {
                            trackInfoItem.type.isLiveStream();
                            trackInfoPendingItem = trackInfoItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Groups 11 and 12 queue a download of a cacheable, non-live item; 11 asks for
                // autoplay and 12 does not. A bound cache service is called directly, else an
                // intent with the same AUTOPLAY choice starts the service.
                case 11:
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(trackIndex);
                        if ((downloadItem != null) && downloadItem.isCacheable() && !downloadItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(downloadItem.url, false, true);
                            } else {
                                Intent cacheIntent = new Intent("com.weltavik.sdfasfawetqads.AudioCache.action.DOWNLOAD", null, (Context) this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.weltavik.sdfasfawetqads.extra.FROM_URI", downloadItem.url);
                                cacheIntent.putExtra("com.weltavik.sdfasfawetqads.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(trackIndex);
                        if ((downloadItem != null) && downloadItem.isCacheable() && !downloadItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(downloadItem.url, false, false);
                            } else {
                                Intent cacheIntent = new Intent("com.weltavik.sdfasfawetqads.AudioCache.action.DOWNLOAD", null, (Context) this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.weltavik.sdfasfawetqads.extra.FROM_URI", downloadItem.url);
                                cacheIntent.putExtra("com.weltavik.sdfasfawetqads.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem cancelItem = playlist.getItem(trackIndex);

                            if (cancelItem != null) {
                                audioCacheService.cancelDownload(cancelItem.url);
                            }
                        }
                    }
                    break;
                // Groups 14 and 15 both just play the track.
                case 14:
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop (group 17) only act when the service is on this playlist and the
                // chosen row is its current track; other rows are ignored.
                case 16: {
                    if (audioService != null) {
                        Playlist audioPlaylist = audioService.getPlaylist();
                        if ((playlist != null) && playlist.isSamePlaylist(audioPlaylist) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                }
                case 17:
                    if (audioService != null) {
                        Playlist userPlaylist = audioService.getPlaylist();
                        if ((playlist != null) && playlist.isSamePlaylist(userPlaylist) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                // Resets the row's saved position: for the current track of a playing playlist it
                // also seeks the player to 0. The cache progress reset needs the bound cache
                // service, and the list redraws only when something changed.
                case 18: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean dataChanged;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            dataChanged = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            dataChanged = true;
                        } else {
                            dataChanged = false;
                        }
                        if (dataChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached file for the item, directly through the bound service or with
                // a DELETE intent when not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem deleteItem = playlist.getItem(trackIndex);
                        if (deleteItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(deleteItem.url);
                            } else {
                                Intent cacheIntent = new Intent("com.weltavik.sdfasfawetqads.AudioCache.action.DELETE", null, (Context) this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.weltavik.sdfasfawetqads.extra.FROM_URI", deleteItem.url);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                default:
                    didSelect = super.onContextItemSelected(item);
                    break;
            }
        }
        return didSelect;
    }

    /**
     * Sets up the controls, list and colours, restores dialog and refresh state from the bundle,
     * then gets a playlist by one of three routes: loading through the manager, building directly
     * from resources, or waiting for a load already in progress.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(com.weltavik.sdfasfawetqads.R.string.Audio282873_activity_title);

        ViewStub layoutStub = (ViewStub) findViewById(com.weltavik.sdfasfawetqads.R.id.music_controls);
        if (layoutStub != null) {
            layoutStub.setLayoutResource(com.weltavik.sdfasfawetqads.R.layout.music_controls);
            // -1 here leaves the inflated root with the id set in its own layout.
            layoutStub.setInflatedId(-1);
            View inflatedView = layoutStub.inflate();
            if (inflatedView == null) {
                layoutStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.weltavik.sdfasfawetqads.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.weltavik.sdfasfawetqads.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(com.weltavik.sdfasfawetqads.R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(com.weltavik.sdfasfawetqads.R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(com.weltavik.sdfasfawetqads.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(com.weltavik.sdfasfawetqads.R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(com.weltavik.sdfasfawetqads.R.id.recycler);
        // The list is given a fixed size and a vertical linear layout manager, which
        // savePreferences and refreshList use to store and restore the scroll position.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (fallbackColor == -1) {
            fallbackColor = AppUtils.getDefaultColor(this);
        }

        // Set when the bundle held a pending track info fetch or an open track info dialog, and
        // used below to change the cache age passed to loadPlaylist.
        boolean restoredPendingInfoItem = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys must match onSaveInstanceState exactly, including "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoPendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            restoredPendingInfoItem = (trackInfoPendingItem != null) || showingTrackInfo;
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

        // A refresh request never survives recreation, as it is cleared before the playlist is
        // fetched.
        refreshPending = false;
        // If the manager is not already loading: an expandable playlist is loaded from its saved
        // copy with a maximum age of one day (24 × 60 × 60 × 1000 = 86400000 ms), or age 0 while
        // track info is being restored; otherwise the playlist is built synchronously from the
        // four resource arrays and shown.
        if (!Audio282873_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, com.weltavik.sdfasfawetqads.R.array.Audio282873_track_types, com.weltavik.sdfasfawetqads.R.array.Audio282873_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxCacheAgeMillis = 86400000L;
                if (showingTrackInfo || restoredPendingInfoItem) {
                    maxCacheAgeMillis = 0L;
                }
                loadPlaylist(maxCacheAgeMillis);
            } else {
                Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(this);
                exp.id = "Audio282873/playlist_768761_703316_282873";
                exp = exp.loadTracks(this, com.weltavik.sdfasfawetqads.R.array.Audio282873_track_files,com.weltavik.sdfasfawetqads.R.array.Audio282873_track_titles,com.weltavik.sdfasfawetqads.R.array.Audio282873_track_descriptions, com.weltavik.sdfasfawetqads.R.array.Audio282873_track_types);
                exp.source = Playlist.PlaylistSource.AUTOMATIC;
                exp.shuffleMode = getShuffleMode();
                exp.repeatMode = getRepeatMode();
                exp.activityClass = getClass().getName();
                playlist = exp.build();
                refreshList();
            }
        } else {
            // A load is already running: flags are recomputed only on a fresh start, since a
            // restored bundle already carried them, and the spinner is shown if that load is an
            // expansion.
            if (savedInstanceState == null) {
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this, com.weltavik.sdfasfawetqads.R.array.Audio282873_track_types, com.weltavik.sdfasfawetqads.R.array.Audio282873_track_files);
            }
            if (Audio282873_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(com.weltavik.sdfasfawetqads.R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        applyTheme(-1);
    }

    /**
     * Built once per id until removeDialog discards it; afterwards onPrepareDialog fills the
     * content on every show.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dlg;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(com.weltavik.sdfasfawetqads.R.layout.audio_track_info, null);
                dlg = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    // OK and cancel both clear showingTrackInfo, so a later recreation does not
                    // reopen the dialog.
                    public final void onClick(DialogInterface dialog, int btn) {
                        showingTrackInfo = false;
                    }

                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }

                }).create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progress = new ProgressDialog(this);
                dlg = progress;
                progress.setMessage(getString(com.weltavik.sdfasfawetqads.R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    // Backing out of the progress dialog cancels the running fetch and removes the
                    // dialog so the next request builds a new one; with no task running the dialog
                    // just closes.
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoPendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                });
                break;
            }
            default:
                dlg = super.onCreateDialog(id);
                break;
        }
        return dlg;
    }

    /**
     * The share action is either pinned as always shown or removed; the refresh action is kept
     * only when needRefreshAction is set, and a spinner requested before the menu existed starts
     * now.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.weltavik.sdfasfawetqads.R.menu.audio_list_options_menu, menu);

        if (shareMenuShown) {
            MenuItem shareMenuItem = menu.findItem(com.weltavik.sdfasfawetqads.R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(com.weltavik.sdfasfawetqads.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.weltavik.sdfasfawetqads.R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(com.weltavik.sdfasfawetqads.R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.weltavik.sdfasfawetqads.R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any running info task and drops the service reference after super has run; bindings
     * and receivers were already released in onStop.
     */
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoPendingItem = null;
        audioService = null;
    }

    /**
     * Each control is matched by view id; play, pause and stop do nothing until the service is
     * connected.
     */
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == com.weltavik.sdfasfawetqads.R.id.play) {
                // Play pushes this playlist to the service and starts at its current index, or 0
                // without a playlist, with PLAYER_TYPE 0.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int playlistIndex = (playlist != null)? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("com.weltavik.sdfasfawetqads.extra.TRACK_INDEX", playlistIndex);
                    serviceIntent.putExtra("com.weltavik.sdfasfawetqads.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == com.weltavik.sdfasfawetqads.R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (viewId == com.weltavik.sdfasfawetqads.R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (viewId == com.weltavik.sdfasfawetqads.R.id.prev) {
                // When the service is playing this playlist it moves the track itself; otherwise
                // only the local cursor moves and the list redraws to show the new current row.
                // isPlayingPlaylist is true only with a non-null service, which the action getters
                // need.
                if (isPlayingPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, com.weltavik.sdfasfawetqads.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == com.weltavik.sdfasfawetqads.R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, com.weltavik.sdfasfawetqads.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == com.weltavik.sdfasfawetqads.R.id.indicator_shuffle) {
                // Shuffle toggles between the two modes, each with its own toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.weltavik.sdfasfawetqads.R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.weltavik.sdfasfawetqads.R.string.audio_shuffle_is_off));
                }
            } else if (viewId == com.weltavik.sdfasfawetqads.R.id.indicator_repeat) {
                Playlist.RepeatMode repeat = getRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new
                // mode.
                switch (repeat) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.weltavik.sdfasfawetqads.R.string.repeating_current_song));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(com.weltavik.sdfasfawetqads.R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.weltavik.sdfasfawetqads.R.string.repeating_all_songs));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Returning false for a handled item still lets super see it through the final OR.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean didSelect;
        switch (item.getItemId()) {
            case com.weltavik.sdfasfawetqads.R.id.goto_current_track:
                Toast.makeText(this, com.weltavik.sdfasfawetqads.R.string.no_current_track, Toast.LENGTH_LONG).show();
                didSelect = true;
                break;
            case com.weltavik.sdfasfawetqads.R.id.refresh:
                savePreferences();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                didSelect = true;
                break;
            // Shuffle changes from the menu persist without a toast but return false, so super
            // also receives them.
            case com.weltavik.sdfasfawetqads.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                didSelect = false;
                break;
            case com.weltavik.sdfasfawetqads.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                didSelect = false;
                break;
            // Repeat entries only act when a playlist exists; the service and preferences are
            // otherwise left unchanged.
            case com.weltavik.sdfasfawetqads.R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    didSelect = true;
                } else {
                    didSelect = false;
                }
                break;
            case com.weltavik.sdfasfawetqads.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    didSelect = true;
                } else {
                    didSelect = false;
                }
                break;
            case com.weltavik.sdfasfawetqads.R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    didSelect = true;
                } else {
                    didSelect = false;
                }
                break;
            // Prefers the service's now-playing text when it has a prepared track, skipping the
            // no_track placeholder, and appends the URL for remote items; without a prepared track
            // it describes the local current item. An empty result falls back to the app name.
            case com.weltavik.sdfasfawetqads.R.id.share: {
                String nowPlayingText = "";
                if ((audioService != null) && audioService.isPrepared()) {
                    String serviceTitle = audioService.getNowPlayingText();
                    if (serviceTitle != null && serviceTitle.length() > 0 && !serviceTitle.equals(getString(com.weltavik.sdfasfawetqads.R.string.no_track))) {
                        nowPlayingText = getString(com.weltavik.sdfasfawetqads.R.string.listening_to, serviceTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.url;
                    }
                } else {
                    if ((playlist != null && playlist.getCurrentIndex() != -1)) {
                        nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(com.weltavik.sdfasfawetqads.R.string.listening_to, AppUtils.getAppName(this, fallbackColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                didSelect = true;
                break;
            }
            case com.weltavik.sdfasfawetqads.R.id.stop: {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                didSelect = true;
                break;
            }
            default:
                didSelect = false;
                break;
        }
        return didSelect || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and player state each time the activity leaves the foreground.
     */
    protected void onPause() {
        super.onPause();
        savePreferences();
        retainingConfig = false;
    }

    @SuppressWarnings("deprecation")
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(com.weltavik.sdfasfawetqads.R.id.title_text);
                if (titleTextView != null) {
                    // A null or empty title shows track_has_no_title instead.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(com.weltavik.sdfasfawetqads.R.string.track_has_no_title));
                    }
                }
                View artistHeadingView = (View) trackInfoView.findViewById(com.weltavik.sdfasfawetqads.R.id.artist_heading);
                View artistDividerView = (View) trackInfoView.findViewById(com.weltavik.sdfasfawetqads.R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(com.weltavik.sdfasfawetqads.R.id.artist_text);
                boolean hasArtist = (trackInfoArtist != null) && (trackInfoArtist.length() > 0);
                if (hasArtist) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistDividerView != null) {
                        artistDividerView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistDividerView != null) {
                        artistDividerView.setVisibility(View.GONE);
                    }
                }
                if (artistTextView != null) {
                    if (hasArtist) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    } else {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeadingView = (View) trackInfoView.findViewById(com.weltavik.sdfasfawetqads.R.id.album_heading);
                View albumDividerView = (View) trackInfoView.findViewById(com.weltavik.sdfasfawetqads.R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(com.weltavik.sdfasfawetqads.R.id.album_text);
                boolean hasAlbum = (trackInfoAlbum != null) && (trackInfoAlbum.length() > 0);
                if (hasAlbum) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumDividerView != null) {
                        albumDividerView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumDividerView != null) {
                        albumDividerView.setVisibility(View.GONE);
                    }
                }
                if (albumTextView != null) {
                    if (hasAlbum) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    } else {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeadingView = (View) trackInfoView.findViewById(com.weltavik.sdfasfawetqads.R.id.year_heading);
                View yearDividerView = (View) trackInfoView.findViewById(com.weltavik.sdfasfawetqads.R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(com.weltavik.sdfasfawetqads.R.id.year_text);
                boolean hasYear = (trackInfoYear != null) && (trackInfoYear.length() > 0);
                if (hasYear) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearDividerView != null) {
                        yearDividerView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearDividerView != null) {
                        yearDividerView.setVisibility(View.GONE);
                    }
                }
                if (yearTextView != null) {
                    if (hasYear) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    } else {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeadingView = (View) trackInfoView.findViewById(com.weltavik.sdfasfawetqads.R.id.shoutcast_heading);
                View shoutcastDividerView = (View) trackInfoView.findViewById(com.weltavik.sdfasfawetqads.R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(com.weltavik.sdfasfawetqads.R.id.shoutcast_text);
                boolean hasShoutcast = (trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0);
                if (hasShoutcast) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastDividerView != null) {
                        shoutcastDividerView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastDividerView != null) {
                        shoutcastDividerView.setVisibility(View.GONE);
                    }
                }
                if (shoutcastTextView != null) {
                    if (hasShoutcast) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    } else {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeadingView = (View) trackInfoView.findViewById(com.weltavik.sdfasfawetqads.R.id.description_heading);
                View descriptionDividerView = (View) trackInfoView.findViewById(com.weltavik.sdfasfawetqads.R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(com.weltavik.sdfasfawetqads.R.id.description_text);
                boolean hasDescription = (trackInfoDescription != null) && (trackInfoDescription.length() > 0);
                if (hasDescription) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionDividerView != null) {
                        descriptionDividerView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionDividerView != null) {
                        descriptionDividerView.setVisibility(View.GONE);
                    }
                }
                if (descriptionTextView != null) {
                    if (hasDescription) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.weltavik.sdfasfawetqads.R.id.scrollview);
                        if (scrollView != null) {
                            // The restore is posted to the scroll view rather than applied at
                            // once, and uses the offset saved before recreation or 0 for a fresh
                            // dialog.
                            scrollView.post(new Runnable() {

                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    } else {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = trackInfoPendingItem;
            if (item != null) {
                boolean isLive = item.type.isLiveStream();
                // A live stream whose last fetch failed is not fetched again; the dialog opens at
                // once without metadata. A failure sets the mark.
                if (isLive) {
                    if (isNewHtml(item.url)) {
                        trackInfoPendingItem = item;
                        MetadataTask metadataTask = new MetadataTask(new TrackInfoFetchListener(this, item));
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.url});
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    // Non-live items read tags through a task chosen by location: bundled assets
                    // from a file descriptor, everything else from the URL, both reporting to
                    // TrackInfoReadyListener.
                    trackInfoPendingItem = item;
                    TrackInfoListener trackInfoListener = new TrackInfoReadyListener(this, item);
                    boolean local = item.isAsset();
                    if (local) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String path = item.url;
                            // A non-empty playlist folder prefixes the asset path; folder "music"
                            // with URL "a.mp3" opens "music/a.mp3".
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                path = playlist.folder + "/" + path;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            assetInfoTask.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoPendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }

                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoListener);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{item.url});
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {

                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }

                });
            }
        }
    }

    /**
     * Ticks the submenu entry matching the stored shuffle mode and the one matching the stored
     * repeat mode; other values map to the repeat-off entry.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(com.weltavik.sdfasfawetqads.R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleSubMenu = item.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffle = getShuffleMode();
                MenuItem shuffleItem = shuffleSubMenu.findItem((shuffle == Playlist.ShuffleMode.SEQUENTIAL)? com.weltavik.sdfasfawetqads.R.id.shuffle_mode_off : com.weltavik.sdfasfawetqads.R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(com.weltavik.sdfasfawetqads.R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatSubMenu = item.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeat = getRepeatMode();
                int menuItemId;
                switch (repeat) {
                    case OFF:
                        menuItemId = com.weltavik.sdfasfawetqads.R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        menuItemId = com.weltavik.sdfasfawetqads.R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        menuItemId = com.weltavik.sdfasfawetqads.R.id.repeat_mode_single;
                        break;
                    default:
                        menuItemId = com.weltavik.sdfasfawetqads.R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatItem = repeatSubMenu.findItem(menuItemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The track index comes from pendingRequestType, which requestStoragePermission stored; a
     * denial or empty result does nothing, and the pending pair is cleared after every result,
     * including codes passed to super.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_SET_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * On returning to the activity an expandable playlist is refreshed according to the manager's
     * stored status: EXPANDED starts a new expansion, SAVED reloads the saved copy with a one-day
     * maximum age, and other statuses do nothing.
     */
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio282873_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause resets the
     * mark.
     */
    @SuppressWarnings("deprecation")
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live dialog view only while it is showing; otherwise no
     * offset is written and onCreate reads 0.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoPendingItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoPendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View sv = trackInfoView.findViewById(com.weltavik.sdfasfawetqads.R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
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
     * Binds to the audio service once per start, starts the cache binding, registers the three
     * receivers and syncs the seek bar. cacheBound takes bindService's return value, so a failed
     * bind is not unbound in onStop.
     */
    protected void onStart() {
        super.onStart();
        Intent intent;
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            intent = new Intent("com.weltavik.sdfasfawetqads.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.weltavik.sdfasfawetqads.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; the START action and PLAYER_TYPE 0
            // go with the binding intent.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.weltavik.sdfasfawetqads.broadcast.STATE_CHANGED");
            filter.addAction("com.weltavik.sdfasfawetqads.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.weltavik.sdfasfawetqads.broadcast.POSITION_CHANGED");
            filter.addAction("com.weltavik.sdfasfawetqads.broadcast.TRACK_CHANGED");
            filter.addAction("com.weltavik.sdfasfawetqads.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(SetRingtoneReceiver.BROADCAST_RINGTONE_SET);
            filter.addAction(SetRingtoneReceiver.BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(PlaylistManagerReceiver.BROADCAST_PLAYLIST_LOADED);
            filter.addAction(PlaylistManagerReceiver.BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(PlaylistManagerReceiver.BROADCAST_PLAYLIST_SAVED);
            filter.addAction(PlaylistManagerReceiver.BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(PlaylistManagerReceiver.BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless a save is already running, stops the cache check,
     * releases both service bindings and all receivers, then drops view references so the next
     * start looks them up again. The blinker stops with the time label left visible and the
     * spinner collapses.
     */
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio282873_PlaylistManager.isSaving(this)) {
            savePlaylist();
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
            unbindService(audioConnection);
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
        trackTitleText = null;
        seekBar = null;
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeText != null) {
            currentTimeText.setVisibility(View.VISIBLE);
        }
        hideRefreshSpinner();
    }

    /**
     * The primaryColor parameter hides the field of the same name; it goes to applyTheme, where -1
     * selects the theme's colours. A swatch of -1 leaves the controls background unchanged.
     */
    protected void onToolbarSwatchReady(int swatchColor, int primaryColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(com.weltavik.sdfasfawetqads.R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(primaryColor);
    }

    protected void onUserLeaveHint() {
    }

    /**
     * True only when the service is connected, both playlists exist and the service's playlist is
     * the same playlist as the activity's one.
     */
    private boolean isPlayingPlaylist() {
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioPlaylist);
    }

    /**
     * Below API 23 (M) writing system settings needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    protected void setContentView() {
        setContentView(com.weltavik.sdfasfawetqads.R.layout.audio_main);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.weltavik.sdfasfawetqads.R.array.activity_000_classes);
    }

    protected boolean isParentReachable() {
        return appHelper.isReachable(this, "material");
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a phone type of NONE returns
     * false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Before the menu is built refreshMenuItem is null, so the request is stored in
     * startProgressWhenReady and onCreateOptionsMenu replays it.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again each call because onStop clears it. It is enabled only while the
     * service is on this playlist; with a prepared track the maximum becomes the duration and the
     * position and both labels are set, with -1 read as unknown and shown as "0:00". While
     * playing, progressUpdater is scheduled one second later.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(com.weltavik.sdfasfawetqads.R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    if (trackTitleText == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags act: the player seeks only when it is on this playlist,
                        // but the time label follows the thumb either way.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The manager reads the playlist from its static holder, so the current one is published
     * before the SAVE intent starts the service.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.weltavik.sdfasfawetqads.Audio282873.PlaylistManager.action.SAVE", null, this, Audio282873_PlaylistManager.class);
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", "Audio282873_playlist.json");
        Audio282873_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * player state and current index; nothing is saved before the layout manager exists.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.sync();
                // Callers assign the new playlist to the playlist field before calling, so this
                // compares the service's playlist with the new one. If they do not match and are
                // different playlists the service keeps its own and the method returns.
                if (!audioPlaylist.matches((Object) playlist)) {
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only when its item is the track the service
                    // is actually on; otherwise the current item is looked up in the new playlist
                    // by item and then by URL, and an index that is still invalid leaves the new
                    // playlist's cursor as it was.
                    int currentIndex = audioPlaylist.getCurrentIndex();
                    if ((currentIndex == -1) || !AudioItem.areSameTrack(audioPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new playlist takes over the service's playback state, and the service then
                // receives it; with no playlist in the service it receives the new one directly.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Handles the manager service's results. For load and expand, isPlaying and both modes are
     * read before the playlist is replaced, so the stored modes override whatever the new playlist
     * carries.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        static final String BROADCAST_PLAYLIST_LOADED = "com.weltavik.sdfasfawetqads.Audio282873.PlaylistManager.broadcast.PLAYLIST_LOADED";
        static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.weltavik.sdfasfawetqads.Audio282873.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        static final String BROADCAST_PLAYLIST_SAVED = "com.weltavik.sdfasfawetqads.Audio282873.PlaylistManager.broadcast.PLAYLIST_SAVED";
        static final String BROADCAST_PLAYLIST_EXPANDED = "com.weltavik.sdfasfawetqads.Audio282873.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        static final String BROADCAST_ERROR = "com.weltavik.sdfasfawetqads.Audio282873.PlaylistManager.broadcast.ERROR";

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // True when the service has no playlist or already holds the same playlist as the
                // one being replaced.
                boolean isPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode saveRepeat = getRepeatMode();
                Playlist.ShuffleMode saveShuffle = getShuffleMode();
                Playlist newPlaylist = Audio282873_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = saveRepeat;
                    playlist.shuffleMode = saveShuffle;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is saved again, whereas after expansion the save was
                    // already requested through SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if ((audioService != null) && isPlayingPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // No usable saved copy, so the playlist is built from scratch.
                expandPlaylist();
            } else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                boolean isPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode saveRepeat = getRepeatMode();
                Playlist.ShuffleMode saveShuffle = getShuffleMode();
                Playlist newPlaylist = Audio282873_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = saveRepeat;
                    playlist.shuffleMode = saveShuffle;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshSpinner();
            } else if (!BROADCAST_PLAYLIST_SAVED.equals(action) && BROADCAST_ERROR.equals(action)) {
                String statusExtra = intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        static final String BROADCAST_RINGTONE_SET = "com.weltavik.sdfasfawetqads.SetRingtoneService.RINGTONE_SET";
        static final String BROADCAST_ERROR = "com.weltavik.sdfasfawetqads.SetRingtoneService.ERROR";

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BROADCAST_RINGTONE_SET.equals(action)) {
            } else if (BROADCAST_ERROR.equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Follows AudioService broadcasts, ignoring all of them unless the service is playing this
     * activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()){
                if ("com.weltavik.sdfasfawetqads.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.weltavik.sdfasfawetqads.extra.STATE");
                    intent.getIntExtra("com.weltavik.sdfasfawetqads.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing shows the new title and the pause button straight away and
                        // resets progress to zero before the track starts.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if ((blinker != null) && (currentTimeText != null)) {
                                blinker.stop();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // updateSeekBar reloads duration and position and starts the one-second
                        // progress updates.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if ((blinker != null) && (currentTimeText != null)) {
                                blinker.stop();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        // Stopped resets progress and buttons and blanks the title, unless it
                        // already shows the no_track placeholder.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(com.weltavik.sdfasfawetqads.R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if ((blinker != null) && (currentTimeText != null)) {
                                blinker.stop();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }
                            if ((statusText != null) && !statusText.equals(getString(com.weltavik.sdfasfawetqads.R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the rows so their playing and paused markers
                    // follow the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.weltavik.sdfasfawetqads.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position is in milliseconds, the same unit as the seek bar maximum
                        // set from getDuration.
                        int currentPositionMillis = intent.getIntExtra("com.weltavik.sdfasfawetqads.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(currentPositionMillis);
                        setCurrentTime(TimeFormatter.format(currentPositionMillis));
                    }
                } else if ("com.weltavik.sdfasfawetqads.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String trackTitle = intent.getStringExtra("com.weltavik.sdfasfawetqads.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track placeholder; non-empty text sent while the
                    // service is stopped is blanked, unless the current title is already the
                    // placeholder.
                    if ((trackTitle == null) || (trackTitle.length() == 0)) {
                        trackTitle = getString(com.weltavik.sdfasfawetqads.R.string.no_track);
                    } else {
                        if ((audioService != null) && audioService.getState() == AudioService.PlaybackState.Stopped
                                && (statusText != null) && !statusText.equals(getString(com.weltavik.sdfasfawetqads.R.string.no_track))) {
                            trackTitle = "";
                        }
                    }
                    setTrackTitle(trackTitle);
                } else if (!"com.weltavik.sdfasfawetqads.broadcast.TRACK_CHANGED".equals(action)
                        && "com.weltavik.sdfasfawetqads.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; an error without a message changes
                    // nothing.
                    String errorMessage = intent.getStringExtra("com.weltavik.sdfasfawetqads.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Reconciles each track's cache record in the background and reports whether anything changed,
     * so the list redraws once at the end instead of per item.
     */
    final class CacheCheckTask extends AsyncTask {

        Audio282873 activity;

        /**
         * Reads the activity's playlist and service into locals once; the loop checks isCancelled
         * before every item, so cancelling from onStop stops it between items.
         */
        protected final Object doInBackground(Object[] emptyParams) {
            boolean changed = false;
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            if ((playlist != null) && (activity.audioCacheService != null)) {
                boolean verifyFiles = CacheSettings.isCacheEnabled();
                boolean refreshQueue = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service is not on this playlist the comparison target is the empty
                    // item, so no row is treated as playing.
                    AudioItem playingItem = isPlaying? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String path = item.url;
                            boolean playing = item.isSameTrack(playingItem);
                            if (activity.audioCacheService.hasItem(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
                                boolean fileExists = (activity.audioCacheService != null) && (path != null) && (path.length() > 0) && (new File(activity.audioCacheService.getPath(path))).exists();
                                // A downloaded record stays marked only when caching is enabled
                                // and its file exists; for example a file on disk with caching
                                // disabled is unmarked, as is an enabled cache whose file is gone.
                                if (cacheItem.downloaded && !(verifyFiles && fileExists)) {
                                    activity.audioCacheService.setDownloaded(path, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto download on, queued cacheable non-live items are
                                // restarted; otherwise a record left in PLAYING or STREAMING for a
                                // track that is not now playing is reset to STOPPED.
                                if (refreshQueue && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.url, false, false);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (!isPlaying || !playing)) {
                                    activity.audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The track the service is on gets STREAMING or PLAYING while playing
                            // and PAUSED when paused, whether or not it had a cache record.
                            if (isPlaying && playing) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a connected audio service only the downloaded-file check runs;
                    // playback states are left as stored.
                    int count;
                    String path;
                    count = playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            path = item.url;
                            if (activity.audioCacheService.hasItem(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
                                boolean fileExists = (activity.audioCacheService != null) && (path != null) && (path.length() > 0) && (new File(activity.audioCacheService.getPath(path))).exists();
                                if (cacheItem.downloaded && !(verifyFiles && fileExists)) {
                                    activity.audioCacheService.setDownloaded(path, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        /**
         * Skips the redraw when cancelled, when nothing changed, or when the list view is gone.
         */
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        protected final void onCancelled() {
        }

    }

    // Toggles the current-time label each tick so it blinks while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Flips visibility on every tick; blinkVisible is toggled after each write, so the label
        // alternates between visible and invisible.
        public final void run() {
            if (currentTimeText != null) {
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Re-posts itself every 1000 ms while the service is playing and stops rescheduling once it is
     * not, or once onStop has cleared the seek bar.
     */
    private Runnable progressUpdater = new Runnable() {

        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }

    };


/**
 * Listener for the result of fetching track info.
 */
static final class TrackInfoFetchListener implements Fetcher.FetchListener {

	/**
	 * Holds the activity and the live stream item whose metadata is being fetched.
	 */
	final Audio282873 owner;
	final AudioItem item;

	TrackInfoFetchListener(final Audio282873 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onFetched(TrackInfo2 trackInfo2) {

		// showTrackInfo clears the pending fetch and posts the dialog update, so no dialog work
		// happens in this call.
		owner.showTrackInfo(item, trackInfo2);

	}

	/*
	 * Keeps the stream's URL for ERROR_PAGE and ERROR_READ.
	 */
	@Override
	public final void onError(String url, int code) {
		// Other error codes leave lastBadHtml as it was, so a later request for the stream fetches
		// again.
		switch (code) {
			case Fetcher.ERROR_PAGE:
			case Fetcher.ERROR_READ:
				owner.lastBadHtml = url;
				break;
			default:
				break;
		}
	}
}

/**
 * Fills in the track info fields from the received track info and shows the track info dialog.
 */
static final class TrackInfoReadyListener implements TrackInfoListener {

	final Audio282873 owner;
	final AudioItem item;

	TrackInfoReadyListener(final Audio282873 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {

		// The progress dialog is discarded before the info dialog is shown, so a later request
		// builds a new one.
		owner.removeDialog(DIALOG_GETTING_TRACK_INFO);

		owner.trackInfoPendingItem = null;
		
        owner.trackInfoTitle = item.title;
        
  	    // Without tag data artist, album and year become empty and onPrepareDialog hides those
  	    // sections; the shoutcast block is always empty for these non-live items.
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
        // The task reference is dropped before the dialog opens, so the progress dialog's cancel
        // handler no longer finds a task to cancel.
        owner.trackInfoTask = null;
	    owner.showDialog(DIALOG_TRACK_INFO);

	}
}
}
