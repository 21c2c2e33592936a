/*
 * Shows one playlist of audio tracks in a RecyclerView with a control bar (play, pause, previous,
 * next, shuffle, repeat, seek bar) and drives playback through a bound AudioService. The playlist
 * is either built at once from resource arrays or, when those arrays mark it expandable, loaded or
 * expanded by Audio282907_PlaylistManager, which answers with broadcasts handled by
 * PlaylistManagerReceiver. Each playlist that arrives is handed to the service and to the list
 * adapter. onStart binds the playback and cache services and registers three receivers, and onStop
 * undoes all of it and saves an expandable playlist. Shuffle and repeat modes are kept in a shared
 * preferences file and read back on each use, not held in fields. Per-track context menus set a
 * track as a ringtone, notification or alarm sound after a write-settings then storage permission
 * chain, share it, or open a track-info dialog filled by background tasks.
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

public class Audio282907 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  /**
   * Static, so one checker serves every instance of this activity; isParentReachable asks it about
   * the "material" parent.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  private static boolean firstRun = true;

  private Playlist playlist;
  /**
   * True when the resource arrays say the playlist must be built by the playlist manager. It is
   * saved across rotation, decides whether onStop saves the playlist, and decides whether
   * onRestart reloads or re-expands it.
   */
  private boolean playlistExpandable;
  /**
   * Reset to false in onCreate. onServiceConnected and setupTrackList each check it, and when it
   * is true they may start track 0 and then clear it.
   */
  private boolean expandPending;

  /**
   * Set true when the activity hands out a non-configuration instance and set back to false in
   * onPause.
   */
  private boolean retainingInstance;
  private int toolbarColor;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * When false, onCreateOptionsMenu removes the refresh item entirely and refreshMenuItem stays
   * null.
   */
  private boolean needRefreshAction; // needs propagation through rotations
  /**
   * Set by showRefreshAction when the refresh menu item did not exist yet, so that
   * onCreateOptionsMenu shows the progress once the menu is built. It is saved across rotation.
   */
  private boolean startProgressWhenReady;

  private SeekBar seekBar;
  private TextView totalTimeView;
  private TextView currentTimeView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private TextView trackTitleView;
  /**
   * The last text passed to setTrackTitle. It is saved as "StatusText" and compared with the
   * no_track string when playback stops.
   */
  private String statusText;

  /**
   * Media type of a set-as-sound request that is waiting for a permission: 1 ringtone, 2
   * notification, 3 alarm, -1 none. The same number doubles as the runtime permission request
   * code.
   */
  private int pendingMediaType = -1;
  /**
   * List index for the pending set-as-sound request, or -1. It is cleared together with
   * pendingMediaType on every outcome.
   */
  private int pendingTrackIndex = -1;

  private AudioService audioService;
  private AudioCacheService audioCacheService;
  /**
   * The same object as audioCacheService, assigned when the cache service connects and set to null
   * when it disconnects.
   */
  private CacheSession cacheSession;
  private SetRingtoneReceiver ringtoneReceiver;
  private boolean cacheBound;
  /**
   * Read from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * Filled once from AppUtils.getThemeColor and later passed to AppUtils.getLabel for the fallback
   * share text.
   */
  private int listeningLabelId = -1;
  /**
   * Created lazily and then reused, so a new message replaces the text of the one already on
   * screen.
   */
  private Toast toast = null;
  /**
   * This starting value lasts only until applyThemeColor sets it. A lookup with color -1 that
   * finds no toolbar theme leaves it unchanged.
   */
  private int themeColor = -536870913;
  private int tintColor = -536870913;
  /**
   * Visibility the current-time label takes on the next blink tick: true shows it, false hides it.
   */
  private boolean blinkOn = false;
  /**
   * Display rotation captured in onCreate.
   */
  private int lastRotation = -1;

  /**
   * These flags gate both which context menu entries onCreateItemContextMenu adds and whether
   * onContextItemSelected acts on them.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * Controls the toolbar share action: when true it is pinned as an action with an icon, and when
   * false it is removed from the menu.
   */
  private boolean shareOptionEnabled = true;

  /**
   * Started each time the cache service connects and cancelled in onStop, before the cache service
   * is unbound.
   */
  private PlaylistCacheTask cacheSyncTask;

  /**
   * Records statusText even when the view cannot be found, so the text still survives rotation. A
   * null trackTitleView also tells syncSeekBar to pull the title from the service, which is why
   * playTrackAt and onStop clear it.
   */
  private void setTrackTitle(String title) {
    statusText = title;

    // Cache the trackTitleView to avoid calling findViewById every time
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * Looks the view up lazily and keeps it. onStop does not clear this reference, so it survives
   * until the activity is recreated.
   */
  private void setCurrentTimeText(String text) {
    // Cache the currentTimeView to avoid calling findViewById every time
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  /**
   * Same lazy lookup as the current-time label, used for the duration shown next to the seek bar.
   */
  private void setTotalTimeText(String text) {
    // Cache the totalTimeView to avoid calling findViewById every time
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  /**
   * Moves the playlist's current index to position, looks the item up through the adapter (so
   * position is an adapter position), and then gives the whole playlist to the service with the
   * index sent as the TRACK_INDEX extra. If the service is known but the connection has dropped,
   * it rebinds and lets onServiceConnected resync. Otherwise it resyncs the seek bar straight
   * away.
   */
  private void playTrackAt (int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }

    // recyclerView is set in onCreate and is not null-checked here.
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;

    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      // startIndex 0 and autoplay off are set before the intent, so the track to play is chosen
      // only by the TRACK_INDEX extra.
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.weltavik.sdfasfawetqads.extra.TRACK_INDEX", position);
      startService(intent);

      // Cleared so the next syncSeekBar fetches the new track's title from the service instead of
      // keeping the old one.
      trackTitleView = null;

      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, playbackConnection, BIND_AUTO_CREATE);
      }
      else {
        syncSeekBar();
      }
    }
  }

  /**
   * Maps a RingtoneManager type to its label for toast messages. Only the three types passed by
   * setAsSound are valid; any other value throws IllegalArgumentException.
   */
  private String getSoundTypeName(int type) {
    String name;

    switch (type) {
      case RingtoneManager.TYPE_RINGTONE: {
        name = getString(R.string.ringtone);
        break;
      }
      case RingtoneManager.TYPE_NOTIFICATION: {
        name = getString(R.string.notification_sound);
        break;
      }
      case RingtoneManager.TYPE_ALARM: {
        name = getString(R.string.alarm_sound);
        break;
      }
      default: {
        throw new IllegalArgumentException("Invalid type: " + type);
      }
    }

    return name;
  }

  /**
   * Checks run in a fixed order, and each failure shows a long toast: external storage mounted, a
   * playlist present, a valid index, a non-live item, and a phone radio when the type is a
   * ringtone. Only when every check passes does it start SetRingtoneService with the item, the
   * playlist folder and the type.
   */
  private void setAsSound(int position, int type) {
    String state = Environment.getExternalStorageState();

    if (Environment.MEDIA_MOUNTED.equals(state)) {
      if (playlist != null) {
        AudioItem item = playlist.isValidIndex(position) ? playlist.itemAt(position) : null;

        if (item != null) {
          // A live stream has no file that could be stored as a sound, so it is refused with the
          // type's name in the message.
          if (item.type.isLive()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
          }
          else if (!hasPhoneRadio() && (type == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this,
                R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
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
          Toast.makeText(this,
              R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(this,
            R.string.error_no_playlist,
            Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * A color of -1 means the colour is read from the toolbar theme; if that attribute is missing,
   * themeColor keeps its value. tintColor comes from ThemeUtils.getInactiveColor, with themeColor as
   * its fallback. It colours the off state of shuffle and repeat.
   */
  private void applyThemeColor(int color) {
    if (color == -1) {
      int toolbarThemeResId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);

      if (toolbarThemeResId != 0) {
        themeColor = ThemeUtils.getControlColor(ThemeUtils.resolveTheme(this, toolbarThemeResId));
      }
    }
    else {
      themeColor = color;
    }

    tintColor = themeColor;

    // The toolbar theme is resolved again, because the colour may have come from the caller. The
    // inactive tint is therefore always derived from the final themeColor.
    int toolbarThemeResId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);

    if (toolbarThemeResId != 0) {
      tintColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, toolbarThemeResId), themeColor);
    }

    // Play, pause, previous, next and the time and title labels take themeColor. Each view may be
    // missing from the layout and is skipped if so.
    ImageView view = (ImageView) findViewById(R.id.play);

    if (view != null) {
      view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    view = (ImageView) findViewById(R.id.pause);

    if (view != null) {
      view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    TextView labelView = (TextView) findViewById(R.id.track_title);

    if (labelView != null) {
      labelView.setTextColor(themeColor);
    }

    labelView = (TextView) findViewById(R.id.time_current);
    if (labelView != null) {
      labelView.setTextColor(themeColor);
    }

    view = (ImageView) findViewById(R.id.prev);

    if (view != null) {
      view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    view = (ImageView) findViewById(R.id.next);

    if (view != null) {
      view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    // These start with the inactive tint. updateShuffleIndicator and updateRepeatIndicator later
    // switch them to themeColor when their mode is on.
    view = (ImageView) findViewById(R.id.indicator_shuffle);

    if (view != null) {
      view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }

    view = (ImageView) findViewById(R.id.indicator_repeat);

    if (view != null) {
      view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }

    labelView = (TextView) findViewById(R.id.time_total);
    if (labelView != null) {
      labelView.setTextColor(themeColor);
    }
  }

  /**
   * Before API 23 (M) writing system settings needs no runtime grant, so the answer is true. From
   * M on, the user's grant for this app decides.
   */
  private boolean canWriteSettings() {
    boolean can = false;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      can = Settings.System.canWrite(this);
    }
    else {
      can = true;
    }

    return can;
  }

  /**
   * Stores the pending pair first, so the dialog callbacks and onRequestPermissionsResult can
   * resume the request. If storage is already granted, it runs setAsSound at once and clears the
   * pair. Otherwise it asks, showing an explanation first when the platform says one is due.
   */
  private void requestStoragePermission(int mediaType, int position) {
    pendingMediaType = mediaType;
    pendingTrackIndex = position;

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dlg, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE: {
                    // pendingMediaType holds the same 1 to 3 value as mediaType here, so the
                    // request code matches the cases in onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(
                        Audio282907.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingMediaType);
                    break;
                  }
                  // showPermissionDialog gives the same listener to both buttons, so any button
                  // other than OK lands here and drops the pending request.
                  default: {
                    pendingMediaType = -1;
                    pendingTrackIndex = -1;
                  }
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dlg) {
                pendingMediaType = -1;
                pendingTrackIndex = -1;
              }
            });
      }
      else {
        ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, mediaType);
      }
    }
    else {
      // A media type outside 1 to 3 does nothing, but the pending pair is still cleared below.
      switch (mediaType) {
        case 1: {
          setAsSound(position, RingtoneManager.TYPE_RINGTONE);
          break;
        }
        case 2: {
          setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
          break;
        }
        case 3: {
          setAsSound(position, RingtoneManager.TYPE_ALARM);
          break;
        }
      }

      pendingMediaType = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Explains the need, then opens the system screen for managing this app's write-settings grant
   * with request code 50. onActivityResult checks the grant again and continues with
   * requestStoragePermission. A refusal or cancel drops the pending request.
   */
  private void requestSettingsPermission(int mediaType, int position) {
    pendingMediaType = mediaType;
    pendingTrackIndex = position;

    showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dlg, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE: {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.weltavik.sdfasfawetqads"));

                startActivityForResult(intent, 50);
                break;
              }
              default: {
                pendingMediaType = -1;
                pendingTrackIndex = -1;
              }
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dlg) {
            pendingMediaType = -1;
            pendingTrackIndex = -1;
          }
        });
  }

  /**
   * One click listener serves both OK and Cancel and tells them apart by the which argument. The
   * cancel listener covers back presses and touches outside the dialog.
   */
  private void showPermissionDialog(String message,
                                    DialogInterface.OnClickListener listener,
                                    DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this).setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * Lowercases "Audio" and appends the suffix, giving "audio_event".
   */
  private static String getEventName() {
    String name = "Audio";

    return name.toLowerCase() + "_event";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio282907_activity_title);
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
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Runs in this order: inflate the control bar, wire its buttons, set up the list, restore saved
   * fields, obtain a playlist, attach ads, record the rotation, and colour the controls. Playback
   * state is not read here; that happens when the service connects in onStart.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Audio282907_activity_title);

    // With the inflated id set to NO_ID, the inflated root keeps whatever id its own layout gives
    // it.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(ViewStub.NO_ID);

      View inflated = stub.inflate();

      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // Each control may be absent from the layout and is wired only if found. Play and pause are
    // kept in fields because updatePlayPauseButtons toggles them.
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

    // Assumed present: later code calls methods on recyclerView without null checks.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);

    // Item changes don't affect the size of the recycler view
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (listeningLabelId == -1) {
      listeningLabelId = AppUtils.getThemeColor(this);
    }

    // Becomes true when the saved state held a pending track-info item. This forces a max age of 0
    // for the playlist load below.
    boolean alreadyPulledOnce = false;

    // These keys mirror those written in onSaveInstanceState.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

      if (pendingTrackItem != null) {
        alreadyPulledOnce = true;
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

      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    expandPending = false;
    // While the manager is already working, its playlist will arrive by broadcast, so no second
    // load is started.
    boolean somethingRunning = Audio282907_PlaylistManager.isLoading(this);

    if (!somethingRunning) {
      playlistExpandable = Playlist.isExpandable(
          this,
          R.array.Audio282907_track_types,
          R.array.Audio282907_track_files);

      if (playlistExpandable) {
        needRefreshAction = true;
        // Refresh the playlist once a day, unless we are showing track info
        long maxAge = (showingTrackInfo || alreadyPulledOnce) ? 0L : 86400000L;
        // 86,400,000 ms is 24 × 60 × 60 × 1000.
        loadPlaylist(maxAge);
      }
      else {
        // create playlist from the resources right away
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio282907/playlist_768761_703316_282907";
        Playlist.PlaylistExpander tracksExpander = expander.withTracks(
            this,
            R.array.Audio282907_track_files,
            R.array.Audio282907_track_titles,
            R.array.Audio282907_track_descriptions,
            R.array.Audio282907_track_types);

        // Shuffle and repeat come from preferences, so the built playlist starts in the modes the
        // user last chose.
        tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        tracksExpander.shuffleMode = loadShuffleMode();
        tracksExpander.repeatMode = loadRepeatMode();
        tracksExpander.activityClass = getClass().getName();

        playlist = tracksExpander.build();
        setupTrackList();
      }
    }
    else {
      // Expandability is only recomputed on a fresh start. After rotation, the value restored from
      // the bundle is kept.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(
            this,
            R.array.Audio282907_track_types,
            R.array.Audio282907_track_files);

        needRefreshAction = playlistExpandable;
      }

      // If the manager is expanding, the refresh progress is shown now, or deferred until the menu
      // exists.
      if (Audio282907_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }

    // Makes the hardware volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.attach(this, layout);

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

    if (display != null) {
      lastRotation = display.getRotation();
    }

    // -1 makes applyThemeColor take the control colour from the toolbar theme.
    applyThemeColor(-1);
  }

  /**
   * True between bindService and the connection callback. It keeps onStart from binding twice, and
   * onStop unbinds when either flag is set.
   */
  private boolean serviceBinding = false;
  private boolean serviceBound = false;

  /**
   * On connect it takes the service from the binder, syncs the seek bar, starts the blink when
   * paused on this playlist, and reconciles the two playlists. An empty service playlist receives
   * the activity's playlist; the same playlist makes the activity adopt the service's instance.
   */
  private ServiceConnection playbackConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;

      syncSeekBar();

      // The blink only runs while this activity's own playlist is the one paused.
      if ((audioService.getPlaybackState() == AudioService.PlaybackState.Paused) && isPlayingOwnPlaylist()) {
        if (blinkTimer != null)
          blinkTimer.start();
      }

      if ((playlist != null) && (audioService != null)) {
        Playlist servicePlaylist = audioService.getPlaylist();

        // Null or empty both count as no playlist in the service.
        if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
          // If the service didn't have a playlist,
          // set the (current) activity's playlist
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        }
        else {
          if (playlist.isSameAs(servicePlaylist)) {
            // After this the activity and the service share one Playlist object, so index and mode
            // changes made by either are seen by both.
            playlist = servicePlaylist;
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
              adapter.updatePlaylist(servicePlaylist);
            }
          }
        }

        // A pending expansion starts track 0 once the service is ready.
        if (expandPending) {
          playTrackAt(0);
          expandPending = false;
        }
      }

      // Indicators are redrawn from saved preferences, not from the service's playlist.
      updateShuffleIndicator(loadShuffleMode());
      updateRepeatIndicator(loadRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      // Only the bound flag changes here; audioService keeps its last reference.
      serviceBound = false;
    }
  };

  /**
   * On connect it selects this activity's cache file, exposes the service as cacheSession, and
   * starts a PlaylistCacheTask that brings cache entries in line with the playlist and playback
   * state.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheBound = true;
      // The cache file must be selected before the task runs, because every cache lookup in the
      // task goes through this service.
      audioCacheService.selectCache("Audio282907_cache.dat");
      cacheSession = audioCacheService;
      cacheSyncTask = new PlaylistCacheTask();
      cacheSyncTask.activity = Audio282907.this;
      cacheSyncTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      // cacheSession is dropped, but audioCacheService keeps its reference.
      cacheBound = false;
      cacheSession = null;
    }
  };

  /**
   * Each tick toggles the current-time label, and blinkOn holds the next state. Preparing, Playing
   * and Stopped stop the timer; Paused starts it.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      // It does nothing until currentTimeView has been looked up. Each tick flips blinkOn, so
      // visibility alternates.
      if (currentTimeView != null) {
        if (blinkOn)
          currentTimeView.setVisibility(View.VISIBLE);
        else
          currentTimeView.setVisibility(View.INVISIBLE);

        blinkOn = !blinkOn;
      }
    }
  });

  /**
   * Updates progress and the time label, then schedules itself again on the seek bar after 1000 ms
   * for as long as the service reports playing. When playback stops, the chain ends by itself. A
   * position of -1 shows "0:00".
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
          }
          else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Created while the activity is constructed. Work posted to it runs on the main loop, after the
   * current callback returns.
   */
  private final Handler handler = new Handler();

  /**
   * Null or empty text is ignored. Otherwise the one Toast is reused so messages do not stack.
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
   * Applies the mode to the activity's playlist and to the service's playlist, updates the
   * indicator, stores the mode under PLAYLIST_MODE, and optionally toasts. When
   * servicePlaylist.containsAll(playlist) is true, the service list is not shuffled again here;
   * otherwise it shuffles on its own.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;

      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;

      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        if ((playlist == null) || !servicePlaylist.containsAll(playlist)) {
          servicePlaylist.shuffle();
        }
      }
    }

    updateShuffleIndicator(shuffleMode);

    // This preferences file is shared by the shuffle and repeat setters and loaders. Modes are
    // stored by enum name and read back with valueOf.
    SharedPreferences prefs = getSharedPreferences("com.weltavik.sdfasfawetqads.AudioActivity", MODE_PRIVATE);

    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        // commit writes synchronously, so a loadShuffleMode right after sees the new value.
        editor.commit();
      }
    }

    if ((toastMessage != null) && (toastMessage.length() > 0)) {
      showToast(toastMessage);
    }
  }

  /**
   * SHUFFLE keeps the current drawable and only recolours it to themeColor. SEQUENTIAL and any
   * other value reset the drawable and use the inactive tint.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);

    if (imageView != null) {
      switch (shuffleMode) {
        case SEQUENTIAL: {
          imageView.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case SHUFFLE: {
          imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        default: {
          imageView.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }

  /**
   * Example: ONE_TRACK shows the repeat-one icon in themeColor, ALL_TRACKS the plain repeat icon
   * in themeColor, and OFF the plain icon in the inactive tint.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

    if (imageView != null) {
      switch (repeatMode) {
        case OFF: {
          imageView.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case ONE_TRACK: {
          imageView.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case ALL_TRACKS: {
          imageView.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        default: {
          imageView.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }

  /**
   * Applies the mode to the service and the playlist, redraws the indicator, stores it under
   * REPEAT_MODE, and optionally toasts.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }

    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    updateRepeatIndicator(repeatMode);

    SharedPreferences prefs = getSharedPreferences("com.weltavik.sdfasfawetqads.AudioActivity", MODE_PRIVATE);

    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if ((toastMessage != null) && (toastMessage.length() > 0)) {
      showToast(toastMessage);
    }
  }

  /**
   * Asks the manager to load the saved JSON playlist, accepting a saved copy up to the given age.
   * The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to
   * expandPlaylist.
   */
  private void loadPlaylist(long maxAgeInMilliseconds) {
    Intent intent = new Intent("com.weltavik.sdfasfawetqads.Audio282907.PlaylistManager.action.LOAD", null, this, Audio282907_PlaylistManager.class);
    intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", "Audio282907_playlist.json");
    intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
    startService(intent);
  }

  /**
   * Creates the adapter on first use and afterwards only swaps the playlist in. It then restores
   * the scroll position that savePosition stored in this activity's own preferences, which are
   * separate from the mode preferences file.
   */
  private void setupTrackList() {
    if (recyclerView != null) {
      RecyclerView.Adapter adapter = recyclerView.getAdapter();

      if (adapter == null) {
        adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio282907);
        recyclerView.setAdapter(adapter);
      }
      else {
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (playlistAdapter != null) {
          playlistAdapter.updatePlaylist(playlist);
        }
      }

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);

      if (prefs != null) {
        int index = prefs.getInt("listIndex", 0);

        if (layoutManager != null) {
          layoutManager.scrollToPosition(index);
        }
      }

      // A pending expansion starts track 0 only if the service is stopped, or paused on a
      // different playlist. It never interrupts a track that is already playing.
      if (expandPending && (playlist != null) && (audioService != null)) {
        Playlist servicePlaylist = audioService.getPlaylist();
        boolean samePlaylist = playlist.isSameAs(servicePlaylist);

        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
          playTrackAt(0);
        }

        expandPending = false;
      }
    }
  }

  /**
   * Registers with the manager a playlist built without withTracks, carrying this activity's id,
   * modes and class. It then sends EXPAND with the resource array ids and shows the refresh
   * progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
   */
  private void expandPlaylist() {
    Intent intent = new Intent(
        "com.weltavik.sdfasfawetqads.Audio282907.PlaylistManager.action.EXPAND",
        null,
        getApplicationContext(),
        Audio282907_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.id = "Audio282907/playlist_768761_703316_282907";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = loadShuffleMode();
    expander.repeatMode = loadRepeatMode();
    expander.activityClass = getClass().getName();

    // The manager's current playlist must be set before the intent is sent, since the service
    // works on that object.
    Audio282907_PlaylistManager.setCurrentPlaylist(expander.build());

    intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILES_RES_ID", R.array.Audio282907_track_files);
    intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio282907_track_titles);
    intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio282907_track_descriptions);
    intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio282907_track_types);

    intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", "Audio282907_playlist.json");
    // The manager is asked to save the JSON file once expansion finishes.
    intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshAction();
  }

  /**
   * Looks the seek bar up on every call. It is enabled only when the service is playing this
   * activity's playlist; then it sets max, progress, both time labels and the play/pause buttons,
   * installs the drag listener, and starts progressUpdater while playing. Otherwise the bar is
   * disabled.
   */
  private void syncSeekBar() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);

    if (seekBar != null) {
      if ((audioService != null) && isPlayingOwnPlaylist()) {
        int duration = 0;

        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {
          duration = audioService.getDuration();
          seekBar.setMax(duration);

          // The title is taken from the service only when the cached view was cleared, for example
          // by playTrackAt or onStop.
          if (trackTitleView == null) {
            setTrackTitle(audioService.getCurrentTitle());
          }

          int position = audioService.getPosition();

          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
          else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }

          // Duration is read again for the label, and -1 is shown as "0:00".
          duration = audioService.getDuration();

          if (duration != -1) {
            setTotalTimeText(TimeFormatter.format(duration));
          }
          else {
            setTotalTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
        else {
          // reset to 0 (no current track)
          seekBar.setProgress(0);
        }

        // A fresh listener replaces the old one on every sync.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {

          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {

          }

          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only drags by the user seek. Programmatic setProgress calls from the updater pass
            // fromUser false and are ignored here.
            if (fromUser) {
              if (audioService != null) {
                // Seeking is sent only while this playlist is still the service's, but the label
                // follows the thumb either way.
                if (isPlayingOwnPlaylist()) {
                  audioService.seekTo(progress);
                }

                setCurrentTimeText(TimeFormatter.format(progress));
              }
            }
          }
        });

        updatePlayPauseButtons(audioService.isPlaying());
      }
      else {
        seekBar.setEnabled(false);
      }
    }
  }

  /**
   * Exactly one of the two buttons is visible: pause only when playing and the playlist is this
   * activity's own, play in every other case.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean playingOwn = playing && isPlayingOwnPlaylist();

    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);

    if (playButton != null) {
      if (playingOwn)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    }

    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);

    if (pauseButton != null) {
      if (playingOwn)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
    }

  }

  /**
   * False when either side is missing. Identity is whatever Playlist.isSameAs decides.
   */
  private boolean isPlayingOwnPlaylist() {
    return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Each key here is read back in onCreate. The scroll offset is written only while the info
   * dialog is showing.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }

    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    if (showingTrackInfo && (trackInfoView != null)) {
      View view = trackInfoView.findViewById(R.id.scrollview);

      if (view != null) {
        // The live scroll offset replaces the stored field, so onPrepareDialog restores it after
        // rotation.
        trackInfoScrollY = view.getScrollY();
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
   * Request codes 1 to 3 come from requestStoragePermission. A grant resumes setAsSound with the
   * stored index. An empty result array, which can happen when the request is interrupted, counts
   * as a refusal. The pending pair is cleared afterwards in every case.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions,
                                         int[] grantResults) {
    switch (requestCode) {
      case 1: { // Permission for ringtone sound type
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: { // Permission for notification sound type
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: { // Permission for alarm sound type
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }

    pendingMediaType = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) {
      // Can't depend on resultCode here, have to check to see
      // if we were successful
      if (canWriteSettings()) {
        // Settings access is in place, so the chain moves on to the storage permission for the
        // same track.
        if ((pendingMediaType != -1) && (pendingTrackIndex != -1)) {
          requestStoragePermission(pendingMediaType, pendingTrackIndex);
        }
      }
      else {
        pendingMediaType = -1;
        pendingTrackIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Dispatches on the clicked view's id. Play, pause and stop go through service intents. Previous
   * and next go to the service only when it is playing this playlist. The shuffle and repeat
   * indicators change the saved modes.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();

      if (id == R.id.play) {
        if (audioService != null) {
          // The service gets the activity's playlist and starts at its current index, or at 0 when
          // there is no playlist.
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.weltavik.sdfasfawetqads.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
          intent.putExtra("com.weltavik.sdfasfawetqads.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      }
      else if (id == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      }
      else if (id == R.id.prev) {
        // When the service is not playing this playlist, only the playlist's own index moves and
        // the list redraws, so the marked track changes without any playback.
        if (isPlayingOwnPlaylist()) {
          startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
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
        if (isPlayingOwnPlaylist()) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
        // Toggles between the two modes based on the saved value, not on the playlist's field.
        if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat) {
        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. For example, two taps from OFF
        // end on ALL_TRACKS.
        Playlist.RepeatMode repeatMode = loadRepeatMode();

        switch (repeatMode) {
          case OFF: {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          }
          case ONE_TRACK: {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          }
          case ALL_TRACKS: {
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          }
          default: {
            break;
          }
        }
      }
    }
  }

  /**
   * The track-info dialog keeps its inflated view in trackInfoView for onPrepareDialog and
   * onSaveInstanceState, and both ways of closing it clear showingTrackInfo. The progress dialog
   * cancels the running fetch when dismissed.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;

    switch (id) {
      case TRACK_INFO_DIALOG_ID: {
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        dialog = builder.setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
      case GETTING_TRACK_INFO_DIALOG_ID: {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackItem = null;
              // Removing the dialog makes onCreateDialog build a fresh one, and onPrepareDialog
              // start a fresh fetch, the next time it is shown.
              removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
            }
          }
        });

        dialog = progressDialog;
        break;
      }
      default: {
        dialog = super.onCreateDialog(id);
      }
    }

    return dialog;
  }

  /**
   * For the info dialog it fills each section (heading, divider, text) and shows it only when its
   * value is non-empty. For the progress dialog it starts the fetch suited to the pending item;
   * each fetch reports through a listener that ends in showTrackInfo.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    if (id == TRACK_INFO_DIALOG_ID) {
      if (showingTrackInfo && (trackInfoView != null)) {
        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

        if (titleView != null) {
          // An empty or missing title falls back to the track_has_no_title string rather than
          // hiding the section.
          if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
            titleView.setText(trackInfoTitle);
          }
          else {
            titleView.setText(getString(R.string.track_has_no_title));
          }
        }

        View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
        View artistLineView = trackInfoView.findViewById(R.id.artist_line);
        TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);

        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
          if (artistHeadingView != null) {
            artistHeadingView.setVisibility(View.VISIBLE);
          }

          if (artistLineView != null) {
            artistLineView.setVisibility(View.VISIBLE);
          }

          if (artistView != null) {
            artistView.setText(trackInfoArtist);
            artistView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (artistHeadingView != null) {
            artistHeadingView.setVisibility(View.GONE);
          }

          if (artistLineView != null) {
            artistLineView.setVisibility(View.GONE);
          }

          if (artistView != null) {
            artistView.setVisibility(View.GONE);
          }
        }

        View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
        View albumLineView = trackInfoView.findViewById(R.id.album_line);
        TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);

        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
          if (albumHeadingView != null) {
            albumHeadingView.setVisibility(View.VISIBLE);
          }

          if (albumLineView != null) {
            albumLineView.setVisibility(View.VISIBLE);
          }

          if (albumView != null) {
            albumView.setText(trackInfoAlbum);
            albumView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (albumHeadingView != null) {
            albumHeadingView.setVisibility(View.GONE);
          }

          if (albumLineView != null) {
            albumLineView.setVisibility(View.GONE);
          }

          if (albumView != null) {
            albumView.setVisibility(View.GONE);
          }
        }

        View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
        View yearLineView = trackInfoView.findViewById(R.id.year_line);
        TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);

        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
          if (yearHeadingView != null) {
            yearHeadingView.setVisibility(View.VISIBLE);
          }

          if (yearLineView != null) {
            yearLineView.setVisibility(View.VISIBLE);
          }

          if (yearView != null) {
            yearView.setText(trackInfoYear);
            yearView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (yearHeadingView != null) {
            yearHeadingView.setVisibility(View.GONE);
          }

          if (yearLineView != null) {
            yearLineView.setVisibility(View.GONE);
          }

          if (yearView != null) {
            yearView.setVisibility(View.GONE);
          }
        }

        View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
          if (shoutcastHeadingView != null) {
            shoutcastHeadingView.setVisibility(View.VISIBLE);
          }

          if (shoutcastLineView != null) {
            shoutcastLineView.setVisibility(View.VISIBLE);
          }

          if (shoutcastView != null) {
            shoutcastView.setText(trackInfoShoutcast);
            shoutcastView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (shoutcastHeadingView != null) {
            shoutcastHeadingView.setVisibility(View.GONE);
          }

          if (shoutcastLineView != null) {
            shoutcastLineView.setVisibility(View.GONE);
          }

          if (shoutcastView != null) {
            shoutcastView.setVisibility(View.GONE);
          }
        }

        View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);

        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
          if (descriptionHeadingView != null) {
            descriptionHeadingView.setVisibility(View.VISIBLE);
          }

          if (descriptionLineView != null) {
            descriptionLineView.setVisibility(View.VISIBLE);
          }

          if (descriptionView != null) {
            descriptionView.setText(trackInfoDescription);
            descriptionView.setVisibility(View.VISIBLE);

            // The scroll is posted so it runs after layout. Only a non-empty description triggers
            // the restore of trackInfoScrollY.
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
        }
        else {
          if (descriptionHeadingView != null) {
            descriptionHeadingView.setVisibility(View.GONE);
          }

          if (descriptionLineView != null) {
            descriptionLineView.setVisibility(View.GONE);
          }

          if (descriptionView != null) {
            descriptionView.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (id == GETTING_TRACK_INFO_DIALOG_ID) {
      // The field is re-assigned below, because the fetch paths rely on it staying set until
      // showTrackInfo clears it.
      final AudioItem item = pendingTrackItem;

      if (item != null) {
        if (item.type.isLive()) {
          // A live url equal to lastBadHtml is not fetched again; it shows the empty info at once.
          if (isNewHtml(item.url)) {
            pendingTrackItem = item;

            MetadataTask task = new MetadataTask(new Audio282907FetchListener(this, item));
            trackInfoTask = task;
            task.execute(new String[] {item.url});
          }
          else {
            showTrackInfo(item, TrackInfo2.getEmpty());
          }
        }
        else {
          pendingTrackItem = item;

          TrackInfoListener listener = new Audio282907TrackInfoListener(this, item);

          // Asset paths are relative to the playlist folder. For example, folder "f" and url
          // "a.mp3" open "f/a.mp3", while a null or empty folder opens "a.mp3".
          if (item.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(listener);
            trackInfoTask = task;

            try {
              String trackPath = item.url;
              String folder = (playlist != null) ? playlist.folder : null;

              if ((folder != null) && !"".equals(folder)) {
                trackPath = folder + "/" + trackPath;
              }

              task.execute(new AssetFileDescriptor[] {getAssets().openFd(trackPath)});
            }
            catch (IOException e) {
              e.printStackTrace();
              trackInfoTask = null;
              pendingTrackItem = null;

              // An asset that cannot be opened still ends in the info dialog, showing the item's
              // own title and description.
              if (handler != null) {
                handler.post(new Audio282907ShowTrackInfoRunnable(this, item));
              }
            }
          }
          else {
            // Items that are neither live nor assets are read from their url by a remote task.
            RemoteInfoTask task = new RemoteInfoTask(listener);
            trackInfoTask = task;
            task.execute(new String[] {item.url});
          }
        }
      }
      else {
        // With no pending item there is nothing to fetch. The progress dialog is removed on a
        // later turn of the main loop, not while it is being prepared, and the failure is told.
        if (handler != null) {
          handler.post(new Audio282907TrackInfoErrorRunnable(this));
        }
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Reads the player type, binds the cache service and the playback service (the latter with a
   * START action), registers the three receivers, and syncs the seek bar. Each receiver is created
   * only if the field is null, which onStop restores, so a start never registers one twice.
   */
  @Override
  protected void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);

    if (!cacheBound) {
      // cacheBound records the result of bindService, so it becomes true before the connection
      // callback arrives.
      cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent intent = new Intent("com.weltavik.sdfasfawetqads.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.weltavik.sdfasfawetqads.extra.PLAYER_TYPE", 0);
      bindService(intent, playbackConnection, BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null) {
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
      IntentFilter filter = new IntentFilter("com.weltavik.sdfasfawetqads.Audio282907.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.weltavik.sdfasfawetqads.Audio282907.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.weltavik.sdfasfawetqads.Audio282907.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.weltavik.sdfasfawetqads.Audio282907.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.weltavik.sdfasfawetqads.Audio282907.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();

      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, filter);
      }
    }

    // Before the playback service connects, audioService may be null, which leaves the bar
    // disabled until onServiceConnected syncs again.
    syncSeekBar();
  }

  /**
   * Saves an expandable playlist unless the manager is already saving. It cancels the cache task
   * before unbinding its service, unbinds both connections, unregisters the receivers, drops
   * cached views, and leaves the time label visible with the blink stopped.
   */
  @Override
  protected void onStop() {
    super.onStop();

    if (playlistExpandable && !Audio282907_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }

    if (serviceBound || serviceBinding) {
      unbindService(playbackConnection);
      serviceBound = false;
      serviceBinding = false;
    }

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

    // Cleared so the next start looks the views up again and fetches the title from the service.
    trackTitleView = null;
    seekBar = null;
    if (blinkTimer != null)
      blinkTimer.stop();
    if (currentTimeView != null)
      currentTimeView.setVisibility(View.VISIBLE);
    hideRefreshAction();
  }

  /**
   * Saves the list scroll position and playlist state every time the activity leaves the
   * foreground.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePosition();

    retainingInstance = false;
  }

  /**
   * A primary colour of -1 leaves the control bar background alone. The title colour becomes the
   * control colour, with -1 meaning the toolbar theme's colour.
   */
  @Override
  protected void onToolbarSwatchReady(int primaryColor, int titleColor) {
    if (primaryColor != -1) {
      toolbarColor = primaryColor;
      LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);

      if (controlsLayout != null) {
        controlsLayout.setBackgroundColor(toolbarColor);
      }
    }

    applyThemeColor(titleColor);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Only an expandable playlist is refreshed on return. An EXPANDED status re-expands it, and
   * SAVED reloads the saved copy accepting one up to a day old.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdManager.resume();
      PlaylistStatus status = Audio282907_PlaylistManager.readStatus(this);

      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;

    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * The share action is either pinned with an icon or removed. The refresh item is kept only when
   * needRefreshAction is set, and progress deferred by showRefreshAction is shown now that the
   * item exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareOptionEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);

      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);

      if (startProgressWhenReady) {
        showRefreshAction();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean handled = false;
    // The item id carries the track index (see onCreateItemContextMenu) and the group id selects the
    // action. An id of -1 goes to the superclass.
    int index = item.getItemId();

    if (index != -1) {
      handled = true;

      switch (item.getGroupId()) {
        // Each set-as-sound group checks the settings grant first. Without it the settings screen
        // comes first and the storage step follows from onActivityResult.
        case 1: { // Ringtone
          if (ringtoneMenuEnabled) {
            if (canWriteSettings()) {
              requestStoragePermission(1, index);
            }
            else {
              requestSettingsPermission(1, index);
            }
          }
          break;
        }
        case 2: { // Notification sound
          if (notificationMenuEnabled) {
            if (canWriteSettings()) {
              requestStoragePermission(2, index);
            }
            else {
              requestSettingsPermission(2, index);
            }
          }
          break;
        }
        case 3: { // Alarm sound
          if (alarmMenuEnabled) {
            if (canWriteSettings()) {
              requestStoragePermission(3, index);
            }
            else {
              requestSettingsPermission(3, index);
            }
          }
          break;
        }
        case 4: { // Share
          Intent intent = null;

          if (shareMenuEnabled) {
            if (playlist != null) {
              AudioItem audioItem = playlist.itemAt(index);

              if (audioItem != null) {
                // buildTrackLabel already wraps its text in listening_to. An empty result falls
                // back to the app label.
                String message = buildTrackLabel(audioItem);

                if (message.length() == 0)
                  message = getString(R.string.listening_to, AppUtils.getLabel(this, listeningLabelId));

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            }
            else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            if (intent != null)
              startActivity(intent);
          }
          break;
        }
        case 6: { // Track info
          if (playlist != null) {
            AudioItem audioItem = playlist.itemAt(index);

            if (audioItem != null) {
              audioItem.type.isLive();
              // The progress dialog's onPrepareDialog reads this item and starts the fetch.
              pendingTrackItem = audioItem;
              showDialog(GETTING_TRACK_INFO_DIALOG_ID);
            }
          }
          break;
        }
        // Downloads the track and plays it when done. Without a bound cache service the same
        // request goes as an intent that starts the service.
        case 11: {
          if (playlist != null) {
            AudioItem audioItem = playlist.itemAt(index);

            if (audioItem != null) {
              if (audioItem.canDownload() && !audioItem.type.isLive()) {
                if (audioCacheService != null) {
                  audioCacheService.startDownload(audioItem.url, false, true);
                }
                else {
                  Intent intent = new Intent("com.weltavik.sdfasfawetqads.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.weltavik.sdfasfawetqads.extra.FROM_URI", audioItem.url);
                  intent.putExtra("com.weltavik.sdfasfawetqads.extra.AUTOPLAY", true);
                  startService(intent);
                }

                getEventName();
                getActivityTitleForAnalytics();
              }
            }
          }
          break;
        }
        // Same as the download above but without autoplay.
        case 12: {
          if (playlist != null) {
            AudioItem audioItem = playlist.itemAt(index);

            if (audioItem != null) {
              if (audioItem.canDownload() && !audioItem.type.isLive()) {
                if (audioCacheService != null) {
                  audioCacheService.startDownload(audioItem.url, false, false);
                }
                else {
                  Intent intent = new Intent("com.weltavik.sdfasfawetqads.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.weltavik.sdfasfawetqads.extra.FROM_URI", audioItem.url);
                  intent.putExtra("com.weltavik.sdfasfawetqads.extra.AUTOPLAY", false);
                  startService(intent);
                }
              }
            }
          }
          break;
        }
        // Cancelling works only through a bound cache service; there is no intent fallback.
        case 13: {
          if ((playlist != null) && (audioCacheService != null)) {
            AudioItem audioItem = playlist.itemAt(index);

            if (audioItem != null) {
              audioCacheService.cancelDownload(audioItem.url);
            }
          }
          break;
        }
        // Groups 14 and 15 both start the track at this index.
        case 14: {
          playTrackAt(index);
          getEventName();
          getActivityTitleForAnalytics();
          break;
        }
        case 15: {
          playTrackAt(index);
          getEventName();
          getActivityTitleForAnalytics();
          break;
        }
        // Pauses only when the service holds this playlist and the index is playable; otherwise
        // nothing happens.
        case 16: {
          if (audioService != null) {
            if (playlist != null) {
              if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(index)) {
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
              }
            }
          }
          break;
        }
        case 17: {
          if (audioService != null) {
            if (playlist != null) {
              if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(index)) {
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
              }
            }
          }
          break;
        }
        // Resets the saved progress of the track to 0. When the service holds this playlist it
        // also seeks to 0. The list redraws only if something was reset.
        case 18: {
          boolean needRefresh = false;

          if (audioService != null) {
            if (playlist != null) {
              if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(index)) {
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                audioService.seekTo(0);
                needRefresh = true;
                if (audioCacheService != null) {
                  audioCacheService.setProgress(playlist.uriAt(index), 0);
                }
              }
              else {
                if (audioCacheService != null) {
                  audioCacheService.setProgress(playlist.uriAt(index), 0);
                  needRefresh = true;
                }
              }
            }
          }

          if (needRefresh) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }

          break;
        }
        // Deletes the cached file through the bound service, or through an intent that starts it.
        case 19: {
          if (playlist != null) {
            AudioItem audioItem = playlist.itemAt(index);

            if (audioItem != null) {
              if (audioCacheService != null) {
                audioCacheService.deleteCachedFile(audioItem.url);
              }
              else {
                Intent intent = new Intent("com.weltavik.sdfasfawetqads.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.weltavik.sdfasfawetqads.extra.FROM_URI", audioItem.url);
                startService(intent);
              }
            }
          }
          break;
        }
        default: {
          handled = super.onContextItemSelected(item);
        }
      }

    }
    else {
      handled = super.onContextItemSelected(item);
    }

    return handled;
  }

  /**
   * Each entry carries the track index as its item id and the action as its group id, which is how
   * onContextItemSelected decodes it. An invalid index adds nothing. The ringtone entry also needs
   * a phone radio.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int index) {
    if ((playlist != null) && playlist.isValidIndex(index)) {
      AudioItem item = playlist.itemAt(index);

      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneMenuEnabled && hasPhoneRadio())
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);

      if (notificationMenuEnabled)
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);

      if (alarmMenuEnabled)
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

      if (shareMenuEnabled)
        menu.add(4, index, 0, R.string.audio_context_menu_share);
    }
  }

  /**
   * Cancels any running track-info fetch so its listener does not act after the activity is gone.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();

    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }

    pendingTrackItem = null;

    audioService = null;
  }

  /**
   * The shuffle cases leave handled false, so super.onOptionsItemSelected also sees them. The
   * repeat cases act only when a playlist exists.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    switch (item.getItemId()) {
      case R.id.shuffle_mode_on: {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      }
      case R.id.shuffle_mode_off: {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      }
      case R.id.repeat_mode_all: {
        if (playlist != null) {
          handled = true;
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        }
        break;
      }
      case R.id.repeat_mode_single: {
        if (playlist != null) {
          handled = true;
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        }
        break;
      }
      case R.id.repeat_mode_off: {
        if (playlist != null) {
          handled = true;
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        }
        break;
      }
      // This entry always shows the no_current_track toast.
      case R.id.goto_current_track: {
        handled = true;
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      }
      case R.id.stop: {
        handled = true;

        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      }
      // Example: the service's title "Song" with a url shown gives listening_to("Song") followed
      // by a space and the url. The no_track placeholder title is skipped. Without a service track
      // the activity's current item is used, and an empty message falls back to the app label.
      case R.id.share: {
        handled = true;
        String message = "";

        if ((audioService != null) && audioService.hasTrack()) {
          String title = audioService.getCurrentTitle();

          if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
            message = getString(R.string.listening_to, title);
          }

          AudioItem track = audioService.getCurrentItem();

          if ((track != null) && track.showsUri()) {
            if (message.length() > 0)
              message += " ";

            message += track.url;
          }
        }
        else {
          if ((playlist != null) && (playlist.currentIndex() != -1)) {
            message = buildTrackLabel(playlist.currentItem());
          }
        }

        if (message.length() == 0)
          message = getString(R.string.listening_to, AppUtils.getLabel(this, listeningLabelId));

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(intent);
        break;
      }
      // The scroll position is saved first, because the new playlist replaces the list contents.
      case R.id.refresh: { // Expand Playlist
        handled = true;
        savePosition();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        break;
      }
    }

    return (handled || super.onOptionsItemSelected(item));
  }

  /**
   * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
   * opens.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

    if (shuffleItem != null) {
      SubMenu subMenu = shuffleItem.getSubMenu();

      if (subMenu != null) {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();

        MenuItem subMenuItem = subMenu.findItem(
            (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

        if (subMenuItem != null) {
          subMenuItem.setChecked(true);
        }
      }
    }

    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

    if (repeatItem != null) {
      SubMenu subMenu = repeatItem.getSubMenu();

      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = loadRepeatMode();

        int id = R.id.repeat_mode_off;

        switch (repeatMode) {
          case OFF: {
            id = R.id.repeat_mode_off;
            break;
          }
          case ONE_TRACK: {
            id = R.id.repeat_mode_single;
            break;
          }
          case ALL_TRACKS: {
            id = R.id.repeat_mode_all;
            break;
          }
        }

        MenuItem subMenuItem = subMenu.findItem(id);

        if (subMenuItem != null) {
          subMenuItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Stores the first fully visible row, or 0 when no row is fully visible (-1), together with the
   * playlist's player state and current index.
   */
  private void savePosition() {
    if (layoutManager != null) {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      index = (index != -1) ? index : 0;

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);

      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();

        if (editor != null) {
          editor.putInt("listIndex", index);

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
   * Ids used with showDialog, onCreateDialog and onPrepareDialog.
   */
  private static final int TRACK_INFO_DIALOG_ID = 2;
  private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;
  /**
   * Item whose information is being fetched. It is saved as a parcel, and showTrackInfo and the
   * cancel paths clear it.
   */
  AudioItem pendingTrackItem;
  /**
   * These strings fill the track-info dialog. showTrackInfo sets them and they survive rotation
   * through the bundle.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  int trackInfoScrollY;
  /**
   * True from showTrackInfo until the dialog is closed. While set, the playlist in onCreate is
   * loaded with a max age of 0.
   */
  boolean showingTrackInfo;
  private View trackInfoView;
  TrackInfoTask trackInfoTask;
  /**
   * Url compared by isNewHtml. It is volatile, so a write made on any thread is visible to the
   * next read.
   */
  volatile String lastBadHtml;

  /**
   * Example: title "T", artist "A", no album and year "Y" give "T (A, Y)". With showsUri, the uri
   * is appended after a space. A missing title uses the uri alone. A non-empty result is wrapped in
   * the listening_to string, and an item with neither title nor uri gives "".
   */
  private String buildTrackLabel(AudioItem item) {
    String str = "";

    if (item != null) {
      String title = item.title;

      if ((title != null) && (title.length() > 0)) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);

        if (hasArtist || hasAlbum || hasYear) {
          title += " (";

          if (hasArtist) {
            title += artist;

            if (hasAlbum) {
              title += ", " + album;
            }

            if (hasYear) {
              title += ", " + year;
            }
          }
          else if (hasAlbum) {
            title += album;

            if (hasYear) {
              title += ", " + year;
            }
          }
          else if (hasYear) {
            title += year;
          }

          title += ")";
        }

        if (item.showsUri()) {
          if (title.length() > 0) {
            title += " ";
          }

          title += item.url;
        }
      }
      else {
        String uri = item.url;

        if ((uri != null) && (uri.length() > 0)) {
          title = item.url;
        }
        else {
          title = "";
        }
      }

      str = title;
    }

    return (str.length() > 0) ? getString(R.string.listening_to, str) : "";
  }

  /**
   * Clears the pending fetch, then posts the UI work to the main loop. For live info the title
   * gets the info's description after two line separators, and the trackInfoShoutcast text lists
   * online status, listener counts and bitrate. Artist, album and year are cleared, and the
   * description comes from the item.
   */
  void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
    trackInfoTask = null;
    pendingTrackItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
          String rn = System.getProperty("line.separator");

          // The empty info is matched by reference to TrackInfo2.getEmpty(), the same object the
          // no-fetch path passes.
          if ((info != null) && (info != TrackInfo2.getEmpty())) {
            if (info.getDescription().length() > 0) {
              trackInfoTitle = item.title + rn + rn + info.getDescription();
            }
            else {
              trackInfoTitle = item.title;
            }

            trackInfoShoutcast =
                (info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + rn +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + rn +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + rn +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + rn +
                    getString(R.string.metadata_bitrate, info.bitrate);

          }
          else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }

          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(TRACK_INFO_DIALOG_ID);
          isNewHtml(item.url);
        }
      });
    }
  }

  /**
   * Negative positions, such as a row no longer bound to the adapter, are ignored.
   */
  @Override
  public final void onItemClick(final int position) {
    if (position >= 0) {
      playTrackAt(position);

      getEventName();
      getActivityTitleForAnalytics();
    }
  }

  /**
   * A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE counts as none.
   */
  private boolean hasPhoneRadio() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

    return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
  }

  /**
   * False for null or for the url stored in lastBadHtml.
   */
  private boolean isNewHtml(String html) {
    return (html != null) && !html.equals(lastBadHtml);
  }

  /**
   * The stored name defaults to OFF, and valueOf throws on a name that is not a RepeatMode. The
   * playlist, service and OFF fallbacks are reached only when the preferences object is null.
   */
  private Playlist.RepeatMode loadRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getSharedPreferences("com.weltavik.sdfasfawetqads.AudioActivity", MODE_PRIVATE);

    if (prefs != null) {
      repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      }
      else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      }
      else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }

    return repeatMode;
  }

  /**
   * Same pattern as loadRepeatMode, with SEQUENTIAL as the default and the key PLAYLIST_MODE.
   */
  private Playlist.ShuffleMode loadShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences prefs = getSharedPreferences("com.weltavik.sdfasfawetqads.AudioActivity", MODE_PRIVATE);

    if (prefs != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(
          prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      }
      else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      }
      else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return shuffleMode;
  }

  /**
   * Expands the refresh item's action view when the menu exists. Otherwise it sets the flag so
   * onCreateOptionsMenu shows it later.
   */
  private void showRefreshAction() {
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    }
    else {
      startProgressWhenReady = true;
    }
  }

  /**
   * The flag is cleared even without a menu item, so a deferred progress display is cancelled too.
   */
  private void hideRefreshAction() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }

    startProgressWhenReady = false;
  }

  /**
   * Hands the playlist to the manager through its static current playlist before sending SAVE; the
   * manager reads it from there.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.weltavik.sdfasfawetqads.Audio282907.PlaylistManager.action.SAVE", null, this, Audio282907_PlaylistManager.class);
    intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", "Audio282907_playlist.json");
    Audio282907_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!"com.weltavik.sdfasfawetqads.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.weltavik.sdfasfawetqads.SetRingtoneService.ERROR".equals(action);
      }
    }

  }

  private AudioServiceReceiver audioServiceReceiver;

  /**
   * Every broadcast is ignored unless the service is playing this activity's playlist. State
   * changes update the buttons, the blink, the seek bar and the title. Position, now-playing text
   * and error broadcasts update one label each.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (isPlayingOwnPlaylist()) {
        if ("com.weltavik.sdfasfawetqads.broadcast.STATE_CHANGED".equals(action)) {
          String status = intent.getStringExtra("com.weltavik.sdfasfawetqads.extra.STATE");
          intent.getIntExtra("com.weltavik.sdfasfawetqads.extra.PLAYER_TYPE", 0);
          // The STATE extra must hold a PlaybackState name; a missing or unknown value makes
          // valueOf throw.
          AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(status);

          switch (state) {
            // While preparing, the pause button shows and progress resets to zero before the new
            // track starts.
            case Preparing: {
              if (audioService != null) {
                setTrackTitle(audioService.getCurrentTitle());
              }

              updatePlayPauseButtons(true);

              if ((blinkTimer != null) && (currentTimeView != null)) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }

              if (seekBar != null)
                seekBar.setProgress(0);

              setCurrentTimeText("0:00");
              break;
            }
            // Paused is the only state that starts the blinking time label.
            case Paused: {
              updatePlayPauseButtons(false);

              if (blinkTimer != null)
                blinkTimer.start();
              break;
            }
            case Playing: {
              syncSeekBar();
              updatePlayPauseButtons(true);

              if ((blinkTimer != null) && (currentTimeView != null)) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              break;
            }
            // The bar is looked up again because onStop may have cleared it. The title is blanked
            // unless it already shows the no_track text.
            case Stopped: {
              if (seekBar == null)
                seekBar = (SeekBar) findViewById(R.id.seekbar);

              if (seekBar != null)
                seekBar.setProgress(0);

              setCurrentTimeText("0:00");
              updatePlayPauseButtons(false);

              if ((blinkTimer != null) && (currentTimeView != null)) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }

              if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }

              break;
            }
            default: {
              break;
            }
          }

          // Each state change redraws the list, so the row markers follow playback.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();

          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else if ("com.weltavik.sdfasfawetqads.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
            int position = intent.getIntExtra("com.weltavik.sdfasfawetqads.extra.SEEK_POSITION", 0);
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
        }
        else if ("com.weltavik.sdfasfawetqads.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          // An empty text becomes the no_track string. While stopped, other text is blanked unless
          // the title already shows no_track.
          String message = intent.getStringExtra("com.weltavik.sdfasfawetqads.extra.NOW_PLAYING_TEXT");

          if ((message == null) || (message.length() == 0)) {
            message = getString(R.string.no_track);
          }
          else {
            if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
              // Clear the text while stopped, unless it already shows "no track"
              if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                message = "";
              }
            }
          }

          setTrackTitle(message);
        }
        else if ("com.weltavik.sdfasfawetqads.broadcast.TRACK_CHANGED".equals(action)) {
        }
        else if ("com.weltavik.sdfasfawetqads.broadcast.ERROR".equals(action)) {
          // Error messages replace the track title; a null message leaves it alone.
          String message = intent.getStringExtra("com.weltavik.sdfasfawetqads.extra.ERROR_MESSAGE");

          if (message != null) {
            setTrackTitle(message);
          }
        }
      }
    }
  }

  /**
   * Walks the playlist off the main thread and brings cache entries in line with the files and
   * playback. The downloaded flag is cleared when caching is off or the file is gone. Queued items
   * download when auto-download is on. Stale PLAYING or STREAMING entries become STOPPED, and the
   * current track gets STREAMING, PLAYING or PAUSED. It returns whether anything changed.
   */
  final class PlaylistCacheTask extends AsyncTask<Object, String, Object> {
    Audio282907 activity;

    @Override
    protected final Object doInBackground(Object[] values) {
      boolean somethingChanged = false;
      // Activity fields are read once at the start, so a playlist swapped in mid-run is not seen.
      Playlist playlist = activity.playlist;
      AudioService audioService = activity.audioService;

      if ((playlist != null) && (activity.audioCacheService != null)) {
        boolean keepCache = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

        if (audioService != null) {
          boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
          // For another playlist an empty item is used, so no row counts as the current track.
          AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.emptyItem();
          int trackCount = playlist.size();

          // The loop stops at the next item once onStop cancels the task.
          for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
            AudioItem item = playlist.itemAt(i);

            if (item != null) {
              String fromUri = item.url;
              boolean sameTrack = item.isSameTrack(currentItem);

              if (activity.audioCacheService.hasItem(fromUri)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);

                if (cacheItem.downloaded) {
                  // Example: with caching disabled, keepCache is false, so the flag is cleared
                  // even if the file is still on disk.
                  boolean exists = keepCache &&
                      (activity.audioCacheService != null) && (fromUri != null) && (fromUri.length() > 0) &&
                      (new File(activity.audioCacheService.getPath(fromUri))).exists();

                  if (!exists) {
                    activity.audioCacheService.setDownloaded(fromUri, false);
                    somethingChanged = true;
                  }
                }

                CacheItem.CacheState cacheState = cacheItem.state;

                // A queued item with auto-download on starts downloading and skips the stale-state
                // check.
                if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                  if (item.canDownload() && !item.type.isLive()) {
                    activity.audioCacheService.startDownload(item.url, false, false);
                  }
                }
                else {
                  if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                    if (!samePlaylist || !sameTrack) {
                      activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                      somethingChanged = true;
                    }
                  }
                }
              }

              // Only the service's current track in this playlist gets a live status; a stopped
              // service leaves it untouched.
              if (samePlaylist && sameTrack) {
                if (audioService.isPlaying()) {
                  if (audioService.isStreaming()) {
                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                    somethingChanged = true;
                  }
                  else {
                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                    somethingChanged = true;
                  }
                }
                else if (audioService.isPaused()) {
                  activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                  somethingChanged = true;
                }
              }
            }
          }
        }
        else {
          // Without the audio service, only clear the downloaded flag
          // of files that are missing or not kept.
          int trackCount = playlist.size();

          for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
            AudioItem item = playlist.itemAt(i);

            if (item != null) {
              String fromUri = item.url;

              if (activity.audioCacheService.hasItem(fromUri)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);

                if (cacheItem.downloaded) {
                  boolean exists = keepCache &&
                      (activity.audioCacheService != null) && (fromUri != null) && (fromUri.length() > 0) &&
                      (new File(activity.audioCacheService.getPath(fromUri))).exists();

                  if (!exists) {
                    activity.audioCacheService.setDownloaded(fromUri, false);
                    somethingChanged = true;
                  }
                }

              }
            }
          }
        }
      }
      else {
        if (playlist != null) {
          AudioCacheService service = activity.audioCacheService;
        }
      }

      return new Boolean(somethingChanged);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object obj) {
      Boolean somethingChanged = (Boolean) obj;

      // A cancelled task never touches the list.
      if (!isCancelled()) {
        if (somethingChanged && (activity.recyclerView != null)) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

          if (adapter != null) {
            adapter.notifyDataSetChanged();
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

  private PlaylistManagerReceiver playlistReceiver;

  // Hands the new playlist to the service, keeping the service's current track where possible
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Hands newPlaylist to the service. When the service's old playlist does not match the
    // activity's playlist, it proceeds only if the old one isSameAs the new one, and then carries
    // the current track over. The old index is kept if it still points at the service's item;
    // otherwise the item is looked up in the new list by identity, then by url, and applied if
    // valid. Example: the old index 3 no longer holds the current item, which sits at 5 in the new
    // list, so 5 becomes current.
    if ((audioService != null) && (newPlaylist != null)) {
      Playlist serviceOldPlaylist = audioService.getPlaylist();

      if (serviceOldPlaylist != null) {
        Playlist.prepare();

        if (!serviceOldPlaylist.matches(playlist)) {
          if (!serviceOldPlaylist.isSameAs(newPlaylist)) {
            // A service playing an unrelated playlist keeps it untouched.
            return;
          }

          int currentIndex = serviceOldPlaylist.currentIndex();

          if ((currentIndex == -1) ||
              !AudioItem.areSame(serviceOldPlaylist.itemAt(currentIndex), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();

            if (currentItem != null) {
              currentIndex = newPlaylist.indexOf(currentItem);

              if (currentIndex == -1) {
                currentIndex = newPlaylist.indexOfUri(currentItem.url);
              }
            }
            else {
              currentIndex = -1;
            }
          }

          if (newPlaylist.isValidIndex(currentIndex)) {
            newPlaylist.setCurrentIndex(currentIndex);
          }
        }

        // The new playlist takes over the service's playback state whenever the service had a
        // playlist.
        newPlaylist.playerState = audioService.getPlaybackState();
      }

      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  /**
   * Handles the manager's replies. A loaded or expanded playlist replaces the activity's, takes
   * the saved modes, goes to the service and the list, and redraws the indicators. A failed load
   * falls back to expansion. An expansion error hides the refresh progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.weltavik.sdfasfawetqads.Audio282907.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the playlist field is replaced, so it compares the service with the
        // previous activity playlist.
        boolean synchronous = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

        Playlist.RepeatMode repeatMode = loadRepeatMode();
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        Playlist newPlaylist = Audio282907_PlaylistManager.getCurrentPlaylist();

        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          setupTrackList();
          updateShuffleIndicator(loadShuffleMode());
          updateRepeatIndicator(loadRepeatMode());
          // A freshly loaded playlist is saved again.
          savePlaylist();

          if (synchronous) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }

          syncSeekBar();

          if (audioService != null) {
            if (isPlayingOwnPlaylist()) {
              if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null)
                  blinkTimer.start();
              }
            }
          }
        }
      }
      else if ("com.weltavik.sdfasfawetqads.Audio282907.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // With no usable saved copy, the playlist is rebuilt from the resource arrays.
        expandPlaylist();
      }
      else if ("com.weltavik.sdfasfawetqads.Audio282907.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean synchronous = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

        Playlist.RepeatMode repeatMode = loadRepeatMode();
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        Playlist newPlaylist = Audio282907_PlaylistManager.getCurrentPlaylist();

        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          setupTrackList();
          updateShuffleIndicator(loadShuffleMode());
          updateRepeatIndicator(loadRepeatMode());

          if (synchronous) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }

        // Progress is hidden even when the manager returned no playlist.
        hideRefreshAction();
      }
      else if (!"com.weltavik.sdfasfawetqads.Audio282907.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // PLAYLIST_SAVED needs no action. For ERROR the STATUS extra must name a PlaylistStatus,
        // or valueOf throws.
        if ("com.weltavik.sdfasfawetqads.Audio282907.PlaylistManager.broadcast.ERROR".equals(action)) {
          String statusString = intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS");

          if (statusString != null) {
            PlaylistStatus status = PlaylistStatus.valueOf(statusString);

            switch (status) {
              case ERROR_EXPANDING: {
                hideRefreshAction();
                break;
              }
              default: {
                break;
              }
            }
          }
        }
      }
    }
  }
}
