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
import android.graphics.Color;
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
 * Serves as its own click listener for the toolbar buttons and as the PlaylistAdapter's row-click
 * and context-menu listener, so taps and long presses on rows arrive in onItemClick and
 * onCreateItemContextMenu below.
 */
public class Audio282846 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Track list shown by the adapter; when the service already holds a list that isSameAs this
     * one, onServiceConnected swaps this field to the service's instance so the screen and the
     * service share one object.
     */
    private Playlist playlist;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; serviceBinding is true
     * while a bindService call is waiting for its connection, so onStart does not bind twice and
     * onStop still unbinds a binding that has not connected yet.
     */
    private AudioService audioService = null;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * cacheBound takes the return value of bindService, so it is already true before
     * onServiceConnected sets cacheService; cacheSession mirrors cacheService while connected and
     * is cleared on disconnect.
     */
    private AudioCacheService cacheService = null;
    private boolean cacheBound = false;
    private CacheSession cacheSession;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True when the resource track list must be expanded by the playlist manager; it decides
     * whether onStop saves the playlist, whether onRestart reloads it, and it is carried across
     * recreation in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * One-shot request to start track 0 once the list and the service are both ready; onCreate
     * resets it to false and both readers set it back to false after acting on it.
     */
    private boolean scrollToCurrent;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Toggled by blinkRunnable on each tick so the current-time view alternates between visible
     * and invisible.
     */
    private boolean blinkVisible = false;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Last text written to the track title view, kept so it can be saved in the instance state and
     * compared with the no_track string by the service receiver.
     */
    private String statusText;

    /**
     * ARGB defaults with alpha DF over white; applyToolbarTheme overwrites both colors in onCreate
     * and again when onToolbarSwatchReady supplies a swatch.
     */
    private int toolbarTextColor = 0xDFFFFFFF;
    private int toolbarIconColor = 0xDFFFFFFF;
    private int toolbarColor;

    /**
     * needRefreshAction decides whether the options menu keeps its refresh item; progressWhenReady
     * records that a refresh animation was asked for before that menu item existed, so
     * onCreateOptionsMenu can start it late.
     */
    private boolean needRefreshAction;
    private boolean progressWhenReady;
    private MenuItem refreshMenuItem;

    /**
     * Value -1 means no ringtone request is pending; otherwise the code is 1 ringtone, 2
     * notification or 3 alarm and the index is the playlist row, both kept across the permission
     * dialogs, the settings screen and the permission callback.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Starts at -1 and is filled once in onCreate from AppUtils.getThemeColor; it is later passed
     * to AppUtils.getAppTitle for the fallback share text.
     */
    int appIcon = -1;

    /**
     * Each receiver is non-null only between onStart, which registers it, and onStop, which
     * unregisters it and sets the field back to null.
     */
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Started when the cache service connects and cancelled in onStop, so the background sync
     * never outlives a visible session.
     */
    private CacheSyncTask cacheTask;

    /**
     * Bound to the thread that constructs the activity; the track-info callbacks post their dialog
     * work through it.
     */
    private final Handler handler = new Handler();

    /**
     * Stays -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * All five feature switches start true; the ringtone, notification, alarm and share entries of
     * the row context menu, and the share action of the options menu, each check their switch
     * before appearing or acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * A single Toast is reused so a new message replaces the one on screen instead of stacking
     * another.
     */
    private Toast toast = null;

    /**
     * Ignores null and empty messages; the Toast is created lazily with empty text and then given
     * the real text with setText, which lets the same instance be shown again for later messages.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio282846.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Picks the toolbar text color and a dimmer icon color, then tints the toolbar widgets. For
     * Color.WHITE the text color comes from the control color of the toolbar_theme attribute's
     * themed context (left unchanged if the attribute does not resolve); any other value is used
     * as the text color directly.
     */
    private void applyToolbarTheme(int toolbarColor) {
        if (toolbarColor == Color.WHITE) {
            int themeid = ThemeUtils.themeAttrRes(this, R.attr.toolbar_theme);
            if (themeid != 0) {
                toolbarTextColor = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, themeid));
            }
        } else {
            toolbarTextColor = toolbarColor;
        }

        // The icon color starts equal to the text color and is replaced by
        // ThemeUtils.getInactiveColor when a toolbar theme exists; the shuffle and repeat
        // indicators use it as their off tint, while their update methods switch to the full text
        // color for an active mode.
        toolbarIconColor = toolbarTextColor;
        int themeid = ThemeUtils.themeAttrRes(this, R.attr.toolbar_theme);
        if (themeid != 0) {
            toolbarIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeid), toolbarTextColor);
        }

        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }
    }

    private static boolean enabled = true;

    /**
     * Static, so all instances of this activity share one ParentChecker.
     */
    private static ParentChecker sharedSettings = new ParentChecker();

    @Override
    public String[] getParentClassNamesArray() {
        // Supplies the base activity with the class names listed in the
        // R.array.activity_000_classes resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared ParentChecker whether the parent can be reached for the key "material".
        return sharedSettings.canReach(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio282846_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getAudioEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * With a title, details go in parentheses, for example title "Song", artist "A" and album "B"
     * give "Song (A, B)". Without a title, the location is used, or "". A non-empty result is
     * wrapped in the listening_to string.
     */
    private String buildTrackLabel(AudioItem item) {
        String label;
        if (item != null) {
            label = item.title;
            if (label != null && label.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Examples of the details built below: artist only gives "Song (A)", album and
                // year give "Song (B, Y)", year only gives "Song (Y)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = label + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    label = details + ")";
                }
                // When the item shows its location the URL is appended after a space, so "Song
                // (A)" becomes "Song (A) " followed by the URL.
                if (item.showsLocation()) {
                    if (label.length() > 0) {
                        label = label + " ";
                    }
                    label = label + item.url;
                }
            } else {
                // Without a title the bare URL is used and artist, album and year are ignored even
                // when present.
                String location = item.url;
                if (location != null && location.length() > 0) {
                    label = item.url;
                } else {
                    label = "";
                }
            }
        } else {
            label = "";
        }
        return label.length() > 0 ? getString(R.string.listening_to, label) : "";
    }

    /**
     * Asks the playlist manager service to load the playlist from Audio282846_playlist.json,
     * accepting stored data no older than maxAge milliseconds; callers pass 86400000 (24 × 60 × 60
     * × 1000, one day) or 0. The answer arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.weltavik.sdfasfawetqads.Audio282846.PlaylistManager.action.LOAD", null, this, Audio282846_PlaylistManager.class);
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", "Audio282846_playlist.json");
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Applies a shuffle mode to the local playlist, to the service's playlist, to the indicator
     * and to stored preferences; choosing SHUFFLE reshuffles the local list at once.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when hasSameTracks reports that it differs
                // from the local list; with no local playlist the comparison is false and the
                // service list is always reshuffled.
                boolean sameTracks = playlist != null ? svcPlaylist.hasSameTracks(playlist) : false;
                if (!sameTracks) {
                    svcPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        // Stored by enum name under PLAYLIST_MODE in the shared mode file that loadShuffleMode
        // reads; commit writes synchronously before the toast.
        SharedPreferences prefs = this.getSharedPreferences("com.weltavik.sdfasfawetqads.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Toolbar clicks pass a message to confirm the change; the options menu passes null, so
        // its changes stay silent.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL and any other mode reset the plain shuffle icon with the dim icon tint; SHUFFLE
     * keeps the current drawable and applies the full text color to show that it is on.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(toolbarIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(toolbarTextColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(toolbarIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Mirrors setShuffleMode for repeat: pushes the mode to the service and the local list,
     * redraws the indicator, stores the enum name under REPEAT_MODE and confirms with a toast when
     * a message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = this.getSharedPreferences("com.weltavik.sdfasfawetqads.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the repeat icon dimmed, ONE_TRACK switches to the repeat-one icon at full text
     * color, and ALL_TRACKS shows the repeat icon at full text color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(toolbarTextColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(toolbarTextColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(toolbarIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads the stored repeat mode name, defaulting to OFF when the key is absent; Enum.valueOf
     * throws IllegalArgumentException if the stored string is not a constant name.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.weltavik.sdfasfawetqads.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Reads the stored shuffle mode name from the same file, defaulting to SEQUENTIAL when nothing
     * has been stored; an unknown stored name makes Enum.valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.weltavik.sdfasfawetqads.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Returns true when no TelephonyManager is available or when the device reports a phone type
     * other than PHONE_TYPE_NONE; it gates the ringtone menu entry and the ringtone case in
     * setAsRingtone.
     */
    private boolean isPhoneIdle() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before API 23 the method returns true without checking; from Marshmallow on it asks
     * Settings.System.canWrite whether this app may change system settings.
     */
    private boolean canWriteSettings() {
        boolean writeAllowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            writeAllowed = Settings.System.canWrite(this);
        }
        return writeAllowed;
    }

    /**
     * Records the pending ringtone request, then explains why write-settings access is needed. OK
     * opens the system manage-write-settings screen for this package with request code 50, which
     * onActivityResult uses to resume the flow; cancel, negative or back clears the pending
     * request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI points the settings screen at this app's own
                                // entry instead of the full list of apps.
                                intent.setData(Uri.parse("package:com.weltavik.sdfasfawetqads"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            case DialogInterface.BUTTON_NEUTRAL:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; the
     * cancel listener covers dismissal with back or a touch outside.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener li, DialogInterface.OnCancelListener cli) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, li)
                .setNegativeButton(android.R.string.cancel, li)
                .setOnCancelListener(cli)
                .create()
                .show();
    }

    /**
     * Second step of setting a ringtone. If storage write permission is missing, it either shows a
     * rationale dialog first or requests it directly, using the ringtone type code (1 to 3) as the
     * permission request code so onRequestPermissionsResult can map the answer back. If the
     * permission is already granted, the sound is set at once and the pending request is cleared.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses pendingRequestCode rather than the method argument
                                        // because this listener runs later; the two hold the same
                                        // value unless the request was cleared in between.
                                        ActivityCompat.requestPermissions(Audio282846.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    case DialogInterface.BUTTON_NEUTRAL:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Codes map directly to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm;
            // any other code sets nothing but still clears the pending state.
            switch (requestCode) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Matches the request codes used by requestStoragePermission and applies the chosen type to
     * pendingTrackIndex when the first grant result is PERMISSION_GRANTED; other codes go to the
     * superclass. The pending request is cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 returns from the write-settings screen; the result code is not used, and
        // canWriteSettings is checked again instead. If access is now allowed and a request is
        // still pending, the flow continues with the storage permission step; otherwise the
        // pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Maps a RingtoneManager type to its display label for error messages; any type other than
     * ringtone, notification or alarm throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name = "";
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
     * Checks in order: external storage mounted, a playlist present, a valid item at index, not a
     * live stream, and for the ringtone type a true isPhoneIdle. Each failed check shows its own
     * long toast; passing all of them starts SetRingtoneService with the item, the playlist folder
     * and the type.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(Audio282846.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneIdle() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio282846.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {

                        Intent intent = new Intent(Audio282846.this, SetRingtoneService.class);

                        intent.putExtra("com.weltavik.sdfasfawetqads.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.weltavik.sdfasfawetqads.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.weltavik.sdfasfawetqads.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio282846.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio282846.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio282846.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored, so a tap on a row
     * that is being removed starts nothing.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getAudioEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry uses its group id to name the action and its item id to carry the row position,
     * which onContextItemSelected reads back; group 6 (track info) is added only when the row's
     * item exists, and nothing is added for an invalid position.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {

        if (playlist != null && playlist.isValidIndex(position)) {

            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, position, 0, R.string.audio_context_menu_track_info);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires isPhoneIdle to be true, matching the check
            // setAsRingtone applies later.
            if (ringtoneEnabled && isPhoneIdle()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareContextEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds the toolbar and list, restores saved dialog and status state, then either waits for a
     * playlist manager job already in progress, starts a load for an expandable playlist, or
     * builds the playlist inline from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio282846_activity_title);

        // The stub is filled with the music_controls layout; with NO_ID the inflated root keeps
        // the id from that layout instead of taking the stub's inflated id, and if inflation
        // yields nothing the stub is hidden.
        ViewStub toolbar = (ViewStub) findViewById(R.id.music_controls);
        if (toolbar != null) {
            toolbar.setLayoutResource(R.layout.music_controls);
            toolbar.setInflatedId(View.NO_ID);
            View toolbarView = toolbar.inflate();
            if (toolbarView == null) {
                toolbar.setVisibility(View.GONE);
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

        ImageButton imageButton;

        imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // setHasFixedSize(true) tells RecyclerView that adapter changes do not alter its own size,
        // so it can skip a full relayout on data changes.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appIcon == -1) {
            appIcon = AppUtils.getThemeColor(this);
        }

        boolean getTrackInfoFlag;
        if (savedInstanceState != null) {
            // The chained assignment stores the saved flag in the showingTrackInfo field and also
            // keeps it in a local for the getTrackInfoFlag decision below.
            boolean wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a lookup was pending at save time, or when the info dialog was open; it
            // switches the playlist load below to maxAge 0.
            getTrackInfoFlag = gettingTrackInfoItem != null ? true : wasShowingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text shown before recreation; setTrackTitleText also writes it
            // back into statusText.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        } else {
            getTrackInfoFlag = false;
        }

        scrollToCurrent = false;

        // A load or expansion already running in the manager service is not restarted; only a
        // fresh launch recomputes whether the list is expandable, and the spinner is requested
        // when the running job is an expansion.
        if (Audio282846_PlaylistManager.isLoadingOrExpanding(this)) {

            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio282846_track_types, R.array.Audio282846_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio282846_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }

        } else {  // load the playlist

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio282846_track_types, R.array.Audio282846_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // One day (86400000 ms) normally, 0 when the track-info dialog was open or pending
                // before recreation.
                long maxAge = (!showingTrackInfo && !getTrackInfoFlag) ? 86400000L : 0L;
                startPlaylistLoad(maxAge);

            } else {    // Create playlist inline

                // Non-expandable lists are built synchronously from the parallel files, titles,
                // descriptions and types arrays, with the stored shuffle and repeat modes, and
                // shown at once.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio282846/playlist_768761_703316_282846";
                Playlist.PlaylistExpander trackExpander = playlistExpander.withTracks(
                        this,
                        R.array.Audio282846_track_files,
                        R.array.Audio282846_track_titles,
                        R.array.Audio282846_track_descriptions,
                        R.array.Audio282846_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = loadShuffleMode();
                trackExpander.repeatMode = loadRepeatMode();
                trackExpander.activityClass = getClass().getName();
                playlist = trackExpander.build();
                refreshAdapter();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout parent = (LinearLayout)findViewById(R.id.contentAdLayout);

        AdManager.attach(this, parent);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing Color.WHITE takes the theme-derived branch of applyToolbarTheme until a toolbar
        // swatch arrives.
        applyToolbarTheme(Color.WHITE);
    }

    /**
     * Creates the PlaylistAdapter on the first call and only swaps its playlist afterwards, then
     * scrolls to the row index saved by savePreferences. When scrollToCurrent is set and the
     * service is bound, track 0 starts if the service is stopped, or paused on a different
     * playlist.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(Audio282846.this, Audio282846.this, Audio282846.this, playlist, R.layout.audio_list_row_audio282846);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // getPreferences is the activity's own file, separate from the mode file read by
            // loadShuffleMode and loadRepeatMode.
            SharedPreferences prefs = getPreferences(android.content.Context.MODE_PRIVATE);

            int listIndex = 0;
            if (prefs != null) {

                listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (scrollToCurrent && playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(svcPlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }

                scrollToCurrent = false;
            }
        }
    }

    /**
     * The playlist is handed to the manager through its static current playlist, since the intent
     * carries only the file name; the manager later reports PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.weltavik.sdfasfawetqads.Audio282846.PlaylistManager.action.SAVE", null, this, Audio282846_PlaylistManager.class);
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", "Audio282846_playlist.json");
        Audio282846_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, the player state name and the current track index. For
     * example, when row 3 is cut off at the top and row 4 is the first complete one, 4 is stored
     * and refreshAdapter later scrolls to position 4; with no fully visible row, 0 is stored.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) { // no visible items
                firstVisibleItem = 0;
            }

            SharedPreferences prefs = getPreferences(android.content.Context.MODE_PRIVATE);
            int listIndex;
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {

                    listIndex = firstVisibleItem;

                    editor.putInt("listIndex", listIndex);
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
     * The item id holds the row index and the group id picks the action; an id of -1 and unknown
     * groups fall back to the superclass, and every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;

        int idx = item.getItemId();
        if (idx != -1) {

            switch (item.getGroupId()) {
                // Groups 1 to 3 share one flow: without write-settings access the settings screen
                // comes first, otherwise the storage-permission step, which ends in setAsRingtone.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, idx);
                        } else {
                            requestWriteSettingsPermission(1, idx);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, idx);
                        } else {
                            requestWriteSettingsPermission(2, idx);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, idx);
                        } else {
                            requestWriteSettingsPermission(3, idx);
                        }
                    }
                    break;

                case 4: {
                    if (shareContextEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(idx);
                            if (shareItem != null) {
                                // Uses the same label as the options-menu share; an empty label
                                // falls back to listening_to with the app title.
                                String share = buildTrackLabel(shareItem);
                                if (share.length() == 0) {
                                    share = getString(R.string.listening_to, AppUtils.getAppTitle(Audio282846.this, appIcon));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, share);

                            } else {
                                Toast.makeText(Audio282846.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio282846.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                }
                break;

                // Groups 14 and 15 both start the selected row through playTrackAt.
                case 14: {

                    playTrackAt(idx);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                }
                break;

                case 15: {

                    playTrackAt(idx);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                }
                break;

                // Groups 16 and 17 act only when the service plays this playlist and selectIndex
                // accepts the row; they clear startIndex and auto-play, then send the service its
                // pause or stop action.
                case 16:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            if (playlist.selectIndex(idx)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            if (playlist.selectIndex(idx)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Resets a track's playback progress: when the service plays this list and the row
                // can be selected, playback seeks to 0 and the cache progress is zeroed; otherwise
                // only the cache progress is zeroed, and only while the cache service is bound.
                // The list redraws only if something changed.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean refresh = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.selectIndex(idx)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seek(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(idx), 0);
                            }
                            refresh = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(idx), 0);
                                refresh = true;
                            }
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

                // Stores the item for the lookup and shows progress dialog 3; onPrepareDialog
                // reads gettingTrackInfoItem and starts the background task.
                case 6: {
                    AudioItem trackInfoItem;

                    if (playlist != null) {
                        trackInfoItem = playlist.getItem(idx);
                        if (trackInfoItem != null) {
                            trackInfoItem.type.isLive();

                            gettingTrackInfoItem = trackInfoItem;

                            showDialog(3);
                        }
                    }
                }
                break;

                // Queues a download of a cacheable, non-live item with auto-play on; the bound
                // cache service is called directly, otherwise an explicit DOWNLOAD intent carries
                // the same request with AUTOPLAY true.
                case 11: {
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(idx);
                        if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.startDownload(cacheItem.url, false, true);
                            } else {
                                Intent intent = new Intent("com.weltavik.sdfasfawetqads.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.weltavik.sdfasfawetqads.extra.FROM_URI", cacheItem.url);
                                intent.putExtra("com.weltavik.sdfasfawetqads.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getAudioEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;

                // Same as group 11 but with auto-play off, and without the analytics calls.
                case 12: {
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(idx);
                        if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.startDownload(cacheItem.url, false, false);
                            } else {
                                Intent intent = new Intent("com.weltavik.sdfasfawetqads.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.weltavik.sdfasfawetqads.extra.FROM_URI", cacheItem.url);
                                intent.putExtra("com.weltavik.sdfasfawetqads.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;

                // Cancelling needs the bound cache service; nothing happens while it is unbound.
                case 13: {
                    if (playlist != null && cacheService != null) {
                        AudioItem cancelItem = playlist.getItem(idx);
                        if (cancelItem != null) {
                            cacheService.cancelDownload(cancelItem.url);
                        }
                    }
                }
                break;

                // Deletes a track's cached file through the bound service, or through a DELETE
                // intent when it is not bound.
                case 19: {
                    if (playlist != null) {
                        AudioItem removeItem = playlist.getItem(idx);
                        if (removeItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(removeItem.url);
                            } else {
                                Intent intent = new Intent("com.weltavik.sdfasfawetqads.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.weltavik.sdfasfawetqads.extra.FROM_URI", removeItem.url);
                                startService(intent);
                            }
                        }
                    }
                }
                break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {    // idx == -1
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Saves the list position and current track whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePreferences();

        retainingInstance = false;
    }

    /**
     * Binds the audio and cache services and registers the three receivers, each guarded so
     * repeated calls do not double-bind or double-register. The final bindSeekBar usually runs
     * before the connection arrives, so the seek bar stays disabled until onServiceConnected calls
     * it again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            // Set before bindService so a second onStart before connection sees a binding in
            // flight, and onStop knows to unbind it.
            serviceBinding = true;
            Intent intent = new Intent("com.weltavik.sdfasfawetqads.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.weltavik.sdfasfawetqads.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService returns whether binding was started; that value is kept even before
            // onServiceConnected fires.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (serviceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.weltavik.sdfasfawetqads.broadcast.STATE_CHANGED");
            filter.addAction("com.weltavik.sdfasfawetqads.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.weltavik.sdfasfawetqads.broadcast.POSITION_CHANGED");
            filter.addAction("com.weltavik.sdfasfawetqads.broadcast.TRACK_CHANGED");
            filter.addAction("com.weltavik.sdfasfawetqads.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                registerReceiver(serviceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.weltavik.sdfasfawetqads.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.weltavik.sdfasfawetqads.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.weltavik.sdfasfawetqads.Audio282846.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.weltavik.sdfasfawetqads.Audio282846.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.weltavik.sdfasfawetqads.Audio282846.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.weltavik.sdfasfawetqads.Audio282846.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.weltavik.sdfasfawetqads.Audio282846.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        bindSeekBar();
    }

    /**
     * Persists an expandable playlist unless the manager is already saving or expanding, then
     * tears down everything onStart set up.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio282846_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancelling stops the loop in CacheSyncTask at its next isCancelled check and makes
        // onPostExecute skip the redraw.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (serviceBound || serviceBinding) {
            this.unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (serviceReceiver != null) {
            unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing the cached views makes the next bindSeekBar look them up again, and a null
        // title view lets it refresh the title from the service; a null seekBar also ends the
        // progressUpdater loop.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels any running track-info lookup and stops the blink timer; the service reference is
     * dropped here because onServiceDisconnected does not clear it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        if (blinkRunnable != null) {
            blinkRunnable.stop();
        }
    }

    /**
     * A color of -1 means no swatch, so the control bar keeps its background; the text color is
     * applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    /**
     * Empty override, so the superclass's handling of this hook is not run.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Inflates audio_main, which holds the music_controls stub, the recycler, the seek bar and the
     * ad container that onCreate and later methods look up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Enables the seek bar only when the bound service plays this playlist. With a track loaded it
     * sets max to the duration, shows position and total time (a -1 value is shown as 0:00) and,
     * while playing, posts progressUpdater one second ahead.
     */
    private void bindSeekBar() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed only when the cached view was cleared, by onStop or
                    // playTrackAt.
                    if (trackTitleView == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int length = audioService.getDuration();
                    if (length != -1) {
                        setTotalTimeText(TimeFormatter.format(length));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }

                    // Only user drags seek, and only while the service still plays this list; the
                    // time label follows the drag either way.
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isServicePlayingPlaylist()) {
                                audioService.seek(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * True only when the service is bound, a local playlist exists and the service's playlist
     * isSameAs it; most controls use this to decide between driving the service and moving the
     * local selection.
     */
    private boolean isServicePlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Updates position and time once per second and reposts itself only while the service reports
     * playing; it stops on pause, on stop, when the seek bar is cleared or when the service is
     * gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        // A position of -1 is passed as is; ProgressBar clamps values below its
                        // minimum, so the bar shows its start.
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Shows pause only when the service is playing this playlist, otherwise play; when both
     * buttons exist exactly one of them is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        boolean showPause = isPlaying && isServicePlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
     * Also records the text in statusText so it can be saved across recreation and compared by the
     * receivers.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Each tick flips the current-time view between visible and invisible; the receiver starts the
     * timer on Preparing, Stopped and Playing and stops it on Paused.
     */
    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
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
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown; an unknown repeat mode checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu subMenu = shuffleMode.getSubMenu();
            if (subMenu != null) {
                MenuItem modeItem = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu subMenu = repeatMode.getSubMenu();
            if (subMenu != null) {
                MenuItem repeatItem = null;
                Playlist.RepeatMode mode = loadRepeatMode();
                switch (mode) {
                    case OFF:
                        repeatItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        repeatItem = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        repeatItem = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        repeatItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Pins share to the action bar when sharing is enabled; the refresh item is kept only when
     * needRefreshAction is set, and an animation requested before the menu existed starts now that
     * refreshMenuItem is available.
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
     * Builds an empty playlist shell carrying the id, source and stored modes, hands it to the
     * manager's static slot, and sends the four resource array ids so the manager fills and saves
     * it. PLAYLIST_EXPANDED or an ERROR broadcast ends the spinner started here.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.weltavik.sdfasfawetqads.Audio282846.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio282846_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio282846/playlist_768761_703316_282846";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = loadShuffleMode();
        playlistExpander.repeatMode = loadRepeatMode();
        playlistExpander.activityClass = getClass().getName();
        Audio282846_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILES_RES_ID", R.array.Audio282846_track_files);
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio282846_track_titles);
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio282846_track_descriptions);
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio282846_track_types);

        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", "Audio282846_playlist.json");
        intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Anything not marked handled is also offered to the superclass through the final or; the
     * shuffle entries set handled to false after acting, and the repeat entries do so only when no
     * playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.share: {
                String share = "";

                // The service's now-playing text is used unless it equals the no_track string, and
                // the URL is appended for items that show their location; without a loaded service
                // track, the local current item's label is used instead.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        share = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsLocation()) {
                        if (share.length() > 0) {
                            share = share + " ";
                        }
                        share = share + currentItem.url;
                    }
                } else if (playlist != null && playlist.currentIndex() != -1) {
                    share = buildTrackLabel(playlist.currentItem());
                }

                if (share.length() == 0) {
                    share = getString(R.string.listening_to, AppUtils.getAppTitle(this, appIcon));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, share);
                startActivity(shareIntent);
            }
            break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            // Saves the list position first, since the expanded list replaces the adapter's data
            // and refreshAdapter scrolls back to the stored row.
            case R.id.refresh: {
                savePreferences();
                expandPlaylist();

                getAudioEventName();
                getActivityTitleForAnalytics();
            }
            break;

            // Always shows the no_current_track toast and never scrolls the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * For expandable playlists, checks the manager's last status: EXPANDED triggers another
     * expansion, SAVED reloads the file with a one-day maximum age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {

            AdManager.refresh();

            PlaylistStatus status = Audio282846_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {

                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it records the
     * request in progressWhenReady, which onCreateOptionsMenu acts on and onSaveInstanceState
     * carries across recreation.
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
     * Clears the pending flag even when there is no menu item, so a stopped refresh is not
     * restarted by a later onCreateOptionsMenu.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Track-info dialog state: showingTrackInfo is true while dialog 2 is open,
     * gettingTrackInfoItem holds the item of a pending lookup and trackInfoTask the running
     * lookup; both are cancelled or cleared by the progress dialog's cancel and by onDestroy.
     */
    boolean showingTrackInfo;
    AudioItem gettingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * URL of the live stream whose last metadata lookup returned nothing, saved as LastBad7Html
     * and used by isTitleChanged to skip repeat queries.
     */
    volatile String lastBadHtml;

    /**
     * Dialog 2's inflated view, kept so onPrepareDialog can fill it and onSaveInstanceState can
     * read its scroll position; the strings below hold the dialog text and survive recreation.
     */
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;


    /**
     * True only for a non-null location that differs from lastBadHtml; for example, with
     * lastBadHtml set to a stream's URL, asking about that same URL gives false and the metadata
     * query is skipped.
     */
    private boolean isTitleChanged(String location) {
        return location != null ? !location.equals(lastBadHtml) : false;
    }

    /**
     * Posted when an asset file cannot be opened; it shows the info dialog with empty info, then
     * drops both references so the runnable keeps nothing alive.
     */
    class AssetFailureRunnable implements Runnable {
        Audio282846 parent;
        AudioItem item;
        AssetFailureRunnable(Audio282846 parent, AudioItem item) {
            this.parent = parent;
            this.item = item;
        }
        public void run() {
            if (parent != null) {
                parent.showTrackInfo(item, TrackInfo2.empty());
            }

            this.parent = null;
            this.item = null;
        }
    }

    /**
     * Posted when dialog 3 is prepared with no item: it discards the progress dialog and shows an
     * error toast.
     */
    class MissingItemRunnable implements Runnable {
        Audio282846 parent;
        MissingItemRunnable(Audio282846 parent) {
            this.parent = parent;
        }
        public void run() {
            parent.removeDialog(3);
            Toast.makeText(parent, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            parent = null;
        }
    }

    /**
     * Passes the asset or remote lookup result to the track info listener, with no failed-lookup
     * bookkeeping.
     */
    class AssetInfoCallback implements Callback {
        Audio282846 parent;
        AudioItem infoItem;
        AssetInfoCallback(Audio282846 parent, AudioItem infoItem) {
            this.parent = parent;
            this.infoItem = infoItem;
        }
        public void onFinish(Object trackInfo) {
            if (parent != null) {
                // Forwards the result, cast to TrackInfo, to a fresh Audio282846TrackInfoListener
                // for the item.
                new Audio282846TrackInfoListener(parent, infoItem).onTrackInfo((TrackInfo) trackInfo);
            }
        }
    }

    /**
     * Receives live-stream metadata, updates lastBadHtml from whether the result is real, and
     * shows it; the result is cast to TrackInfo2, so a result of another type throws
     * ClassCastException.
     */
    class MetadataCallback implements Callback {
        Audio282846 parent;
        AudioItem infoItem;
        MetadataCallback(Audio282846 parent, AudioItem infoItem) {
            this.parent = parent;
            this.infoItem = infoItem;
        }
        public void onFinish(Object trackInfo) {
            if (parent != null) {
                // Remember a stream whose metadata could not be read so it is not queried again
                if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                    parent.lastBadHtml = null;
                } else {
                    parent.lastBadHtml = infoItem.url;
                }
                parent.showTrackInfo(infoItem, (TrackInfo2) trackInfo);
            }
        }
    }

    /**
     * Clears the lookup state at once, then posts the dialog work to the handler: discard progress
     * dialog 3, build the title and stream summary, reset the scroll to the top and show dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {

        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {

                    // removeDialog discards the progress dialog rather than just hiding it, so the
                    // next showDialog(3) builds it again and onPrepareDialog starts a fresh
                    // lookup.
                    removeDialog(3);

                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String lineSep = System.getProperty("line.separator");

                        // With a stream title the dialog title becomes the item title, two line
                        // separators and the stream title; otherwise the item title alone.
                        if (trackInfo.streamTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + trackInfo.streamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Five lines: online or offline status, current and unique listeners,
                        // peak, maximum and bitrate, each from the matching string resource.
                        trackInfoShoutcast = (trackInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                                + lineSep + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
                                + lineSep + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                                + lineSep + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                                + lineSep + getString(R.string.metadata_bitrate, trackInfo.bitrate);


                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are cleared on every result, so onPrepareDialog hides
                    // those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isTitleChanged(item.url);
                }
            });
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
     * Writes the keys that onCreate reads back; the scroll offset is read from the live dialog
     * view only while the info dialog is showing, otherwise the last stored value is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View outerScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (outerScrollView != null) {
                trackInfoScrollY = outerScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Dialog 2 shows track info, with both OK and cancel clearing showingTrackInfo; dialog 3 is an
     * indeterminate progress dialog whose cancel aborts the running lookup and discards itself so
     * it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog  = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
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
     * Called on every showDialog. For dialog 2 it fills each section; for dialog 3 it starts the
     * lookup, so each display of the progress dialog begins a new background task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {

                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title.setText(trackInfoTitle);
                    } else {
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading, line;
                TextView text;

                heading = (View) trackInfoView.findViewById(R.id.artist_heading);
                line = (View) trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section is a heading, a divider line and a text; all three are shown for a
                // non-empty string and hidden with GONE otherwise, so empty sections take no
                // space.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = (View) trackInfoView.findViewById(R.id.album_heading);
                line = (View) trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = (View) trackInfoView.findViewById(R.id.year_heading);
                line = (View) trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
                line = (View) trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = (View) trackInfoView.findViewById(R.id.description_heading);
                line = (View) trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // The scroll offset is restored only when the description section is
                        // visible, since that section makes the content long enough to scroll.
                        final ScrollView outerScrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (outerScrollView != null) {
                            // Restore the scroll position once the dialog has been laid out
                            outerScrollView.post(new Runnable() {
                                public void run() {
                                    outerScrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }

                }
            }
        } else if (id == 3) {
            // Live items query stream metadata unless the URL is the one that last returned
            // nothing; assets are read from the APK through an AssetFileDescriptor; any other item
            // goes to RemoteInfoTask with its URL.
            AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                boolean isLive = item.type.isLive();
                if (isLive) {
                    if (isTitleChanged(item.url)) {
                        gettingTrackInfoItem = item;
                        Callback mcb = new MetadataCallback(Audio282846.this, item);
                        MetadataTask task = new MetadataTask(mcb);
                        trackInfoTask = task;
                        task.execute(new String[]{item.url});

                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    gettingTrackInfoItem = item;
                    Callback acb = new AssetInfoCallback(Audio282846.this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(acb);
                        trackInfoTask = task;
                        try {
                            // A non-empty playlist folder is prefixed to the asset name, for
                            // example folder "music" and url "a.mp3" give "music/a.mp3".
                            String assetFilename = item.url;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            if (assetFolder != null && !("".equals(assetFolder))) {
                                assetFilename = assetFolder + '/' + assetFilename;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetFilename);
                            task.execute(new AssetFileDescriptor[]{afd});

                        } catch (IOException e) {
                            // On an open failure the lookup state is cleared and the failure
                            // runnable shows the dialog with empty info.
                            e.printStackTrace();

                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new AssetFailureRunnable(Audio282846.this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(acb);
                        trackInfoTask = task;
                        task.execute(new String[]{item.url});
                    }
                }

            } else {
                if (handler != null) {
                    handler.post(new MissingItemRunnable(Audio282846.this));
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes toolbar buttons: play hands the local playlist to the service and plays its current
     * index (0 without a playlist); pause and stop go to the service; prev and next use the
     * service when it plays this list, otherwise they move only the local selection and redraw.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {

                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    if (playlist != null) {
                        intent.putExtra("com.weltavik.sdfasfawetqads.extra.TRACK_INDEX", playlist.currentIndex());
                    } else {
                        intent.putExtra("com.weltavik.sdfasfawetqads.extra.TRACK_INDEX", 0);
                    }
                    intent.putExtra("com.weltavik.sdfasfawetqads.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isServicePlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each
                // step confirmed with a toast.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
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

    /**
     * Marks the row current, then asks the service to play that index with auto-play off; nothing
     * is sent when the service is not bound or the adapter has no item there.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.weltavik.sdfasfawetqads.extra.TRACK_INDEX", index);

            startService(intent);

            // Clearing the cached title view makes bindSeekBar reload the title from the service.
            trackTitleView = null;
            // If the service is not bound yet, the same play intent is bound so the connection
            // callback can finish setting up; otherwise the seek bar is rebound at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                bindSeekBar();
            }
        }
    }

    // Hands the freshly loaded playlist to the service, keeping the current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {

                Playlist.checkConsistency();

                // Callers assign the new list to the playlist field first, so this compares the
                // service's list with the new one; a list that neither matches nor isSameAs it is
                // left with the service untouched.
                if (!svcPlaylist.matches(playlist)) {
                    if (!svcPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // When the service's index is -1 or no longer points at the item it is
                    // playing, the item is looked up in the new list by identity and then by URL.
                    // For example, a track at old index 5 that sits at index 2 after reloading
                    // makes the new list current at 2.
                    int currIdx = svcPlaylist.currentIndex();
                    if (currIdx == -1 || !AudioItem.isSameTrack(svcPlaylist.getItem(currIdx), audioService.getCurrentItem())) {
                        AudioItem currItem = audioService.getCurrentItem();
                        if (currItem != null) {
                            currIdx = newPlaylist.indexOf(currItem);
                            if (currIdx == -1) {
                                currIdx = newPlaylist.indexOfUrl(currItem.url);
                            }
                        } else {
                            currIdx = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currIdx)) {
                        newPlaylist.setCurrentIndex(currIdx);
                    }
                }
                // The new list takes the service's playback state before being handed over, so its
                // rows reflect what is actually playing.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * On connect, selects the Audio282846_cache.dat cache, exposes the service as cacheSession and
     * starts a CacheSyncTask to reconcile cache entries with the playlist.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            cacheService.selectCache("Audio282846_cache.dat");
            cacheSession = cacheService;
            cacheTask = new CacheSyncTask();
            cacheTask.owner = Audio282846.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * On connect, refreshes the seek bar and stops the blink when paused. If the service already
     * holds a non-empty list isSameAs the local one, the local field adopts the service's
     * instance; otherwise the local list is given to the service. Both paths turn auto-play off.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            bindSeekBar();

            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkRunnable != null) {
                    blinkRunnable.stop();
                }
            }

            if (playlist != null && audioService != null) {

                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist != null && svcPlaylist.size() != 0) { // audio playlist restored from service

                    if (playlist.isSameAs(svcPlaylist)) {

                        playlist = svcPlaylist;

                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }

                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                if (scrollToCurrent) {

                    playTrackAt(0);

                    scrollToCurrent = false;
                }
            }

            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Handles playlist manager results: LOADED and EXPANDED install the new list with the stored
     * modes and sync it to the service, NOT_LOADED falls back to expansion, and an ERROR with
     * status ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.weltavik.sdfasfawetqads.Audio282846.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Evaluated before the playlist field is replaced: true when the service has no
                // list or holds one isSameAs the old local list, in which case the new list is
                // handed to the service again after syncing.
                boolean playing = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio282846_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // A loaded list is saved back straight away; the expanded branch below skips
                    // this because expandPlaylist asked the manager to save with
                    // SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    bindSeekBar();
                    if (audioService != null && isServicePlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkRunnable != null) {
                            blinkRunnable.stop();
                        }
                    }
                }

            } else if ("com.weltavik.sdfasfawetqads.Audio282846.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                expandPlaylist();

            } else if ("com.weltavik.sdfasfawetqads.Audio282846.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean playing = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio282846_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();

            } else if (!"com.weltavik.sdfasfawetqads.Audio282846.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.weltavik.sdfasfawetqads.Audio282846.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusName = intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS");
                if (statusName != null) {

                    // Enum.valueOf throws if the status extra is not a PlaylistStatus name;
                    // statuses other than ERROR_EXPANDING are ignored.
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
     * Raw AsyncTask whose owner must be set before execute; doInBackground reads the owner's
     * playlist and services on a worker thread and reports whether any cache entry changed.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio282846 owner;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            Playlist playlist = owner.playlist;
            AudioService audioService = owner.audioService;

            if (playlist != null && owner.cacheService != null) {
                // With the cleanup setting off, exists stays false, so every entry marked
                // downloaded is marked not downloaded below.
                boolean keepCache = CacheSettings.isCleanupEnabled();
                boolean autocache = CacheSettings.isQueueEnabled();

                if (audioService != null) {

                    boolean isServicePlaying = playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another list, AudioItem.none() stands in as its
                    // current item, so same is computed against that placeholder.
                    AudioItem svcCurrItem = isServicePlaying ? audioService.getCurrentItem() : AudioItem.none();

                    for (int i = 0, cnt = playlist.size(); i < cnt && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {

                            String url = item.url;
                            boolean same = item.isSameAs(svcCurrItem);

                            if (owner.cacheService.hasItem(url)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    boolean exists = false;
                                    if (keepCache && owner.cacheService != null && url != null && url.length() > 0) {
                                        File cachedFile = new File(owner.cacheService.getPath(url));
                                        exists = cachedFile.exists();
                                    }
                                    if (!exists) {
                                        owner.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With the queue setting on, a QUEUED entry starts downloading if
                                // the item is cacheable and not live; otherwise PLAYING or
                                // STREAMING entries are reset to STOPPED unless they belong to the
                                // service's current item in this list.
                                if (autocache && cacheState == CacheItem.CacheState.QUEUED) {

                                    if (item.isCacheable() && !item.type.isLive()) {
                                        owner.cacheService.startDownload(item.url, false, false);
                                    }
                                } else {
                                    if (cacheState == CacheItem.CacheState.PLAYING
                                            || cacheState == CacheItem.CacheState.STREAMING) {
                                        if (!isServicePlaying || !same) {
                                            owner.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }

                            // The current item's entry is set to STREAMING or PLAYING while the
                            // service plays, and to PAUSED while it is paused.
                            if (isServicePlaying && same) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        owner.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        owner.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    owner.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }

                } else {    // audioService == null

                    // Without a bound audio service only the downloaded-file check runs; playback
                    // states are left as they are.
                    for (int i = 0, cnt = playlist.size(); i < cnt && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {

                            String url = item.url;

                            if (owner.cacheService.hasItem(url)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    boolean exists = false;
                                    if (keepCache && owner.cacheService != null && url != null && url.length() > 0) {
                                        File cachedFile = new File(owner.cacheService.getPath(url));
                                        exists = cachedFile.exists();
                                    }
                                    if (!exists) {
                                        owner.cacheService.setDownloaded(url, false);
                                        changed = true;

                                    }
                                }
                            }
                        }
                    }
                }

            } else {
                if (playlist != null) {
                    AudioCacheService service = owner.cacheService;
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list redraws only when an entry changed and the task was not cancelled, for
            // example by onStop.
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Broadcasts are ignored unless the service plays this activity's playlist, so events from
     * another list leave these controls untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (isServicePlayingPlaylist()) {

                if ("com.weltavik.sdfasfawetqads.broadcast.STATE_CHANGED".equals(action)) {

                    String playerState = intent.getStringExtra("com.weltavik.sdfasfawetqads.extra.STATE");
                    intent.getIntExtra("com.weltavik.sdfasfawetqads.extra.PLAYER_TYPE", 0);

                    // Enum.valueOf throws NullPointerException if the STATE extra is missing and
                    // IllegalArgumentException for an unknown name.
                    switch (AudioService.PlaybackState.valueOf(playerState)) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            if (blinkRunnable != null) {
                                if (currentTimeView != null) {
                                    blinkRunnable.start();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;

                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);

                            if (blinkRunnable != null) {
                                if (currentTimeView != null) {
                                    blinkRunnable.start();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            // The title is cleared on stop unless it already shows the no_track
                            // text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }

                            break;

                        case Playing:
                            // Rebinding on Playing reloads the duration and restarts the
                            // once-per-second progress updates.
                            bindSeekBar();
                            updatePlayPauseButtons(true);

                            if (blinkRunnable != null) {
                                if (currentTimeView != null) {
                                    blinkRunnable.start();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            break;

                        case Paused:
                            updatePlayPauseButtons(false);

                            if (blinkRunnable != null) {
                                blinkRunnable.stop();
                            }
                            break;

                        default:
                            break;
                    }

                    // Every handled state change redraws the list so each row can show the new
                    // playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.weltavik.sdfasfawetqads.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.weltavik.sdfasfawetqads.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }

                } else if ("com.weltavik.sdfasfawetqads.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.weltavik.sdfasfawetqads.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track; a non-empty text is blanked while the
                    // service is stopped, unless the title currently shows no_track.
                    if (nowPlaying != null && nowPlaying.length() != 0) {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    } else {
                        nowPlaying = getString(R.string.no_track);
                    }
                    setTrackTitleText(nowPlaying);

                } else if (!"com.weltavik.sdfasfawetqads.broadcast.TRACK_CHANGED".equals(action)
                        && "com.weltavik.sdfasfawetqads.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.weltavik.sdfasfawetqads.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitleText(errorMessage);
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

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.weltavik.sdfasfawetqads.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.weltavik.sdfasfawetqads.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

}
