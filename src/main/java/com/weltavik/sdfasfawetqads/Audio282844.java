/*
 * Shows a list of audio tracks and playback controls, binding to AudioService for playback and to
 * AudioCacheService for download state, and keeping the controls in step with the broadcasts those
 * services send. onCreate either builds the playlist directly from resource arrays or asks
 * Audio282844_PlaylistManager to load or expand it; PlaylistManagerReceiver then installs the
 * result, syncs it into the service and fills the RecyclerView. Shuffle and repeat modes are
 * stored in SharedPreferences and copied into both the activity's playlist and the service's.
 * Receivers and both bindings are set up in onStart and released in onStop, so each handler has to
 * cope with a null audioService. Track-info dialogs use the managed
 * showDialog/onCreateDialog/onPrepareDialog cycle, and the info fetch starts when the progress
 * dialog is prepared.
 */
package com.weltavik.sdfasfawetqads;

import android.Manifest;
import android.app.Activity;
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
import com.weltavik.sdfasfawetqads.Fetcher.FetchListener;

/**
 * Acts as its own listener for button clicks, list-row clicks and row context menus, so onClick,
 * onItemClick, onCreateItemContextMenu and onContextItemSelected all work on the same playlist
 * field and the same audioService reference.
 */
public class Audio282844 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * -1 means no colour has been resolved yet; onCreate then fills it from
     * AppUtils.getThemeColor, and it is later passed to AppUtils.getAppName when building share
     * text.
     */
    int accentColor = -1;

    /**
     * Together with pendingSoundType, carries a sound request across a permission dialog or the
     * system settings screen. It holds the menu group (1 ringtone, 2 notification, 3 alarm) and is
     * also used as the permission request code; -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite its name, this holds the playlist position chosen in the context menu: callers pass
     * the row index as the second argument of setSoundWithPermission, and the result handlers pass
     * it on to setSystemSound as the position.
     */
    private int pendingSoundType = -1;

    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The running info fetch and the item it belongs to. A non-null trackInfoItem is written to
     * the saved state so that a recreated activity knows a fetch was under way. showTrackInfo, the
     * progress dialog's cancel listener and onDestroy clear them.
     */
    TrackInfoTask trackInfoTask;
    AudioItem trackInfoItem;

    /**
     * Each receiver is created and registered in onStart only while its field is null, then
     * unregistered and set back to null in onStop, so a receiver is never registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Both colours start with the same value until applyTheme recomputes them. The highlight
     * colour tints active controls and the normal colour tints inactive mode indicators.
     */
    private int highlightColor = -536870913;
    private int normalColor = -536870913;

    /**
     * serviceBound becomes true only in onServiceConnected. serviceBindRequested is set before
     * each bindService call, so onStart does not bind a second time while a connection is still
     * pending. onStop unbinds when either flag is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioService audioService;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * The text last given to setTrackTitle. It is kept even while the title view is missing so it
     * can be saved and restored, and the receiver compares it with the no_track string.
     */
    private String statusText;

    private Playlist playlist;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    private int toolbarColor;

    /**
     * onCreate resets this to false. When it is true, populateList or onServiceConnected starts
     * playback at track 0 and then clears it.
     */
    private boolean refreshPending;
    /**
     * True when the resource arrays describe a playlist that Audio282844_PlaylistManager has to
     * expand. It decides whether onCreate loads through the manager or builds the list directly,
     * and whether onStop and onRestart save or reload.
     */
    private boolean playlistExpandable;
    /**
     * Set while the framework retains a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    private Toast toast = null;
    /**
     * The display rotation captured at the end of onCreate.
     */
    private int displayRotation = -1;
    /**
     * Controls whether the options menu keeps its refresh item; it is true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * Records that a refresh animation was requested before the menu item existed, so
     * onCreateOptionsMenu can start it once the item is found.
     */
    private boolean progressWhenReady;
    private MenuItem refreshMenuItem;

    /**
     * Each tick of the blinker flips the elapsed-time view between visible and invisible while
     * playback is paused; stopBlinking stops the timer and leaves the view visible whichever phase
     * it was in.
     */
    private boolean blinkVisible = false;
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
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

    /**
     * Name of the preferences file that holds the shuffle and repeat modes. The list scroll
     * position uses the activity's own getPreferences file instead.
     */
    private static final String PREFS_NAME = "com.weltavik.sdfasfawetqads.AudioActivity";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Keys for the saved instance state written in onSaveInstanceState and read back in onCreate.
     */
    private static final String EXTRA_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String EXTRA_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String EXTRA_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String EXTRA_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String EXTRA_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String EXTRA_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String EXTRA_STATUS_TEXT = "StatusText";
    private static final String EXTRA_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String EXTRA_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String EXTRA_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String EXTRA_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String EXTRA_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String EXTRA_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    /**
     * Ids for the managed dialogs. onCreateDialog builds each one once, and onPrepareDialog fills
     * it in or starts work each time it is shown.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Created in a field initializer, so it is tied to the thread that constructs the activity.
     * Fetch callbacks use it to post dialog changes.
     */
    private final Handler handler = new Handler();

    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * URL of the last live stream whose metadata fetch came back empty or failed. It is volatile
     * because fetch callbacks write it, and isNewHtml checks it to avoid fetching the same stream
     * again.
     */
    volatile String lastBadHtml;

    /**
     * Reads the stored repeat mode and uses OFF when nothing is stored. valueOf throws
     * IllegalArgumentException for an unknown stored name and never returns null, so the fallback
     * chain below runs only when prefs is null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Applies a repeat mode everywhere it lives: the bound service, the activity's playlist, the
     * indicator icon and the preferences file. commit writes synchronously, so the next
     * loadRepeatMode call, for example from onPrepareOptionsMenu, already sees the new value. A
     * null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reads the stored shuffle mode and uses SEQUENTIAL when nothing is stored. As with the repeat
     * mode, the null fallback can only run when prefs is null, and an unknown stored name throws.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Applies a shuffle mode to the activity's playlist, then to the service's playlist, then to
     * the indicator and the stored preference. Choosing SHUFFLE reorders the list at once;
     * choosing SEQUENTIAL only changes the flag here.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        // When the activity has no playlist of its own, the service playlist is shuffled without
        // comparing orders.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            // Only shuffle separate service playlist if instance playlist is dissimilar
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        // The indicator is updated before the preference is written, so it follows the requested
        // mode even if the editor turns out to be null.
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Asks the playlist manager service to expand the playlist described by four parallel resource
     * arrays (files, titles, descriptions, types) and to save the result to the JSON file. The
     * built expander goes into the manager's static slot before the service starts. The answer
     * comes back as a PLAYLIST_EXPANDED or ERROR broadcast, and both handlers stop the refresh
     * animation started at the end.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.weltavik.sdfasfawetqads.Audio282844.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio282844_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio282844/playlist_768761_703316_282844";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        // Modes come from preferences rather than from the current playlist, so the expanded list
        // keeps the user's stored choices.
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.activityClass = getClass().getName();
        Audio282844_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio282844_track_files);
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio282844_track_titles);
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio282844_track_descriptions);
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio282844_track_types);
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", "Audio282844_playlist.json");
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Asks the manager to read the saved JSON playlist, passing maxAge in milliseconds. The reply
     * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist. The
     * callers pass 0 or one day (24*60*60*1000 = 86,400,000 ms).
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.weltavik.sdfasfawetqads.Audio282844.PlaylistManager.action.LOAD",
                null, this, Audio282844_PlaylistManager.class);

        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", "Audio282844_playlist.json");
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * The SAVE intent carries only the file name; the playlist itself travels through the
     * manager's static current-playlist slot, so setCurrentPlaylist has to run before
     * startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.weltavik.sdfasfawetqads.Audio282844.PlaylistManager.action.SAVE",
                null, this, Audio282844_PlaylistManager.class);

        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", "Audio282844_playlist.json");
        Audio282844_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument.
     * Dismissing the dialog with back or a touch outside goes to cancelListener instead, so each
     * caller has to clear its pending state in both places.
     */
    private void showConfirmDialog(String question, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(question)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * From API 23 the user must grant the app permission to change system settings; on earlier
     * releases this returns true without asking.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager also counts as telephony, so only a device that reports
     * PHONE_TYPE_NONE is treated as having no phone. This decides whether the ringtone menu entry
     * is offered and whether setSystemSound accepts a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Maps a RingtoneManager type to the localized label used in error toasts, for example
     * TYPE_ALARM gives the alarm_sound string. Any other value throws IllegalArgumentException.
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
     * Sets a system sound after making sure external storage can be written. requestCode 1, 2 or 3
     * selects ringtone, notification or alarm, and ringtoneType is in fact the row position. The
     * pending values are stored first so that onRequestPermissionsResult can finish the job if a
     * permission dialog intervenes.
     */
    private void setSoundWithPermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingSoundType = ringtoneType;

        // With the permission already granted, the sound is set right away and the pending state
        // is cleared; a requestCode other than 1 to 3 does nothing but still clears it.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 1: {
                    setSystemSound(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setSystemSound(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setSystemSound(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingRequestCode = -1;
            pendingSoundType = -1;
        } else {
            // If the user has refused before, explain first; only the OK button goes on to the
            // system request, which uses the stored pendingRequestCode so the result maps back to
            // the right sound type.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio282844.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingSoundType = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                            }
                        }
                );
            } else {
                // The first request goes straight to the system dialog, and its request code is
                // again the sound group, which onRequestPermissionsResult matches against 1 to 3.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
    }

    /**
     * Used on API 23 and later when the app may not write system settings. It asks for
     * confirmation, then opens the system screen for this package with request code 50;
     * onActivityResult checks the grant again and, if allowed, continues through
     * setSoundWithPermission with the stored pending values.
     */
    private void requestWriteSettingsThenSet(
            int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingSoundType = ringtoneType;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse(
                                        "package:com.weltavik.sdfasfawetqads"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }
                });
    }

    /**
     * SHUFFLE only applies the highlight tint and keeps whatever drawable is already set, while
     * SEQUENTIAL puts back the shuffle icon and applies the normal tint. A layout without the
     * indicator leaves this as a no-op.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageView =
                (ImageButton) findViewById(R.id.indicator_shuffle);

        if (imageView != null) {
            switch (shuffleMode) {
                case SHUFFLE: {
                    imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SEQUENTIAL:
                default: {
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Picks the icon and tint for each repeat mode: ONE_TRACK uses the repeat-one icon with the
     * highlight tint, ALL_TRACKS uses the plain repeat icon with the highlight tint, and OFF uses
     * the plain icon with the normal tint. Because both use the same icon, colour is the only
     * visible difference between ALL_TRACKS and OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView =
                (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            switch (repeatMode) {
                case ONE_TRACK: {
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS: {
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case OFF:
                default: {
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Reads from preferences, not from the playlist, so the indicators show the stored choice even
     * before a playlist or the service is available.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    /**
     * Exactly one of the play and pause buttons is visible. Pause shows only while playback is
     * active and the service is playing this activity's playlist, so playback from another screen
     * still shows play here. Buttons are looked up lazily because onStop and other paths may leave
     * the fields null.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Example: title "Song", album "A", artist "B" and no date gives "Song (A, B)". A shareable
     * uri is appended after a space. An untitled item falls back to its uri, and the result is
     * wrapped in the listening_to string, or is "" when there is neither title nor uri.
     */
    private String describeTrack(AudioItem item) {
        String trackStatus = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String releaseDate = item.year;

                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveReleaseDate = (releaseDate != null && releaseDate.length() > 0);

                // With no album the text opens at the artist, for example title "Song", artist
                // "B", date "Y" gives "Song (B, Y)"; with only a date it is "Song (Y)".
                if (haveAlbum || haveArtist || haveReleaseDate) {
                    trackStatus = title + " (";

                    if (haveAlbum) {
                        trackStatus += album;
                        if (haveArtist) {
                            trackStatus += ", " + artist;
                        }
                        if (haveReleaseDate) {
                            trackStatus += ", " + releaseDate;
                        }
                    } else if (haveArtist) {
                        trackStatus += artist;
                        if (haveReleaseDate) {
                            trackStatus += ", " + releaseDate;
                        }
                    } else if (haveReleaseDate) {
                        trackStatus += releaseDate;
                    }

                    trackStatus += ")";
                } else {
                    trackStatus = title;
                }

                // Only titled items get the shareable uri appended; an untitled item already uses
                // its url as the whole description.
                if (item.hasShareableUri()) {
                    if (trackStatus.length() > 0) {
                        trackStatus += " ";
                    }
                    trackStatus += item.url;
                }
            } else {
                String resUri = item.url;
                if (resUri != null && resUri.length() > 0) {
                    trackStatus = item.url;
                }
            }
        }

        // The listening_to format string wraps the description; an empty result lets callers fall
        // back to the app name.
        return trackStatus.length() > 0 ? getString(R.string.listening_to, trackStatus) : "";
    }

    /**
     * statusText is updated even when the title view cannot be found, so the text still survives a
     * restart through the saved state.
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
     * Like the other view helpers, this looks the view up again when the cached field is null, for
     * example after onStop clears titleView and seekBar.
     */
    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    private void setTotalTimeText(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * If the menu already has its refresh item, expanding its action view shows progress;
     * otherwise progressWhenReady records the request and onCreateOptionsMenu starts the animation
     * when the item appears.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Also clears progressWhenReady, so a menu rebuilt later does not restart an animation that
     * has already ended.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    private void startBlinking() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    /**
     * Does nothing until currentTimeView has been looked up; otherwise it stops the timer and
     * forces the time text visible in case the last tick hid it.
     */
    private void stopBlinking() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the seek bar and elapsed time back to zero, as after a Stopped broadcast.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Returns true for any non-null URL other than the last failed one. Example: a fetch for
     * stream X comes back empty, so lastBadHtml becomes X and isNewHtml(X) returns false; the
     * dialog then shows empty info straight away instead of fetching X again.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps in the new playlist, so the
     * RecyclerView keeps its layout manager. The scroll position comes from the listIndex
     * preference written by saveListState. Nothing happens while recyclerView is null.
     */
    private void populateList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this,
                        this, playlist, R.layout.audio_list_row_audio282844));
            } else {
                PlaylistAdapter adapter =
                        (PlaylistAdapter) recyclerView.getAdapter();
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

            // A pending refresh starts track 0 when the service is stopped, or when it is paused
            // on a different playlist; a paused service already on this playlist is left alone.
            if (refreshPending && playlist != null && audioService != null) {
                boolean isSame = playlist.isSame(audioService.getPlaylist());
                boolean startPlaying = audioService.isStopped() ||
                        (audioService.isPaused() && !isSame);
                if (startPlaying) {
                    playTrackAt(0);
                }

                refreshPending = false;
            }
        }
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) together with the
     * playlist's player state and current index in the activity's preferences, so populateList can
     * restore the scroll position later.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = 0;
            int firstVisible =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible != RecyclerView.NO_POSITION) {
                listIndex = firstVisible;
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

    /**
     * Looks the seek bar up on every call because onStop clears the field. The bar is enabled only
     * while the service plays this activity's playlist. Its maximum is the track duration, a
     * position of -1 shows as 0:00, and while playing the progressUpdater chain is scheduled one
     * second ahead. It also installs the drag listener and syncs the play/pause buttons.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Double-check that we are playing the correct playlist
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // titleView is null right after playTrackAt or onStop, so the service's
                    // now-playing text is fetched again only at those moments.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1) {
                        setTotalTimeText(TimeFormatter.format(totalDuration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only drags by the user cause a seek, and only when the service is on this
                // playlist; the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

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
     * Re-posts itself every 1000 ms for as long as the service reports playing. The chain ends
     * when playback stops, when the service reference is gone, or when onStop nulls seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Takes the AudioService instance from the ServiceBinder's weak reference, then brings the
     * screen up to date. If the service has no playlist or an empty one it is given ours. If it
     * already holds the same playlist, the activity switches to the service's own object so both
     * share one current index and state, and the adapter is pointed at it.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            // A service that is already paused on this playlist makes the elapsed time blink, as
            // it would after a Paused broadcast.
            if (audioService.getState() == AudioService.PlaybackState.Paused && isPlayingCurrentPlaylist()) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist == null ||
                        audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setDebug(false);
                } else {
                    if (playlist.isSame(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setDebug(false);
                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }

                // A refresh requested before the service connected is carried out here, once the
                // service holds the playlist.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // Runs even when there is no playlist yet, because the indicators read their state
            // from preferences.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * True only when the service and a playlist are both present and the service's playlist isSame
     * as this one. Most broadcast handling and the prev/next buttons depend on this check.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSame(audioService.getPlaylist());
    }

    /**
     * Makes the row at index current, gives the service the playlist and sends the play intent
     * with TRACK_INDEX. startService keeps playback going after the activity unbinds. If the
     * binding is not up yet it is requested here, and onServiceConnected refreshes the controls;
     * otherwise updateSeekBar does it at once. Nothing is sent when the adapter has no item at
     * that index or the service is null.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(index) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setDebug(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, Audio282844.this, audioService.getClass());
            intent.putExtra("com.weltavik.sdfasfawetqads.extra.TRACK_INDEX", index);

            startService(intent);

            // Clearing the cached title view makes the next updateSeekBar load the new track's
            // now-playing text.
            titleView = null;

            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * The menu group id encodes the action (1 ringtone, 2 notification sound, 3 alarm, 4 share, 6
     * track info) and the item id carries the row position; onContextItemSelected decodes both.
     * The ringtone entry appears only on devices with telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * True when the cache service is bound, the uri is non-empty and the cache service's file path
     * for it exists on disk.
     */
    private boolean isCachedFile(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getCachedFilePath(uri)).exists();
    }

    /**
     * Negative positions, such as a row that no longer has an adapter position, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Lower-cases the activity type and adds a suffix, giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        return ("Audio").toLowerCase() + "_event";
    }

    /**
     * Starts each visible session: binds AudioService with the START action and player type 0,
     * registers the three broadcast receivers, binds the cache service, and refreshes the seek
     * bar. Receiving PLAYLIST_LOADED, for example, depends on the receiver registered here.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The requested flag blocks a second bind while the first connection is still pending.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent intent = new Intent("com.weltavik.sdfasfawetqads.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.weltavik.sdfasfawetqads.extra.PLAYER_TYPE", 0);

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Create IntentFilter
            IntentFilter intentFilter = new IntentFilter(
                    "com.weltavik.sdfasfawetqads.broadcast.STATE_CHANGED");
            intentFilter.addAction(
                    "com.weltavik.sdfasfawetqads.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction(
                    "com.weltavik.sdfasfawetqads.broadcast.POSITION_CHANGED");
            intentFilter.addAction(
                    "com.weltavik.sdfasfawetqads.broadcast.TRACK_CHANGED");
            intentFilter.addAction(
                    "com.weltavik.sdfasfawetqads.broadcast.ERROR");
            intentFilter.addCategory(
                    Intent.CATEGORY_DEFAULT);

            // Create AudioServiceReceiver if it does not exist
            audioServiceReceiver = new AudioServiceReceiver();

            // Register receiver if not null
            if (audioServiceReceiver != null) {
                // Register receiver
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            // Create IntentFilter
            IntentFilter intentFilter = new IntentFilter(
                    "com.weltavik.sdfasfawetqads.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction(
                    "com.weltavik.sdfasfawetqads.SetRingtoneService.ERROR");
            intentFilter.addCategory(
                    Intent.CATEGORY_DEFAULT);

            // Create SetRingtoneReceiver if it does not exist
            setRingtoneReceiver = new SetRingtoneReceiver();

            // Register receiver if not null
            if (setRingtoneReceiver != null) {
                // Register receiver
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Create IntentFilter
            IntentFilter intentFilter = new IntentFilter(
                    "com.weltavik.sdfasfawetqads.Audio282844.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.weltavik.sdfasfawetqads.Audio282844.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.weltavik.sdfasfawetqads.Audio282844.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.weltavik.sdfasfawetqads.Audio282844.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.weltavik.sdfasfawetqads.Audio282844.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(
                    Intent.CATEGORY_DEFAULT);

            // Create PlaylistManagerReceiver if it does not exist
            playlistManagerReceiver = new PlaylistManagerReceiver();

            // Register receiver if not null
            if (playlistManagerReceiver != null) {
                // Register receiver
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // bindService returns whether the bind was started, and that result becomes the flag
        // onStop uses to decide whether to unbind.
        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        updateSeekBar();
    }

    /**
     * Tears down what onStart set up. An expandable playlist is saved first, unless the manager is
     * still saving or expanding. The cache status task is cancelled before the cache service is
     * unbound. The audio binding is released even if it was only requested, because bindService
     * already registered the connection. Receivers are unregistered, and the view caches are
     * cleared so later lookups find fresh views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio282844_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            // Unregister the AudioServiceReceiver
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            // Unregister the SetRingtoneReceiver
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            // Unregister the PlaylistManagerReceiver
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;
        seekBar = null;
        stopBlinking();

        stopRefreshAnimation();
    }

    /**
     * Saves the list scroll position each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        saveListState();

        retainingInstance = false;
    }

    /**
     * Handles broadcasts from AudioService, but only while the service plays this activity's
     * playlist, so playback started from another screen does not touch these controls.
     * STATE_CHANGED drives the buttons, seek bar and blinking, and then redraws the list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {
                if ("com.weltavik.sdfasfawetqads.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.weltavik.sdfasfawetqads.extra.STATE");
                    intent.getIntExtra("com.weltavik.sdfasfawetqads.extra.PLAYER_TYPE", 0);

                    // valueOf throws for a null or unknown state string, so the service has to
                    // send one of the PlaybackState names.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch (state) {
                        case Stopped: {
                            resetSeekBar();

                            updatePlayPauseButtons(false);

                            stopBlinking();

                            // Stopping clears the title unless it already shows the no_track
                            // placeholder.
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }

                        // While preparing, the new title is shown and the pause button appears
                        // straight away, before any audio plays.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            stopBlinking();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }

                        case Playing: {
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            stopBlinking();
                            break;
                        }

                        case Paused: {
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        }
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.weltavik.sdfasfawetqads.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra(
                                "com.weltavik.sdfasfawetqads.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.weltavik.sdfasfawetqads.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.weltavik.sdfasfawetqads.extra.NOW_PLAYING_TEXT");
                    // An empty now-playing text shows the no_track placeholder. Text that arrives
                    // while the service is stopped and the title is not the placeholder is
                    // blanked, which matches the Stopped case above.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }

                    setTrackTitle(nowPlayingText);
                } else if ("com.weltavik.sdfasfawetqads.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.weltavik.sdfasfawetqads.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra(
                            "com.weltavik.sdfasfawetqads.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Receives the outcome from SetRingtoneService; both the success and the error action are
     * accepted without any change to the screen.
     */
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

    /**
     * Handles the manager's replies. LOADED and EXPANDED replace the activity's playlist with the
     * manager's current one, set its modes from preferences, sync it into the service and refill
     * the list. NOT_LOADED falls back to expanding from resources. ERROR stops the refresh
     * animation only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.weltavik.sdfasfawetqads.Audio282844.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is worked out before the playlist field is replaced, because afterwards
                // isSame would compare the service's list with the new playlist rather than the
                // one the service was given.
                boolean playServicePlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist)));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist loadedPlaylist = Audio282844_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored modes override whatever modes were saved in the file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    populateList();
                    updateModeIndicators();

                    // The loaded playlist is saved straight back through the manager's static
                    // slot.
                    savePlaylist();

                    if (playServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();

                    // Check to see if I should blink
                    boolean blink = ((audioService != null) &&
                            isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused);
                    if (blink) {
                        startBlinking();
                    }
                }
            } else if ("com.weltavik.sdfasfawetqads.Audio282844.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // For example, when the saved file is missing or rejected, the list is rebuilt
                // from the resource arrays.
                expandPlaylist();
            } else if ("com.weltavik.sdfasfawetqads.Audio282844.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as LOADED, but without savePlaylist, because the expand request
                // already asked the manager to save after expanding. The refresh animation stops
                // even if the manager returned no playlist.
                boolean playServicePlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist)));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist loadedPlaylist = Audio282844_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    populateList();
                    updateModeIndicators();

                    if (playServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.weltavik.sdfasfawetqads.Audio282844.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.weltavik.sdfasfawetqads.Audio282844.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatus = intent.getStringExtra(
                        "com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    // valueOf throws for an unknown status name; statuses other than
                    // ERROR_EXPANDING are accepted without any action.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * A receiver whose onReceive does nothing.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reuses a single Toast, so rapid taps on the mode buttons replace its text instead of
     * queueing a line of toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio282844.this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Hands the selected track to SetRingtoneService, after checks each reported by a long toast:
     * external storage must be mounted, a playlist and a valid row must exist, the track must not
     * be a live stream, and a ringtone needs a telephony device. The service's reply goes to
     * SetRingtoneReceiver.
     */
    private void setSystemSound(
            int position, int ringtoneType) {
        boolean mediaMounted = Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());

        if (mediaMounted) {
            if (playlist != null) {
                AudioItem audioItem =
                        (playlist.isValidIndex(position) ?
                                playlist.getItem(position) : null);

                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        Toast.makeText(Audio282844.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else {
                        if (!hasTelephony() &&
                                ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(Audio282844.this,
                                    R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            Intent intent = new Intent(Audio282844.this, SetRingtoneService.class);
                            intent.putExtra("com.weltavik.sdfasfawetqads.SetRingtoneService.AUDIO_ITEM", audioItem);
                            // The playlist folder is sent along with the item, as in the asset
                            // path built for track info.
                            intent.putExtra("com.weltavik.sdfasfawetqads.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.weltavik.sdfasfawetqads.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(Audio282844.this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(Audio282844.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(Audio282844.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    // Hands the playlist to the audio service, keeping its current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Only runs when the service already holds a playlist; otherwise the new one is
                // simply installed below.
                Playlist.checkConsistency();
                // The comparison is with the playlist field, and the receivers set that field to
                // newPlaylist before calling, so this branch runs when the service holds an object
                // equal to neither.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSame(newPlaylist)) {
                        // A service playing some other playlist keeps it: the method returns
                        // without installing newPlaylist.
                        return;
                    }

                    // The service playlist's current index is used when it still points at the
                    // service's current item; otherwise the item is looked up in newPlaylist,
                    // first by identity and then by URL. Example: service index -1, current item
                    // found at 4 in newPlaylist, so 4 becomes current there. With no current item
                    // the index stays -1 and nothing is changed.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Whenever the service already had a playlist, the new list takes over its
                // playback state so that the row display matches the service.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Ends a fetch. The fetch fields are cleared immediately on the calling thread, and the dialog
     * work is posted to the handler so callbacks from any thread can use this. A null result or
     * the TrackInfo2.empty() instance, compared by identity, gives the title alone; otherwise the
     * current song follows after two line separators, and a status block lists online state,
     * current/unique, peak and maximum listeners, and bitrate.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 ti) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                    if (ti == null || ti == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String separator = System.getProperty("line.separator");
                        if (ti.getCurrentSong().length() > 0) {
                            trackInfoTitle = item.title +
                                    separator + separator + ti.getCurrentSong();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        trackInfoShoutcast =
                                (ti.online != 0 ?
                                        getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline))
                                        + separator +
                                        getString(R.string.metadata_current_listeners,
                                                ti.currentListeners, ti.uniqueListeners) + separator +
                                        getString(R.string.metadata_peak_listeners,
                                                ti.peakListeners) + separator +
                                        getString(R.string.metadata_max_listeners,
                                                ti.maxListeners) + separator +
                                        getString(R.string.metadata_bitrate,
                                                ti.bitrate);
                    }

                    // Artist, album and year are always emptied here, so those sections stay
                    // hidden in the dialog; only title, stream status and description are filled.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Request 50 is the write-settings screen opened by requestWriteSettingsThenSet. If the grant
     * is now there, the stored request continues through the storage-permission step; otherwise it
     * is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingSoundType != -1) {
                    setSoundWithPermission(
                            pendingRequestCode, pendingSoundType);
                }
            } else {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 are the sound groups passed as request codes. When permission is granted, the
     * stored position is used to set that sound type; a denial does nothing. The pending state is
     * cleared afterwards for every code, including ones passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    /**
     * The managed-dialog framework calls this once per id and reuses the result; onPrepareDialog
     * fills it in each time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder =
                        new android.support.v7.app.AlertDialog.Builder(this);

                dialog = builder.setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear showingTrackInfo, so a later save does
                                // not report the dialog as open.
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
            }

            case GETTING_TRACK_INFO_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(
                        getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling the progress dialog stops the fetch and clears its fields;
                // removeDialog discards the dialog so the next showDialog builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });

                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * For TRACK_INFO, fills each section and hides its heading, divider and text when the value is
     * empty, using "track_has_no_title" for a missing title. For GETTING_TRACK_INFO, preparing the
     * dialog is what starts the fetch, so a progress dialog restored after rotation, with
     * trackInfoItem restored in onCreate, starts the fetch again.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG: {
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleTextView =
                                (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleTextView != null) {
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                titleTextView.setText(trackInfoTitle);
                            } else {
                                titleTextView.setText(
                                        getString(R.string.track_has_no_title));
                            }
                        }

                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistTextView =
                                (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistTextView != null) {
                                artistTextView.setText(trackInfoArtist);
                                artistTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (artistTextView != null) {
                                artistTextView.setVisibility(View.GONE);
                            }
                        }

                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumTextView =
                                (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumTextView != null) {
                                albumTextView.setText(trackInfoAlbum);
                                albumTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (albumTextView != null) {
                                albumTextView.setVisibility(View.GONE);
                            }
                        }

                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearTextView =
                                (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearTextView != null) {
                                yearTextView.setText(trackInfoYear);
                                yearTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (yearTextView != null) {
                                yearTextView.setVisibility(View.GONE);
                            }
                        }

                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastTextView =
                                (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastTextView != null) {
                                shoutcastTextView.setText(trackInfoShoutcast);
                                shoutcastTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (shoutcastTextView != null) {
                                shoutcastTextView.setVisibility(View.GONE);
                            }
                        }

                        View descriptionHeading =
                                trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine =
                                trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionTextView =
                                (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionTextView != null) {
                                descriptionTextView.setText(trackInfoDescription);
                                descriptionTextView.setVisibility(View.VISIBLE);

                                // The scroll is posted so it runs after the dialog has laid out
                                // its text; this restores trackInfoScrollY saved during rotation.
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
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.GONE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.GONE);
                            }
                            if (descriptionTextView != null) {
                                descriptionTextView.setVisibility(View.GONE);
                            }
                        }
                    }

                }

                break;
            }

            case GETTING_TRACK_INFO_DIALOG: {
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // Live streams use MetadataTask unless their URL failed last time. The
                    // callback records an empty or null result as the new lastBadHtml and clears
                    // it on success, then shows the dialog either way.
                    if (item.type.isLive()) {
                        if (isNewHtml(item.url)) {
                            trackInfoItem = item;

                            Callback listener = new Callback() {
                                @Override
                                public void onFinish(Object ti) {
                                    if (ti == null || ti == TrackInfo2.empty()) {
                                        lastBadHtml = item.url;
                                    } else {
                                        lastBadHtml = null;
                                    }

                                    showTrackInfo(item, (TrackInfo2) ti);
                                }
                            };

                            MetadataTask metadataTask = new MetadataTask(listener);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{item.url});
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        // Files use a TrackInfoListener that hands the result to
                        // Audio282844TrackInfoListener together with this item.
                        trackInfoItem = item;

                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo ti) {
                                new Audio282844TrackInfoListener(Audio282844.this, item).onTrackInfo(ti);
                            }
                        };

                        // Bundled assets are opened from the APK, prefixed with the playlist
                        // folder when one is set; for example folder "podcast" and url "a.mp3"
                        // give "podcast/a.mp3". If the asset cannot be opened, the failure clears
                        // the fetch fields and falls back to a title-only dialog.
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            trackInfoTask = assetInfoTask;

                            try {
                                String assetFileName = item.url;
                                String podcastPath = playlist != null ? playlist.folder : null;
                                if (podcastPath != null && !"".equals(podcastPath)) {
                                    assetFileName = podcastPath + "/" + assetFileName;
                                }

                                AssetFileDescriptor assetFileDescriptor =
                                        getAssets().openFd(assetFileName);
                                assetInfoTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(GETTING_TRACK_INFO_DIALOG);

                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{item.url});
                        }
                    }
                } else {
                    // With no item to fetch, the progress dialog is removed in a posted runnable
                    // instead of during prepare.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                            }
                        });
                    }
                }

                break;
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ("Audio");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio282844_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Keeps the share item only when sharing is enabled and the refresh item only when
     * needRefreshAction is true. Keeping a reference to refresh lets start/stopRefreshAnimation
     * reach it, and a refresh requested before the menu existed starts here. The base-class
     * overload is called with false as its third argument.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Ticks the submenu entries that match the stored modes each time the menu opens. Any shuffle
     * mode other than SEQUENTIAL ticks the "on" entry, and a repeat mode outside the three cases
     * keeps the "off" default.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu submenu = shuffleMenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                int shuffleMenuId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem subMenuItem = submenu.findItem(shuffleMenuId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu submenu = repeatMenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int repeatMenuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF: {
                        repeatMenuId = R.id.repeat_mode_off;
                        break;
                    }

                    case ONE_TRACK: {
                        repeatMenuId = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS: {
                        repeatMenuId = R.id.repeat_mode_all;
                        break;
                    }
                }
                MenuItem subMenuItem = submenu.findItem(repeatMenuId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles toolbar actions. Refresh saves the scroll position before expanding, because the
     * expanded list replaces the adapter's data. Stop sends the service's stop action. The repeat
     * entries count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(Audio282844.this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();

                handled = true;
                break;
            }

            case R.id.refresh: {
                saveListState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getStopAction(),
                                    null, Audio282844.this, audioService.getClass());

                    startService(intent);
                }

                handled = true;
                break;
            }

            // Share text prefers the service: its now-playing text (unless it is the no_track
            // placeholder) followed by the current item's shareable url, for example
            // listening_to("X") + " " + U. Without a current service track, the playlist's current
            // item goes through describeTrack; if still empty, the app name is used.
            case R.id.share: {
                Intent intent = null;

                String still_playing = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        still_playing = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.hasShareableUri()) {
                            if (still_playing.length() > 0) {
                                still_playing += " ";
                            }
                            still_playing += currentItem.url;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    still_playing = describeTrack(playlist.getCurrentItem());
                }

                if (still_playing.length() == 0) {
                    still_playing = getString(R.string.listening_to,
                            AppUtils.getAppName(this, accentColor));
                }

                // Perform the operation
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, still_playing);
                // Start the activity
                startActivity(intent);

                handled = true;
                break;
            }

            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    handled = true;
                }
                break;
            }
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * Marks that a configuration change is retaining an instance; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * A non-null trackInfoItem is stored under the "getting" key to show that a fetch was running.
     * The dialog's scroll offset is read from the live view only while it is showing. statusText
     * is stored so onCreate can restore the title before the service reports.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        AudioItem item = trackInfoItem;
        if (item != null) {
            outState.putParcelable(EXTRA_GETTING_TRACK_INFO, item);
        }

        outState.putString(EXTRA_LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(EXTRA_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();

                outState.putInt(EXTRA_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(EXTRA_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(EXTRA_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(EXTRA_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(EXTRA_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(EXTRA_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(EXTRA_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(EXTRA_START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        outState.putBoolean(EXTRA_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(EXTRA_PLAYLIST_EXPANDABLE, playlistExpandable);

        outState.putString(EXTRA_STATUS_TEXT, statusText);
    }

    /**
     * Inflates the music controls into their stub, wires every control to onClick, sets up the
     * list, restores dialog and status state, then chooses how to get the playlist. If the manager
     * is idle, an expandable playlist is loaded through it and a fixed one is built directly from
     * resources. If the manager is busy, only the flags are set and the broadcast result is
     * awaited.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio282844_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id, so lookups such as music_controls in
            // onToolbarSwatchReady find it.
            viewStub.setInflatedId(View.NO_ID);

            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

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

        ImageButton prevButton =
                (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton =
                (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton =
                (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // recyclerView is assumed present from here on: playTrackAt, the receivers and onClick
        // call getAdapter on it without checking.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        Playlist loadedPlaylist = null;

        if (accentColor == -1) {
            accentColor = AppUtils.getThemeColor(this);
        }

        boolean isGettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(
                    EXTRA_SHOWING_TRACK_INFO);

            lastBadHtml = savedInstanceState.getString(
                    EXTRA_LAST_BAD_7_HTML);

            trackInfoItem = (AudioItem) savedInstanceState
                    .getParcelable(EXTRA_GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                isGettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(EXTRA_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(EXTRA_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(EXTRA_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(EXTRA_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(EXTRA_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(EXTRA_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(EXTRA_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(EXTRA_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean(
                    EXTRA_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(EXTRA_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(EXTRA_PLAYLIST_EXPANDABLE);
        }

        refreshPending = false;

        if (!Audio282844_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio282844_track_types,
                    R.array.Audio282844_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 0 when a track-info dialog is showing or being fetched,
                // otherwise one day (1*24*60*60*1000 = 86,400,000 ms).
                long maxAge = (showingTrackInfo ||
                        isGettingTrackInfo ? 0 : 1 * 24 * 60 * 60 * 1000);
                loadPlaylist(maxAge);
            } else {
                // A fixed playlist is built synchronously from the four resource arrays, with the
                // stored modes, and shown without waiting for any broadcast.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio282844/playlist_768761_703316_282844";
                expander = expander.fromResources(this,
                        R.array.Audio282844_track_files,
                        R.array.Audio282844_track_titles,
                        R.array.Audio282844_track_descriptions,
                        R.array.Audio282844_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.activityClass = getClass().getName();
                loadedPlaylist = expander.build();
                playlist = loadedPlaylist;
                populateList();
            }
        } else {
            // After a restart the restored flags are kept; only a fresh launch works them out
            // again from the resources.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio282844_track_types,
                        R.array.Audio282844_track_files);

                needRefreshAction = playlistExpandable;
            }

            // Start progress if the playlist is expanding
            if (Audio282844_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys then adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)
                findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this,
                contentAdLayout);

        Display display = ((WindowManager) getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyTheme(-1);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Works out both control colours and tints every control. A parameter of -1 takes the
     * highlight from the toolbar theme's primary colour, and any other value is used as the
     * highlight directly; the parameter hides the accentColor field. The normal colour is the
     * toolbar theme's secondary colour with the highlight passed as fallback. onCreate calls this
     * with -1 and onToolbarSwatchReady with the swatch's body text colour.
     */
    private void applyTheme(int accentColor) {
        if (accentColor == -1) {
            int toolbarThemeResId = ThemeUtils.getAttrResourceId(this,
                    R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                highlightColor = ThemeUtils.getPrimaryColor(
                        ThemeUtils.resolveTheme(this, toolbarThemeResId));
            }
        } else {
            highlightColor = accentColor;
        }

        normalColor = highlightColor;
        int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            normalColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.resolveTheme(this, toolbarThemeResId), highlightColor);
        }

        ImageView playView =
                (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView =
                (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(highlightColor);
        }

        TextView trackTimeTextView = (TextView) findViewById(R.id.time_current);
        if (trackTimeTextView != null) {
            trackTimeTextView.setTextColor(highlightColor);
        }

        ImageView prevView =
                (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView =
                (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton =
                (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(highlightColor);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A swatch of -1 leaves the control background alone; the controls are re-themed with
     * bodyTextColor in both cases.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout musicControls = (LinearLayout)
                    findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(bodyTextColor);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Shared by all instances; used only by isParentReachable with the "material" argument.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    /**
     * When an expandable playlist's screen comes back, the manager's last status decides what
     * happens: EXPANDED expands again, SAVED reloads with the one-day maximum age, and any other
     * status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Audio282844_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 1 * 24 * 60 * 60 * 1000;
                loadPlaylist(maxAge);
            }
        }
    }

    /**
     * Cancels a running info fetch and drops the service reference; the binding itself was already
     * released in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play hands the playlist to the service and starts its current
     * index (0 without a playlist) with player type 0. Prev and next go to the service while it
     * plays this playlist, and otherwise only move the highlighted row locally. The shuffle
     * indicator toggles with a toast, and the repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS,
     * then back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, Audio282844.this, audioService.getClass());
                    int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);

                    intent.putExtra("com.weltavik.sdfasfawetqads.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.weltavik.sdfasfawetqads.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getPauseAction(),
                                    null, Audio282844.this, audioService.getClass());

                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getStopAction(),
                                    null, Audio282844.this, audioService.getClass());

                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent =
                            new Intent(audioService.getPrevAction(),
                                    null, Audio282844.this, audioService.getClass());

                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveToPrevious();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // Display a message to the user
                    Toast.makeText(Audio282844.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent =
                            new Intent(audioService.getNextAction(),
                                    null, Audio282844.this, audioService.getClass());

                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveToNext(
                            Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // Display a message to the user
                    Toast.makeText(Audio282844.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else if (id == R.id.indicator_shuffle) { // Toggle shuffle mode
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) { // Advance repeat mode
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * The item id is the row position and the group id the action, so -1 is passed straight to the
     * base class. Groups 1 to 3 get write-settings permission first, then storage permission,
     * before setting a sound. Group 6 stores the item and shows the progress dialog, whose
     * preparation starts the fetch. Groups 11 to 19 act on the cache service or on playback for
     * that row.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean handled = true;
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, index);
                        } else {
                            requestWriteSettingsThenSet(1, index);
                        }
                    }

                    break;
                }

                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, index);
                        } else {
                            requestWriteSettingsThenSet(2, index);
                        }
                    }

                    break;
                }

                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, index);
                        } else {
                            requestWriteSettingsThenSet(3, index);
                        }
                    }

                    break;
                }

                case 4: {
                    if (shareEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String still_playing = describeTrack(audioItem);
                                if (still_playing.length() == 0) {
                                    still_playing = getString(R.string.listening_to,
                                            AppUtils.getAppName(this, accentColor));
                                }

                                // Perform the operation
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, still_playing);
                            } else {
                                Toast.makeText(Audio282844.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            // Display a message to the user
                            Toast.makeText(Audio282844.this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }

                        // Start the activity
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }

                    break;
                }

                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLive();

                            trackInfoItem = audioItem;

                            // AudioItem stored in trackInfoItem
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                }

                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Downloads are offered only for cacheable, non-live items. Without a
                            // bound cache service, the request is sent as a DOWNLOAD intent with
                            // the same auto-play flag.
                            if (audioItem.isCacheable() && !audioItem.type.isLive()) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.url, false, true); // true for auto-play
                                } else {
                                    Intent intent = new Intent("com.weltavik.sdfasfawetqads.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.weltavik.sdfasfawetqads.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.weltavik.sdfasfawetqads.extra.AUTOPLAY", true);
                                    // Start the service
                                    startService(intent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                }

                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isCacheable() && !audioItem.type.isLive()) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.url, false, false); // false for auto-play
                                } else {
                                    Intent intent = new Intent("com.weltavik.sdfasfawetqads.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.weltavik.sdfasfawetqads.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.weltavik.sdfasfawetqads.extra.AUTOPLAY", false);
                                    // Start the service
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                }

                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                }

                case 14: {
                    playTrackAt(index);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 15: {
                    playTrackAt(index);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 16: {
                    if (audioService != null && playlist != null) {
                        // Pause, stop and restart act only when the service plays this playlist
                        // and the row is its current index, so a context action on another row
                        // does not touch the track that is playing.
                        boolean playIsCurrentPlaylist =
                                (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(index));

                        if (playIsCurrentPlaylist) {
                            audioService.startIndex = 0;
                            audioService.setDebug(false);

                            Intent intent =
                                    new Intent(audioService.getPauseAction(),
                                            null, Audio282844.this, audioService.getClass());

                            startService(intent);
                        }
                    }
                    break;
                }

                case 17: {
                    if (audioService != null && playlist != null) {
                        boolean stopIsCurrentPlaylist =
                                (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(index));

                        if (stopIsCurrentPlaylist) {
                            audioService.startIndex = 0;
                            audioService.setDebug(false);

                            Intent intent =
                                    new Intent(audioService.getStopAction(),
                                            null, Audio282844.this, audioService.getClass());

                            startService(intent);
                        }
                    }
                    break;
                }

                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean refreshDisplay = false;

                        boolean restartIsCurrentPlaylist =
                                (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                        if (restartIsCurrentPlaylist) {
                            audioService.startIndex = 0;
                            audioService.setDebug(false);

                            // Restarting the current track seeks to 0 and also resets its stored
                            // cache progress; for any other row only the stored progress is reset,
                            // and only when the cache service is bound.
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUri(index), 0);
                            }
                            refreshDisplay = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUri(index), 0);
                                refreshDisplay = true;
                            }
                        }

                        if (refreshDisplay) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.url);
                            } else {
                                Intent intent = new Intent("com.weltavik.sdfasfawetqads.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.weltavik.sdfasfawetqads.extra.FROM_URI", audioItem.url);
                                // Start the service
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                default: {
                    handled = super.onContextItemSelected(item);
                    break;
                }
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Set by cacheServiceConnection. The service is null until it connects and the bound flag is
     * reset in onStop, and the status task is cancelled there too.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private CacheSession activeCacheState;
    private CacheStatusTask cacheStatusTask;

    /**
     * On connect, selects this activity's cache file and starts a CacheStatusTask to bring the
     * cache flags in line with disk and playback state. A reconnect starts another task.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectCache("Audio282844_cache.dat");
            activeCacheState = audioCacheService;
            cacheStatusTask = new CacheStatusTask();
            cacheStatusTask.activity = Audio282844.this;
            cacheStatusTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            activeCacheState = null;
        }
    };

    /**
     * Runs on a background thread reading the activity's playlist, audio service and cache
     * service, and returns whether any cache entry changed; onPostExecute then redraws the list.
     * With the audio service bound it also reconciles the playing, streaming and paused states;
     * without it, only the downloaded flags are checked.
     */
    final class CacheStatusTask extends AsyncTask {
        Audio282844 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;

            if (playlist != null &&
                    activity.audioCacheService != null) {
                boolean autoRemove = CacheSettings.isCacheEnabled();
                boolean autoRetry = CacheSettings.isAutoDownloadEnabled();

                if (audioService != null) {
                    boolean isSamePlaylist =
                            playlist.isSame(audioService.getPlaylist());
                    // When the service plays another playlist, the empty item is used, so no row
                    // counts as the current track.
                    AudioItem currentItem = (isSamePlaylist ? audioService.getCurrentItem() : AudioItem.emptyItem());
                    int total = playlist.size();
                    for (int i = 0; (i < total) && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String resUri = item.url;
                            boolean isCurrentTrack = item.isSameTrack(currentItem);

                            if (activity.audioCacheService.hasItem(resUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(resUri);

                                if (cacheItem.downloaded) {
                                    // fileExists is false whenever CacheSettings.isCacheEnabled()
                                    // is false, so in that case every entry marked downloaded is
                                    // reset, whether or not its file is on disk.
                                    boolean fileExists = (autoRemove &&
                                            activity.isCachedFile(resUri));

                                    if (!fileExists) {
                                        activity.audioCacheService.setDownloaded(resUri, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued entries are restarted without
                                // auto-play; entries still marked playing or streaming that are
                                // not the current track are set to STOPPED.
                                if (autoRetry && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        activity.audioCacheService.startDownload(item.url, false, false); // false for auto-play
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) {
                                    boolean stop = true;

                                    if (isSamePlaylist && isCurrentTrack) {
                                        stop = false;
                                    }

                                    if (stop) {
                                        activity.audioCacheService.setStatus(resUri,
                                                CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and left unchanged when stopped.
                            if (isSamePlaylist && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(resUri,
                                                CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(resUri,
                                                CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(resUri,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int total = playlist.size();
                    for (int i = 0; (i < total) && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String resUri = item.url;
                            if (activity.audioCacheService.hasItem(resUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(resUri);

                                if (cacheItem.downloaded) {
                                    boolean fileExists = (autoRemove &&
                                            activity.isCachedFile(resUri));

                                    if (!fileExists) {
                                        activity.audioCacheService.setDownloaded(resUri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (playlist != null) {
                    if (activity.audioCacheService != null) {
                    }
                }
            }

            // The Boolean is unboxed again in onPostExecute.
            return new Boolean(changed);
        }


        /**
         * A task cancelled in onStop does not redraw the list, even if it had found changes.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter =
                                activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
            // Do nothing
        }
    }

    /**
     * Handles the completion of a Fetcher task.
     */
    static final class TrackFetchListener implements FetchListener
    {
        /**
         * Holds the activity and the track so the result can be passed to showTrackInfo.
         */
        final Audio282844 activity;
        final AudioItem     item;

        TrackFetchListener(Audio282844 act, AudioItem track )
        {
            activity = act;
            item   = track;
        }

        /**
         * showTrackInfo posts the dialog work to the activity's handler, so this may be called
         * from a worker thread.
         */
        @Override
        public final void onFetched(TrackInfo2 info)
        {
            // Let local method do all the work
            activity.showTrackInfo( item, info );
        }

        /**
         * ERROR_PAGE and ERROR_READ both record the stream's URL in lastBadHtml. Other codes are
         * ignored.
         */
        @Override
        public final void onError( String url, int code)
        {
            switch (code)
            {
                case Fetcher.ERROR_PAGE:
                    activity.lastBadHtml = url;
                    break;

                case Fetcher.ERROR_READ:
                    activity.lastBadHtml = url;
                    break;
            }
        }
    }

    /**
     * Removes the progress dialog and shows the unable_to_get_track_info toast. It leaves
     * trackInfoItem and trackInfoTask unchanged.
     */
    static final class TrackInfoErrorRunnable implements Runnable
    {
        final Audio282844 activity;

        TrackInfoErrorRunnable( Audio282844 act )
        {
            activity = act;
        }

        @Override
        public final void run()
        {
            activity.removeDialog( GETTING_TRACK_INFO_DIALOG );
            Toast.makeText( activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
        }
    }

    /**
     * Shows a title-and-description dialog without metadata, like showTrackInfo with no result,
     * but does the work directly instead of posting it, so it must run on the main thread. It
     * clears the fetch fields first, so the progress dialog is not prepared again for this item.
     */
    static final class TrackInfoFallback implements Runnable
    {
        final Audio282844 activity;
        final AudioItem     item;

        TrackInfoFallback( Audio282844 act, AudioItem track )
        {
            activity = act;
            item     = track;
        }

        @Override
        public final void run()
        {
            activity.removeDialog( GETTING_TRACK_INFO_DIALOG );
            activity.trackInfoItem = null;
            activity.trackInfoTask = null;
            activity.trackInfoTitle       = item.title;
            activity.trackInfoArtist      = "";
            activity.trackInfoAlbum       = "";
            activity.trackInfoYear        = "";
            activity.trackInfoShoutcast   = "";
            activity.trackInfoDescription = item.description;

            // Cache track info
            activity.trackInfoScrollY = 0;

            activity.showingTrackInfo = true;
            activity.showDialog( TRACK_INFO_DIALOG );
        }
    }
}
