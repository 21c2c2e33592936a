/*
 * Runs an audio playlist screen: it shows the tracks in a list, sends play, pause, stop, next and
 * previous commands as intents to a bound playback service, and offers per-track context actions
 * for ringtones, sharing, cache downloads and track info. The playlist is either built from
 * resource arrays in onCreate or loaded and expanded by a playlist-manager service whose
 * broadcasts replace it. onStart binds the playback and cache services and registers three
 * receivers, and onStop saves, unbinds and unregisters them. Broadcasts from the playback service
 * drive the seek bar, buttons and title, and shuffle and repeat modes persist in shared
 * preferences.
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
 * Acts as the click listener for its own transport buttons and as the row-click and
 * row-context-menu listener for PlaylistAdapter, which refreshList constructs with this activity
 * in those roles.
 */
public class Audio282741 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  /**
   * Shared by every instance of the activity; isParentReachable asks it whether the parent screen
   * can be reached under the "material" style.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  private static boolean firstOpen = true;
  private ImageButton pauseButton;

  private int toolbarColor;
  private ImageButton playButton;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * Compared against a track URL in hasNewBadHtml to decide whether live-stream metadata is
   * fetched; it survives rotation through the "LastBad7Html" bundle key.
   */
  volatile String lastBadHtml;

  /**
   * Set only in onServiceConnected and cleared in onDestroy, so most callers check it for null
   * before sending commands.
   */
  private AudioService audioService;
  private AudioCacheService audioCacheService;

  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Created each time the cache service connects and cancelled in onStop, so at most one
   * reconciliation pass is tracked per start.
   */
  private CacheStateTask cacheStateTask;

  private Playlist playlist;
  private MenuItem refreshMenuItem;
  /**
   * Records that a refresh animation was requested before the refresh menu item existed;
   * onCreateOptionsMenu starts the animation once it does and clears the flag.
   */
  private boolean startProgressWhenReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for playlists that
   * the playlist manager can expand.
   */
  private boolean needRefreshAction;
  private TextView trackTitleView;
  /**
   * Set to true while the framework retains a non-configuration instance and reset to false in
   * onPause.
   */
  private boolean retainingInstance;
  /**
   * A value of -1 means the theme has not been resolved yet; onCreate fills it from AppUtils and
   * the share text uses it to look up the app name.
   */
  int themeId = -1;
  /**
   * Together with pendingTrackIndex this holds a "set as ringtone/notification/alarm" request
   * while permission dialogs, the system settings screen and the permission callback run; -1 in
   * either field means no request is pending.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * Replaced by applyThemeColors in onCreate and again when the toolbar swatch arrives, so this
   * start value only lasts until the first call.
   */
  private int accentColor = -536870913;
  private int defaultIconColor = -536870913;
  /**
   * True only between onServiceConnected and onServiceDisconnected or onStop.
   */
  private boolean serviceBound = false;
  /**
   * Marks that bindService has already been called, so onStart does not bind a second time while
   * the connection is still pending, and onStop unbinds even if the connection never completed.
   */
  private boolean serviceBindRequested = false;
  /**
   * These flags gate both which context-menu entries are added and whether a selected entry is
   * acted on.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareMenuShown = true;
  /**
   * Created while the activity object is constructed on the main thread, so runnables posted to it
   * run on the UI thread.
   */
  private final Handler handler = new Handler();
  /**
   * Records the display rotation at creation time.
   */
  private int mLastRotation = -1;

  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder carries a reference to the service object itself, so the activity calls the
      // service's methods directly rather than through IPC.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;
      updateSeekBar();

      // A service that is already paused on this playlist when the activity reconnects gets the
      // blinking time label, matching the Paused branch of AudioServiceReceiver.
      if (audioService.getState() == AudioService.PlaybackState.Paused && isPlayingThisPlaylist()) {
        if (blinkTimer != null) {
          blinkTimer.start();
        }
      }

      // Reconciles the two playlists: when the service already holds the same list, the activity
      // adopts the service's copy; when the service has no tracks, it receives the activity's list
      // instead.
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.isSameList(servicePlaylist)) {
            // Take over the service's playlist, so that it has the correct current track index.
            playlist = servicePlaylist;

            // Every hand-over in this branch resets startIndex to 0 and turns auto-play off, as
            // playTrackAt also does before starting a track.
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        }
        // A refresh that arrived before the service was bound starts the first track here, once a
        // service exists to play it.
        if (pendingRefresh) {
          playTrackAt(0);
          pendingRefresh = false;
        }
      }

      // The indicators are refreshed here because the saved modes may fall back to the playlist or
      // service values, which are only known after the connection.
      updateShuffleIndicator(getSavedShuffleMode());
      updateRepeatIndicator(getSavedRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      // The cache service is reached through the same kind of binder as the playback service.
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheServiceBound = true;
      // Each activity selects its own cache file by name, so cache entries for this playlist are
      // kept apart from other screens.
      audioCacheService.selectCache("Audio282741_cache.dat");
      cacheLoader = audioCacheService;
      // The reconciliation task reads the activity's fields directly, so it is given a back
      // reference before it starts.
      cacheStateTask = new CacheStateTask();
      cacheStateTask.activity = Audio282741.this;
      cacheStateTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // cacheLoader is cleared together with the bound flag so nothing keeps using the
      // disconnected service through it.
      cacheServiceBound = false;
      cacheLoader = null;
    }
  };

  private boolean cacheServiceBound;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private String statusText;
  private SeekBar seekBar;
  /**
   * Each tick flips the current-time label between visible and invisible, so while playback is
   * paused the elapsed time blinks; every stop of the timer is followed by making the label
   * visible again.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        if (blinkOn) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkOn = !blinkOn;
      }
    }
  });
  /**
   * Polls the service for the playback position and reposts itself every 1000 ms only while the
   * service reports playing, so polling ends by itself after a pause or stop.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getCurrentPosition();
          // A position of -1 means the service has none; the bar receives -1 and the label shows
          // "0:00".
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          } else {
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
  private View trackInfoView;

  /**
   * The trackInfo fields hold the text shown by dialog 2; showTrackInfo fills them,
   * onPrepareDialog reads them and the bundle carries them across recreation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose info is being fetched; it is non-null from the context-menu choice until the
   * fetch finishes or the wait dialog is cancelled.
   */
  AudioItem gettingTrackInfo;
  /**
   * The running info fetch, cancelled when the wait dialog is cancelled and in onDestroy.
   */
  TrackInfoTask trackInfoTask;

  /**
   * True when the playlist comes from the playlist-manager service (saved file or expansion)
   * rather than straight from the resource arrays.
   */
  private boolean playlistExpandable;
  /**
   * When true, the first track is started as soon as both a playlist and a service are available;
   * onCreate resets it to false.
   */
  private boolean pendingRefresh;

  @Override
  public final void onItemClick(int position) {
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored so no play command is sent
    // for a row that is no longer bound.
    if (position >= 0) {
      playTrackAt(position);
      getEventName();
      getActivityTitleForAnalytics();
    }
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    // Each menu entry uses the track position as its item id and a group id as the action code
    // that onContextItemSelected switches on: 6 info, 1 ringtone, 2 notification, 3 alarm, 4
    // share.
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry is offered only when the device reports a phone type.
      if (ringtoneMenuEnabled && hasTelephony()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationMenuEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * @return The type of activity, used for analytics.
   */
  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * @return The activity title, used for analytics.
   */
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio282741_activity_title);
  }

  /**
   * @return the array of parent activity class names.
   */
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * @return true if the parent activity is reachable from this one, false if not.
   */
  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  /**
   * @return true if this is a detail activity, false if not.
   */
  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * @return true if this activity needs a toolbar.
   */
  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request code 50 is the one requestWriteSettingsPermission uses for the system write-settings
    // screen; the result code is ignored because canWriteSettings is queried directly after the
    // screen closes.
    switch (requestCode) {
      case 50:
        // With the permission now granted the pending request continues to the storage-permission
        // step; without it the request is dropped.
        if (canWriteSettings()) {
          if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
            setAsWithPermission(pendingRequestCode, pendingTrackIndex);
          }
        } else {
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
        }
        break;
      default:
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      switch (view.getId()) {
        case R.id.play:
          if (audioService != null) {
            // The play button always hands the activity's playlist to the service first, so it
            // plays this screen's tracks even if another list was loaded.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            // Set up the intent
            Intent startIntent =
                new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // Starts at the list's current track, or at 0 when there is no playlist.
            startIntent.putExtra("com.weltavik.sdfasfawetqads.extra.TRACK_INDEX",
                playlist != null ? playlist.getCurrentIndex() : 0);
            startIntent.putExtra("com.weltavik.sdfasfawetqads.extra.PLAYER_TYPE", 0);
            startService(startIntent);
            getEventName();
            getActivityTitleForAnalytics();
          }
          break;
        case R.id.pause:
          if (audioService != null) {
            // Set up the intent
            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(pauseIntent);
          }
          break;
        case R.id.stop:
          if (audioService != null) {
            // Set up the intent
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }
          break;
        case R.id.next:
          // If the service is playing this list the step is sent to the service; otherwise only
          // the local cursor moves and the list is redrawn to show the new current row.
          if (isPlayingThisPlaylist()) {
            // Set up the intent
            Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            startService(intent);
          } else if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          break;
        case R.id.prev:
          if (isPlayingThisPlaylist()) {
            // Set up the intent
            Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
            startService(intent);
          } else if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          break;
        case R.id.indicator_shuffle:
          // The shuffle button toggles between the two modes and shows a toast with the new state.
          if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
          } else {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
          }
          break;
        case R.id.indicator_repeat:
          Playlist.RepeatMode repeatMode = getSavedRepeatMode();
          // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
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
          break;
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean handled;
    // The item id carries the track position and the group id carries the action; an id of -1 is
    // passed to the superclass unchanged.
    int index = item.getItemId();
    if (index != -1) {
      switch (item.getGroupId()) {
        case 1:
          // Groups 1 to 3 first need permission to write system settings; without it the request
          // is stored and the user is sent to the system screen, and with it the
          // storage-permission step runs next.
          if (ringtoneMenuEnabled) {
            if (canWriteSettings()) {
              setAsWithPermission(1, index);
            } else {
              requestWriteSettingsPermission(1, index);
            }
          }
          break;
        case 2:
          if (notificationMenuEnabled) {
            if (canWriteSettings()) {
              setAsWithPermission(2, index);
            } else {
              requestWriteSettingsPermission(2, index);
            }
          }
          break;
        case 3:
          if (alarmMenuEnabled) {
            if (canWriteSettings()) {
              setAsWithPermission(3, index);
            } else {
              requestWriteSettingsPermission(3, index);
            }
          }
          break;
        case 4:
          if (shareMenuEnabled) {
            Intent shareIntent = null;
            if (playlist != null) {
              AudioItem item1 = playlist.getItem(index);
              if (item1 != null) {
                // The share text is built from the item's tags; an empty result falls back to
                // "listening to" plus the app name.
                String text = buildNowPlayingText(item1);
                if (text.length() == 0) {
                  text = getString(R.string.listening_to,
                      AppUtils.getAppName(this, themeId));
                }
                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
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
        case 6:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
              audioItem.type.isLive();
              // Shows the wait dialog; onPrepareDialog for id 3 then starts the fetch for
              // gettingTrackInfo.
              gettingTrackInfo = audioItem;
              showDialog(3);
            }
          }
          break;
        // Groups 11 and 12 download a cacheable, non-live track, with auto-play on and off
        // respectively; when the cache service is not bound the same request is sent as a start
        // intent so it is still carried out.
        case 11:
          if (playlist != null) {
            AudioItem item1 = playlist.getItem(index);
            if (item1 != null && item1.isCacheable() && !item1.type.isLive()) {
              if (audioCacheService != null) {
                audioCacheService.startDownload(item1.url, false, true);
              } else {
                Intent intent = new Intent(
                    "com.weltavik.sdfasfawetqads.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                    AudioCacheService.class);
                intent.putExtra("com.weltavik.sdfasfawetqads.extra.FROM_URI", item1.url);
                intent.putExtra("com.weltavik.sdfasfawetqads.extra.AUTOPLAY", true);
                startService(intent);
              }
              getEventName();
              getActivityTitleForAnalytics();
            }
          }
          break;
        case 12:
          if (playlist != null) {
            AudioItem item1 = playlist.getItem(index);
            if (item1 != null && item1.isCacheable() && !item1.type.isLive()) {
              if (audioCacheService != null) {
                audioCacheService.startDownload(item1.url, false, false);
              } else {
                Intent intent = new Intent(
                    "com.weltavik.sdfasfawetqads.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                    AudioCacheService.class);
                intent.putExtra("com.weltavik.sdfasfawetqads.extra.FROM_URI", item1.url);
                intent.putExtra("com.weltavik.sdfasfawetqads.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
          break;
        case 13:
          // Cancelling needs the bound cache service; with no service the entry is consumed
          // without effect.
          if (playlist != null && audioCacheService != null) {
            AudioItem item1 = playlist.getItem(index);
            if (item1 != null) {
              audioCacheService.cancelDownload(item1.url);
            }
          }
          break;
        case 14:
          playTrackAt(index);
          getEventName();
          getActivityTitleForAnalytics();
          break;
        case 15:
          playTrackAt(index);
          getEventName();
          getActivityTitleForAnalytics();
          break;
        // Groups 16 and 17 act only when the chosen row is the current track of the list the
        // service is playing, so a row from another list cannot pause or stop unrelated playback.
        case 16:
          if (audioService != null && playlist != null) {
            if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }
          break;
        case 17:
          if (audioService != null && playlist != null) {
            if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }
          break;
        // Group 18 rewinds: for the current track it seeks the service to 0 and clears the saved
        // resume position, for other rows it only clears the resume position, and the list is
        // redrawn when anything changed.
        case 18:
          if (audioService != null && playlist != null) {
            boolean changed;
            if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              if (audioCacheService != null) {
                audioCacheService.setResumePosition(playlist.getUri(index), 0);
              }
              changed = true;
            } else if (audioCacheService != null) {
              audioCacheService.setResumePosition(playlist.getUri(index), 0);
              changed = true;
            } else {
              changed = false;
            }
            if (changed) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        // Group 19 deletes the cached file, directly or through a start intent when the cache
        // service is not bound.
        case 19:
          if (playlist != null) {
            AudioItem item1 = playlist.getItem(index);
            if (item1 != null) {
              if (audioCacheService != null) {
                audioCacheService.deleteCachedFile(item1.url);
              } else {
                Intent intent = new Intent(
                    "com.weltavik.sdfasfawetqads.AudioCache.action.DELETE", null, getApplicationContext(),
                    AudioCacheService.class);
                intent.putExtra("com.weltavik.sdfasfawetqads.extra.FROM_URI", item1.url);
                startService(intent);
              }
            }
          }
          break;
        default:
          return super.onContextItemSelected(item);
      }
      // Every recognised group reports the selection as handled, even when its feature flag
      // blocked the action.
      handled = true;
    } else {
      handled = super.onContextItemSelected(item);
    }
    return handled;
  }

  /**
   * Builds the screen in this order: music controls, button listeners, list, theme, restored
   * state, playlist source, volume stream, banner, rotation and colours; the colours come last so
   * they reach views inflated earlier.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Audio282741_activity_title);

    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // -1 is View.NO_ID, so the inflated controls keep the id their layout declares, which
      // onToolbarSwatchReady looks up later.
      stub.setInflatedId(-1);
      View view = stub.inflate();
      if (view == null) {
        stub.setVisibility(View.GONE);
      }
    }

    View playButton;

    // The button fields may already be set, so they are looked up only when still null and reused
    // by updatePlayPauseButtons.
    if (this.playButton == null) {
      this.playButton = (ImageButton) findViewById(R.id.play);
    }
    playButton = this.playButton;
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    View pauseButton;

    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    pauseButton = this.pauseButton;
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
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (themeId == -1) {
      themeId = AppUtils.getThemeId(this);
    }

    boolean lastRestored = false;
    // Restores the track-info dialog state and the title text from the keys written in
    // onSaveInstanceState.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
      // A restored in-progress info request marks the state as restored, which changes the maximum
      // age passed to loadPlaylist below.
      if (gettingTrackInfo != null) {
        lastRestored = true;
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

    pendingRefresh = false;
    // Only when the playlist manager is idle does the activity choose a source itself; otherwise
    // it waits for the manager's broadcast.
    if (!Audio282741_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio282741_track_types,
              R.array.Audio282741_track_files);
      // An expandable list is loaded asynchronously from the saved file and arrives through
      // PlaylistManagerReceiver; the refresh action is enabled for it.
      if (playlistExpandable) {
        needRefreshAction = true;
        // Load the saved playlist; a freshly started activity only accepts one less than a day old
        loadPlaylist(showingTrackInfo || lastRestored ? 0 : 86400000L);
      } else {
        // A fixed list is built synchronously from the four parallel resource arrays, with the
        // saved shuffle and repeat modes, and shown at once.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio282741/playlist_768761_703316_282741";
        Playlist.PlaylistExpander loaded = expander.loadResources(this,
            R.array.Audio282741_track_files, R.array.Audio282741_track_titles,
            R.array.Audio282741_track_descriptions, R.array.Audio282741_track_types);
        loaded.source = Playlist.PlaylistSource.AUTOMATIC;
        loaded.shuffleMode = getSavedShuffleMode();
        loaded.repeatMode = getSavedRepeatMode();
        loaded.activityClass = getClass().getName();
        playlist = loaded.build();
        refreshList();
      }
    } else {
      // A fresh start while the manager is busy still needs to know whether the list is
      // expandable; after recreation the restored flags are kept.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio282741_track_types,
            R.array.Audio282741_track_files);
        needRefreshAction = playlistExpandable;
      }
      // The refresh animation is started (or deferred until the menu exists) so a running
      // expansion stays visible.
      if (Audio282741_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    // These are music players, so they always stream on the music channel.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.showBanner(this, adLayout);

    // The current display rotation is stored for later comparison.
    WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      mLastRotation = display.getRotation();
    }

    // -1 tells applyThemeColors to take the accent from the toolbar theme, since no swatch has
    // arrived yet.
    applyThemeColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    // Id 2 is the track-info dialog and id 3 the wait dialog shown while info is fetched; both are
    // filled or started in onPrepareDialog.
    switch (id) {
      case 2:
        // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
        // read its scroll position.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog =
            new android.support.v7.app.AlertDialog.Builder(this)
                .setCancelable(true)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    // Both closing paths clear showingTrackInfo so the dialog is not re-shown
                    // after recreation.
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
      case 3:
        ProgressDialog waitDialog = new ProgressDialog(this);
        dialog = waitDialog;
        waitDialog.setMessage(getString(R.string.getting_track_info));
        waitDialog.setIndeterminate(true);
        waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Cancelling the wait dialog cancels the fetch and removes the dialog, so the next
            // request creates a new one and onPrepareDialog starts a new fetch.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              gettingTrackInfo = null;
              removeDialog(3);
            }
          }
        });
        break;
      default:
        dialog = super.onCreateDialog(id);
    }
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // When sharing is shown the item is forced onto the toolbar with its share icon; otherwise it
    // is removed from the menu.
    if (shareMenuShown) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // The refresh item is kept only for expandable lists; its reference lets the refresh animation
    // expand and collapse its action view.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshAnimation();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }

    gettingTrackInfo = null;

    audioService = null;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    switch (item.getItemId()) {
      // The list position is saved before expanding so refreshList can scroll back to it when the
      // new list arrives.
      case R.id.refresh:
        saveListPosition();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        break;
      case R.id.shuffle_mode_off:
        // The shuffle items leave handled false so the superclass also sees the selection.
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.repeat_mode_off:
        // The repeat items are only handled when a playlist exists.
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

      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;

      case R.id.share:
        String text = "";
        // Sharing prefers the service's now-playing text; the placeholder for "no track" is not
        // shared.
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            text = getString(R.string.listening_to, title);
          }

          // Add the stream address, if the item has one to share.
          AudioItem item1 = audioService.getCurrentItem();
          // Shoutcast items append their stream URL, separated by a space when there is already
          // text.
          if (item1 != null && item1.isShoutcast()) {
            if (text.length() > 0) {
              text += " ";
            }
            text += item1.url;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          AudioItem item1 = playlist.getCurrentItem();
          text = buildNowPlayingText(item1);
        }
        if (text.length() == 0) {
          text = getString(R.string.listening_to,
              AppUtils.getAppName(this, themeId));
        }
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(shareIntent);
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;

      default:
        handled = false;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // The first fully visible row is stored here so refreshList can restore the scroll position
    // after the list is rebuilt.
    saveListPosition();
    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // For dialog 2 each optional section (artist, album, year, shoutcast, description) shows its
    // heading, divider and text only when its text is non-empty, and collapses all three
    // otherwise.
    if (id == 2) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleTextView != null) {
          // An empty or missing title shows the track_has_no_title text instead.
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            titleTextView.setText(trackInfoTitle);
          } else {
            titleTextView.setText(getString(R.string.track_has_no_title));
          }
        }

        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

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
        TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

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
        TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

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
        TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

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

        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R
            .id.description_text);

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
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // The scroll is posted so it runs after the description has been laid out;
              // trackInfoScrollY carries the offset saved in onSaveInstanceState, and
              // showTrackInfo sets it to 0 for new info.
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
    } else if (id == 3) {
      final AudioItem item = gettingTrackInfo;
      if (item != null) {
        if (item.type.isLive()) {
          String url = item.url;
          if (hasNewBadHtml(url)) {
            gettingTrackInfo = item;
            MetadataTask metadataTask = new MetadataTask(new Audio282741FetchListener(this, item));
            trackInfoTask = metadataTask;
            metadataTask.execute(new String[]{url});
          } else {
            showTrackInfo(item, TrackInfo2.empty());
          }
        } else {
          gettingTrackInfo = item;
          Callback listener = new Callback() {
            @Override
            public void onFinish(final Object trackInfo) {
              // Non-live results are passed to the track-info listener, which is given the item
              // they belong to.
              new Audio282741TrackInfoListener(Audio282741.this, item).onTrackInfo((TrackInfo) trackInfo);
            }
          };
          if (item.isAsset()) {
            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
            trackInfoTask = assetInfoTask;
            try {
              String uri = item.url;
              String folder = playlist != null ? playlist.folder : null;
              // Asset paths are relative to the playlist folder; for example folder "music" and
              // URL "a.mp3" open "music/a.mp3", and a null or empty folder leaves the URL
              // unchanged.
              if (folder != null && !"".equals(folder)) {
                uri = folder + "/" + uri;
              }
              AssetFileDescriptor afd = getAssets().openFd(uri);
              assetInfoTask.execute(new AssetFileDescriptor[]{afd});
            } catch (IOException e) {
              // On an asset error the request is cleared and removal of the wait dialog is posted
              // to the handler, so it runs after the current dialog preparation returns.
              e.printStackTrace();
              trackInfoTask = null;
              gettingTrackInfo = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(3);
                    Toast.makeText(Audio282741.this, getString(R.string.cannot_get_track_info, item
                        .title), Toast
                        .LENGTH_LONG).show();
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
        // With no item to describe the wait dialog is removed and a "cannot get track info" toast
        // names the no-track text.
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(3);
              Toast.makeText(Audio282741.this, getString(R.string.cannot_get_track_info, getString(R
                  .string.no_track)), Toast
                  .LENGTH_LONG).show();
            }
          });
        }
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    Playlist.ShuffleMode mode;
    // The submenu radio items are checked from the saved modes each time the menu is shown, so
    // they follow changes made with the indicator buttons.
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu submenu = item.getSubMenu();
      if (submenu != null) {
        MenuItem shuffleItem;
        mode = getSavedShuffleMode();
        if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
          shuffleItem = submenu.findItem(R.id.shuffle_mode_off);
        } else {
          shuffleItem = submenu.findItem(R.id.shuffle_mode_on);
        }
        if (shuffleItem != null) {
          shuffleItem.setChecked(true);
        }
      }
    }

    Playlist.RepeatMode repeatMode;
    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu submenu = item.getSubMenu();
      if (submenu != null) {
        MenuItem repeatItem;
        repeatMode = getSavedRepeatMode();
        switch (repeatMode) {
          case OFF:
            repeatItem = submenu.findItem(R.id.repeat_mode_off);
            break;
          case ONE_TRACK:
            repeatItem = submenu.findItem(R.id.repeat_mode_single);
            break;
          case ALL_TRACKS:
            repeatItem = submenu.findItem(R.id.repeat_mode_all);
            break;
          default:
            // Any unexpected repeat mode checks the "off" item.
            repeatItem = submenu.findItem(R.id.repeat_mode_off);
        }
        if (repeatItem != null) {
          repeatItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions,
                                         int[] grantResults) {
    // Request codes 1 to 3 are the set-as types that setAsWithPermission passes to
    // requestPermissions, so a grant continues with the matching ringtone type.
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // The pending request is cleared after every result, granted or not.
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable lists re-read the manager's status on restart: an expanded list is expanded
    // again, and a saved list is reloaded.
    if (playlistExpandable) {
      AdManager.resume();
      PlaylistStatus status = Audio282741_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        // Load the saved playlist if it is less than a day old
        loadPlaylist(86400000L);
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
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The item being fetched is stored as a Parcelable so a fetch in progress can be restarted
    // after recreation.
    if (gettingTrackInfo != null) {
      outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live dialog only while it is showing; otherwise the key
    // is not written and onCreate restores 0.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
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
    outState
        .putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // The player type is re-read from preferences on every start.
    playerType = PodcastPreferences.getPlayerType(this);
    // The playback service is bound with its START action and player type 0; the two flags prevent
    // a second bind while one is pending.
    if (!serviceBound) {
      if (!serviceBindRequested) {
        serviceBindRequested = true;
        Intent intent =
            new Intent("com.weltavik.sdfasfawetqads.audio.action.START", null, this, AudioService.class);
        intent.putExtra("com.weltavik.sdfasfawetqads.extra.PLAYER_TYPE", 0);
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
    }
    if (!cacheServiceBound) {
      // The flag takes bindService's return value at once, so onStop unbinds even if the
      // connection has not arrived yet; the connection callback sets it again.
      cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }
    // Each receiver is registered only when its field is null, and onStop unregisters it and sets
    // the field back to null, keeping registrations paired.
    if (audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.weltavik.sdfasfawetqads.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.weltavik.sdfasfawetqads.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.weltavik.sdfasfawetqads.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.weltavik.sdfasfawetqads.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.weltavik.sdfasfawetqads.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        // Register the broadcast receiver
        registerReceiver(audioServiceReceiver, intentFilter);
      }
    }
    if (setRingtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.weltavik.sdfasfawetqads.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.weltavik.sdfasfawetqads.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        // Register the broadcast receiver
        registerReceiver(setRingtoneReceiver, intentFilter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter intentFilter = new IntentFilter(
          "com.weltavik.sdfasfawetqads.Audio282741.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.weltavik.sdfasfawetqads.Audio282741.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.weltavik.sdfasfawetqads.Audio282741.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.weltavik.sdfasfawetqads.Audio282741.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.weltavik.sdfasfawetqads.Audio282741.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        // Register the broadcast receiver
        registerReceiver(playlistManagerReceiver, intentFilter);
      }
    }
    // Runs even before the service connects; the bar is then disabled, and onServiceConnected
    // calls it again.
    updateSeekBar();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // An expandable list is saved unless the manager is already saving or expanding it.
    if (playlistExpandable && !Audio282741_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheStateTask != null) {
      cacheStateTask.cancel(true);
      cacheStateTask = null;
    }
    // Both services are unbound here, so audioService calls after onStop rely on the reference
    // kept from the last connection.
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
    // The cached title view and seek bar are dropped so they are looked up again on the next
    // start.
    trackTitleView = null;
    seekBar = null;
    // Stopping the blink timer might leave the time label hidden, so it is made visible again.
    if (blinkTimer != null) {
      blinkTimer.stop();
      if (currentTimeView != null) {
        currentTimeView.setVisibility(View.VISIBLE);
      }
    }
    stopRefreshAnimation();
  }

  @Override
  protected void onToolbarSwatchReady(int swatchRGB, int titleColor) {
    // -1 means no swatch; otherwise the controls bar takes the toolbar colour, and the title
    // colour becomes the new accent in either case.
    if (swatchRGB != -1) {
      toolbarColor = swatchRGB;
      LinearLayout musicControlView = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControlView != null) {
        musicControlView.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(titleColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  private void applyThemeColors(int accent) {
    // With -1 the accent is the control colour of the toolbar theme, and it keeps its previous
    // value when that theme attribute does not resolve.
    if (accent == -1) {
      int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarThemeId != 0) {
        Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarThemeId);
        this.accentColor = ThemeUtils.getControlColor(toolbarContext);
      }
    } else {
      this.accentColor = accent;
    }
    // Inactive indicators use a colour derived from the accent by the toolbar theme, or the accent
    // itself when no toolbar theme resolves.
    defaultIconColor = accentColor;
    int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarThemeId != 0) {
      Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarThemeId);
      defaultIconColor = ThemeUtils.getInactiveColor(toolbarContext, accentColor);
    }
    // Transport buttons and time and title texts use the accent; shuffle and repeat start with the
    // inactive colour until their indicator methods recolour them.
    ImageView v = (ImageView) findViewById(R.id.play);
    if (v != null) {
      v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    v = (ImageView) findViewById(R.id.pause);
    if (v != null) {
      v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView tv = (TextView) findViewById(R.id.track_title);
    if (tv != null) {
      tv.setTextColor(accentColor);
    }
    tv = (TextView) findViewById(R.id.time_current);
    if (tv != null) {
      tv.setTextColor(accentColor);
    }
    v = (ImageView) findViewById(R.id.prev);
    if (v != null) {
      v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    v = (ImageView) findViewById(R.id.next);
    if (v != null) {
      v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    v = (ImageView) findViewById(R.id.indicator_shuffle);
    if (v != null) {
      v.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
    }
    v = (ImageView) findViewById(R.id.indicator_repeat);
    if (v != null) {
      v.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
    }
    tv = (TextView) findViewById(R.id.time_total);
    if (tv != null) {
      tv.setTextColor(accentColor);
    }
  }

  private boolean hasNewBadHtml(String url) {
    return url != null && !url.equals(lastBadHtml);
  }

  private boolean cachedFileExists(String uri) {
    // Needs the bound cache service to map the URI to its cache file path; an empty or null URI
    // counts as not cached.
    return audioCacheService != null && uri != null && uri.length() > 0
        && new File(audioCacheService.getCacheFilePath(uri)).exists();
  }

  private boolean hasTelephony() {
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE reports
    // none.
    return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  private void loadPlaylist(long maxAgeMillis) {
    // The manager loads the named JSON file only if it is younger than maxAgeMillis, and answers
    // with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the latter triggering expandPlaylist.
    Intent intent = new Intent("com.weltavik.sdfasfawetqads.Audio282741.PlaylistManager.action.LOAD", null,
        this, Audio282741_PlaylistManager.class);
    intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", "Audio282741_playlist.json");
    intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  private void playTrackAt(int trackIndex) {
    if (playlist != null) {
      // The local index moves even when nothing can be played, so the list still shows the chosen
      // row.
      playlist.setCurrentIndex(trackIndex);
    }
    // The item is taken from the adapter; without an adapter, item or service no play command is
    // sent.
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      item = (AudioItem) adapter.getItem(trackIndex);
    }
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);
      // Set up the intent
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.weltavik.sdfasfawetqads.extra.TRACK_INDEX", trackIndex);
      startService(intent);
      // Dropping the cached title view makes updateSeekBar set the title from the service's
      // now-playing text.
      trackTitleView = null;
      // The same play intent is used to bind when the service is not yet bound, and the seek bar
      // is refreshed right away when it is.
      if (!serviceBound) {
        serviceBindRequested = true;
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      } else {
        updateSeekBar();
      }
    }
  }

  void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
    // The request is cleared at once, and all dialog work is posted to the main-thread handler so
    // it can be called from the fetch listeners.
    trackInfoTask = null;
    gettingTrackInfo = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);
          // Without metadata the title is the item title and the shoutcast section is blanked;
          // with metadata the song title is appended after a blank line, for example "Station",
          // blank line, "Song".
          if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          } else {
            String newline = System.getProperty("line.separator");
            if (trackInfo.getSongTitle().length() > 0) {
              trackInfoTitle = item.title + newline + newline + trackInfo.getSongTitle();
            } else {
              trackInfoTitle = item.title;
            }
            // The shoutcast block lists online status, current and unique listeners, peak
            // listeners, maximum listeners and bitrate, one per line.
            trackInfoShoutcast =
                (trackInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                    newline +
                    getString(R.string.metadata_current_listeners, trackInfo.currentListeners,
                        trackInfo.uniqueListeners) + newline +
                    getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newline +
                    getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newline +
                    getString(R.string.metadata_bitrate, trackInfo.bitrate);
          }
          // Artist, album and year are always blanked, so onPrepareDialog hides those sections for
          // info shown this way.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          hasNewBadHtml(item.url);
        }
      });
    }
  }

  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Maps the three RingtoneManager types to their display names and throws for any other value;
   * the callers in this class pass only those three.
   */
  private String getTypeName(int typeOfSound) {
    String typeName;
    switch (typeOfSound) {
      case RingtoneManager.TYPE_ALARM:
        typeName = getString(R.string.alarm_sound);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        typeName = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_RINGTONE:
        typeName = getString(R.string.ringtone);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + typeOfSound);
    }
    return typeName;
  }

  private void expandPlaylist() {
    Intent intent = new Intent("com.weltavik.sdfasfawetqads.Audio282741.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio282741_PlaylistManager.class);
    // The manager is given a playlist built with this list's id, saved modes and activity class
    // but without loading resources; the resource arrays travel in the intent instead.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.id = "Audio282741/playlist_768761_703316_282741";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getSavedShuffleMode();
    expander.repeatMode = getSavedRepeatMode();
    expander.activityClass = getClass().getName();
    Audio282741_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILES_RES_ID", R.array
        .Audio282741_track_files);
    intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TITLES_RES_ID", R.array
        .Audio282741_track_titles);
    intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array
        .Audio282741_track_descriptions);
    intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array
        .Audio282741_track_types);
    intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", "Audio282741_playlist.json");
    // The manager saves the expanded list to the same file loadPlaylist reads, and the refresh
    // animation runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
    intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  private void refreshList() {
    if (recyclerView != null) {
      // The adapter is created once with this activity as its three listeners; later calls only
      // swap the playlist it shows.
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new PlaylistAdapter(this, this,
            this, playlist, R.layout.audio_list_row_audio282741));
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
        // Scrolls to the row stored by saveListPosition, or to the top when nothing was saved.
        int scrollPos = preferences.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(scrollPos);
        }
      }
      if (pendingRefresh && playlist != null && audioService != null) {
        boolean playing = playlist.isSameList(audioService.getPlaylist());
        // A pending refresh starts track 0 only when the service is stopped, or paused on a
        // different list, so it does not interrupt playback of this list.
        if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
          playTrackAt(0);
        }
        pendingRefresh = false;
      }
    }
  }

  private Playlist.RepeatMode getSavedRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences savedSettings =
        getSharedPreferences("com.weltavik.sdfasfawetqads.AudioActivity", Context.MODE_PRIVATE);
    if (savedSettings != null) {
      repeatMode = Playlist.RepeatMode.valueOf(savedSettings.getString("REPEAT_MODE",
          Playlist.RepeatMode.OFF.name()));
    }
    // The fallbacks to the playlist, then the service, then OFF apply only when the preferences
    // object is null.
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

  private Playlist.ShuffleMode getSavedShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences savedSettings =
        getSharedPreferences("com.weltavik.sdfasfawetqads.AudioActivity", Context.MODE_PRIVATE);
    // Same lookup as the repeat mode, defaulting to SEQUENTIAL under the key "PLAYLIST_MODE".
    if (savedSettings != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(savedSettings.getString("PLAYLIST_MODE",
          Playlist.ShuffleMode.SEQUENTIAL.name()));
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

  private void saveListPosition() {
    if (layoutManager != null) {
      // When no row is fully visible, position 0 is stored.
      int completelyVisiblePos = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (completelyVisiblePos == RecyclerView.NO_POSITION) {
        completelyVisiblePos = 0;
      }
      SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
      if (settings != null) {
        SharedPreferences.Editor editor = settings.edit();
        if (editor != null) {
          editor.putInt("listIndex", completelyVisiblePos);
          if (playlist != null) {
            // The player state and current index are stored too when a playlist exists, and commit
            // writes them synchronously.
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
    ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
    if (iv != null) {
      // ONE_TRACK uses the repeat-one icon; ALL_TRACKS and OFF share the plain icon and are told
      // apart by accent versus inactive colour.
      switch (repeatMode) {
        case OFF:
          iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          iv.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          iv.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  private void setRepeatMode(final Playlist.RepeatMode repeatMode, String toastMessage) {
    // The new mode is applied to the service, the local list, the indicator and the preferences,
    // so all of them agree on the next read.
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences savedSettings =
        getSharedPreferences("com.weltavik.sdfasfawetqads.AudioActivity", Context.MODE_PRIVATE);
    if (savedSettings != null) {
      SharedPreferences.Editor editor = savedSettings.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, String toastMessage) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      // Choosing SHUFFLE reshuffles the local list immediately.
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        // The service's list is reshuffled only when there is no local list or hasSameOrder
        // reports that its order differs from the local one.
        if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
          servicePlaylist.shuffle();
        }
      }
    }
    updateShuffleIndicator(shuffleMode);
    SharedPreferences savedSettings =
        getSharedPreferences("com.weltavik.sdfasfawetqads.AudioActivity", Context.MODE_PRIVATE);
    if (savedSettings != null) {
      SharedPreferences.Editor editor = savedSettings.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
    ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (ib != null) {
      // SHUFFLE keeps the current drawable and only switches to the accent colour.
      switch (shuffleMode) {
        case SEQUENTIAL:
          ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          ib.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          ib.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          ib.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  private void requestWriteSettingsPermission(int requestCode, final int trackIndex) {
    // The request is stored before the dialog so onActivityResult can resume it after the settings
    // screen returns.
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_NEGATIVE:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
              case DialogInterface.BUTTON_POSITIVE:
                // OK opens the system write-settings screen for this package with request code 50;
                // cancel, back or any other button clears the pending request.
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.weltavik.sdfasfawetqads"));
                startActivityForResult(intent, 50);
                break;
              default:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
  }

  private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                 DialogInterface.OnCancelListener onCancelListener) {
    // One listener serves both buttons and tells them apart by the which argument.
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, onClickListener)
        .setNegativeButton(android.R.string.cancel, onClickListener)
        .setOnCancelListener(onCancelListener)
        .create()
        .show();
  }

  private void setAsWithPermission(int requestCode, final int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    // Writing the tone needs external storage permission; the request code (1 to 3) is passed
    // along so onRequestPermissionsResult can map the grant back to a ringtone type.
    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      // When the system asks for an explanation, a confirm dialog is shown first, and only OK
      // requests the permission.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_NEGATIVE:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Audio282741.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingRequestCode);
                break;
              default:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
      } else {
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestCode);
      }
    } else {
      // With the permission already held the tone is set at once and the pending request is
      // cleared.
      switch (requestCode) {
        case 1:
          setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
          break;
        default: // Do nothing
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  private void showToast(String text) {
    if (text != null && text.length() > 0) {
      // One Toast is reused, so quick repeated taps replace the message instead of queuing several
      // toasts.
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  private boolean isPlayingThisPlaylist() {
    // True only when the service is known and holds the same list as this screen.
    return audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist());
  }

  private void startRefreshAnimation() {
    // Before the menu exists the request is only remembered; onCreateOptionsMenu starts the
    // animation later.
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  private void savePlaylist() {
    Intent intent = new Intent("com.weltavik.sdfasfawetqads.Audio282741.PlaylistManager.action.SAVE", null, this,
        Audio282741_PlaylistManager.class);
    intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", "Audio282741_playlist.json");
    // The manager reads the playlist from its static holder, so it is set before the service is
    // started.
    Audio282741_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Hands the given playlist to the service, keeping the service's current track and state
   * when both lists hold the same tracks.
   */
  private void syncWithServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.checkConsistency();
        // When the service list is a different object from the field, a different list is left
        // untouched, and a matching one gets its current index recovered.
        if (!servicePlaylist.isIdentical((Object) playlist)) {
          if (!servicePlaylist.isSameList(newPlaylist)) {
            return;
          }
          int currentTrackIndex = servicePlaylist.getCurrentIndex();
          // The service's index is trusted only when it points at the item the service is actually
          // on; otherwise the item is searched in the new list, first as an item and then by URL.
          if (currentTrackIndex == -1
              || !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
            // Restore the current track index from the service's current item
            AudioItem serviceItem = audioService.getCurrentItem();
            if (serviceItem != null) {
              currentTrackIndex = newPlaylist.indexOf(serviceItem);
              if (currentTrackIndex == -1) {
                currentTrackIndex = newPlaylist.indexOfUrl(serviceItem.url);
              }
            } else {
              currentTrackIndex = -1;
            }
          }
          // An index not found in the new list (-1) leaves the new list's own current index
          // unchanged.
          if (newPlaylist.isValidIndex(currentTrackIndex)) {
            newPlaylist.setCurrentIndex(currentTrackIndex);
          }
        }
        // The new list takes the service's playback state before it is handed over.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  private void setAudioAs(final int trackIndex, final int typeOfSound) {
    String cardState = Environment.getExternalStorageState();
    AudioItem item = null;
    // Setting a tone needs mounted external storage, a valid row and a non-live item; ringtones
    // are also refused on devices without telephony.
    if (Environment.MEDIA_MOUNTED.equals(cardState)) {
      if (playlist != null) {
        if (playlist.isValidIndex(trackIndex)) {
          item = playlist.getItem(trackIndex);
        }
        if (item != null) {
          if (item.type.isLive()) {
            Toast
                .makeText(this, getString(R.string.unable_to_set_live_stream,
                    getTypeName(typeOfSound)), Toast.LENGTH_LONG).show();
          } else {
            if (!hasTelephony() && typeOfSound == RingtoneManager.TYPE_RINGTONE) {
              Toast
                  .makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
              // The work is done by SetRingtoneService, which receives the item, the playlist
              // folder for asset paths and the ringtone type.
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.weltavik.sdfasfawetqads.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.weltavik.sdfasfawetqads.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.weltavik.sdfasfawetqads.SetRingtoneService.RINGTONE_TYPE", typeOfSound);
              startService(intent);
            }
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
          getTypeName(typeOfSound)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * E.g. title "Song", artist "A", year "1999" gives "Song (A, 1999)". Shoutcast items add their
   * uri. Without a title the uri is used, and a null item gives an empty name. A non-empty result
   * is wrapped in listening_to, an empty one is returned as "".
   */
  private String buildNowPlayingText(AudioItem item) {
    String nowPlayingText = "";
    if (item != null) {
      nowPlayingText = item.title;
      if (nowPlayingText != null && nowPlayingText.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);

        // Tags join inside parentheses with ", "; for example album "B" and year "1999" without an
        // artist give "Song (B, 1999)".
        if (hasArtist || hasAlbum || hasYear) {
          nowPlayingText += " (";
          if (hasArtist) {
            nowPlayingText += artist;
            if (hasAlbum) {
              nowPlayingText += ", " + album;
            }
            if (hasYear) {
              nowPlayingText += ", " + year;
            }
          } else if (hasAlbum) {
            nowPlayingText += album;
            if (hasYear) {
              nowPlayingText += ", " + year;
            }
          } else if (hasYear) {
            nowPlayingText += year;
          }
          nowPlayingText += ")";
        }
        if (item.isShoutcast()) {
          if (nowPlayingText.length() > 0) {
            nowPlayingText += " ";
          }
          nowPlayingText += item.url;
        }
      } else {
        // Untitled items fall back to their URL, and a missing URL leaves the text empty.
        nowPlayingText = item.url;
        if (nowPlayingText == null || nowPlayingText.length() <= 0) {
          nowPlayingText = "";
        }
      }
    }
    return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
  }

  private boolean canWriteSettings() {
    // Before API 23 (M) no runtime check is needed, so settings are treated as writable.
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
  }

  private void setTrackTitle(final String message) {
    // The text is kept in statusText for the bundle and for the Stopped checks in
    // AudioServiceReceiver, even when the view is not found.
    statusText = message;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(message);
    }
  }

  private void setTotalTime(final String totalTime) {
    // The time views are looked up once and then reused.
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(totalTime);
    }
  }

  private void setCurrentTime(String currentTime) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(currentTime);
    }
  }

  private void updateSeekBar() {
    // The seek bar is looked up on every call because onStop drops it.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      // The bar is enabled only while the service plays this list; otherwise it is disabled and
      // the buttons are left as they are.
      if (audioService != null && isPlayingThisPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          // The bar's range is the track duration, and the title is taken from the service when no
          // title view is cached yet.
          seekBar.setMax(audioService.getDuration());
          if (trackTitleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int position = audioService.getCurrentPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          position = audioService.getDuration();
          if (position != -1) {
            setTotalTime(TimeFormatter.format(position));
          } else {
            setTotalTime("0:00");
          }
          // While playing, progressUpdater is scheduled to keep the bar moving.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags seek the service, and only while it still plays this list; the label
            // follows the drag either way.
            if (fromUser && audioService != null) {
              if (isPlayingThisPlaylist()) {
                audioService.seekTo(progress);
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
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
      }
    }
  }

  private void updatePlayPauseButtons(boolean isPlaying) {
    boolean isStreaming = false;
    // Pause is shown, and play hidden, only when the service is playing this list; in every other
    // case play is shown.
    if (isPlaying && isPlayingThisPlaylist()) {
      isStreaming = true;
    }
    View playButton;
    playButton = this.playButton;
    if (playButton == null) {
      playButton = findViewById(R.id.play);
      this.playButton = (ImageButton) playButton;
    }
    if (playButton != null) {
      if (isStreaming) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    View pauseButton;
    pauseButton = this.pauseButton;
    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
      this.pauseButton = (ImageButton) pauseButton;
    }
    if (pauseButton != null) {
      if (isStreaming) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Points at the cache service while it is connected and is cleared on disconnect.
   */
  private CacheSession cacheLoader;

  /**
   * True while the track-info dialog should be shown; it is saved in the bundle so the dialog can
   * return after recreation.
   */
  boolean showingTrackInfo;

  // Cache the views so we don't have to find them every time

  private TextView currentTimeView;
  private TextView totalTimeView;

  private boolean blinkOn = false;

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Broadcasts are ignored unless the service is playing this screen's list, so another
      // screen's playback does not change these controls.
      if (!isPlayingThisPlaylist()) {
        // Ignore if we're not playing this playlist
        return;
      }
      if ("com.weltavik.sdfasfawetqads.broadcast.STATE_CHANGED".equals(action)) {
        String playerStateName = intent.getStringExtra("com.weltavik.sdfasfawetqads.extra.STATE");
        intent.getIntExtra("com.weltavik.sdfasfawetqads.extra.PLAYER_TYPE", 0);
        // The state name arrives as a string extra and is converted with valueOf, which would
        // throw on a name the enum does not have.
        switch (AudioService.PlaybackState.valueOf(playerStateName)) {
          case Playing:
            updateSeekBar();
            updatePlayPauseButtons(true);
            if (blinkTimer != null && currentTimeView != null) {
              blinkTimer.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            break;
          // On stop the bar and label reset to zero, and the title is blanked unless it already
          // shows the no-track text.
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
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
            if (statusText != null && !statusText.equals(getString(R
                .string.no_track))) {
              setTrackTitle("");
            }
            break;
          // A pause starts the blinking elapsed time; Playing, Stopped and Preparing stop it and
          // make the label visible.
          case Paused:
            updatePlayPauseButtons(false);
            if (blinkTimer != null) {
              blinkTimer.start();
            }
            break;
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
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
          default:
        }
        // Every state change redraws the list so row indicators follow the service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.weltavik.sdfasfawetqads.broadcast.TRACK_CHANGED".equals(action)) {
        // Nothing to do
      } else if ("com.weltavik.sdfasfawetqads.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int seekPosition = intent.getIntExtra("com.weltavik.sdfasfawetqads.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTime(TimeFormatter.format(seekPosition));
        }
      } else if ("com.weltavik.sdfasfawetqads.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.weltavik.sdfasfawetqads.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      } else if ("com.weltavik.sdfasfawetqads.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String message = intent.getStringExtra("com.weltavik.sdfasfawetqads.extra.NOW_PLAYING_TEXT");
        // An empty text shows the no-track text; after a stop any other text is blanked unless the
        // title already shows no-track.
        if (message == null || message.length() == 0) {
          message = getString(R.string.no_track);
        } else {
          if (audioService != null &&
              audioService.getState() == AudioService.PlaybackState.Stopped) {
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              message = "";
            }
          }
        }
        setTrackTitle(message);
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

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.weltavik.sdfasfawetqads.Audio282741.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Whether the service should take the new list is decided before the field is replaced: it
        // does when the service has no list or holds the same list as the old one.
        boolean playlistChanged = false;

        if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist))) {
          playlistChanged = true;
        }

        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        Playlist currentPlaylist = Audio282741_PlaylistManager.getCurrentPlaylist();
        if (currentPlaylist != null) {
          // The manager's list replaces the local one, takes the saved modes, is reconciled with
          // the service and shown, and is saved again.
          playlist = currentPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncWithServicePlaylist(playlist);
          refreshList();

          updateShuffleIndicator(getSavedShuffleMode());
          updateRepeatIndicator(getSavedRepeatMode());
          savePlaylist();
          if (playlistChanged) {
            // playlistChanged can only be true when audioService was non-null, so this call has a
            // service.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          updateSeekBar();
          // A paused service on this list gets the blinking time label again after the list was
          // replaced.
          if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
              if (blinkTimer != null) {
                blinkTimer.start();
              }
            }
          }
        }
      } else if ("com.weltavik.sdfasfawetqads.Audio282741.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        // A missing or too old saved file triggers a full expansion from the resource arrays.
        expandPlaylist();
      } else if ("com.weltavik.sdfasfawetqads.Audio282741.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        // The expanded case repeats the loaded case without saving or touching the seek bar,
        // because the manager was told to save after expanding.
        boolean playlistChanged = false;

        if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist))) {
          playlistChanged = true;
        }

        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        Playlist currentPlaylist = Audio282741_PlaylistManager.getCurrentPlaylist();
        if (currentPlaylist != null) {
          playlist = currentPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncWithServicePlaylist(playlist);
          refreshList();
          updateShuffleIndicator(getSavedShuffleMode());
          updateRepeatIndicator(getSavedRepeatMode());
          if (playlistChanged) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        // The refresh animation ends whether or not a list arrived.
        stopRefreshAnimation();
      } else if ("com.weltavik.sdfasfawetqads.Audio282741.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)) {
        // Do nothing
      } else if ("com.weltavik.sdfasfawetqads.Audio282741.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS");
        if (status != null) {
          // Only ERROR_EXPANDING is acted on, by stopping the refresh animation; the status string
          // is converted with valueOf.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {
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
   * Reconciles the cache service's records with the playlist off the main thread and returns
   * whether the list needs redrawing, which onPostExecute does unless cancelled.
   */
  final class CacheStateTask extends AsyncTask {
    Audio282741 activity;

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Object result) {
      Boolean needNotify = (Boolean) result;
      if (!isCancelled() && needNotify && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected Object doInBackground(Object[] params) {
      boolean needNotify;
      // Fields are read once at the start; the loops stop early when the task is cancelled in
      // onStop.
      Playlist playlist = activity.playlist;
      AudioService audioService = activity.audioService;
      if (playlist != null && activity.audioCacheService != null) {
        boolean cacheEnabled = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        if (audioService != null) {
          boolean playlistsMatch = playlist.isSameList(audioService.getPlaylist());
          // The current item is only taken from the service when it plays this list; otherwise the
          // comparison is made against AudioItem.empty().
          AudioItem currentItem =
              playlistsMatch ? audioService.getCurrentItem() : AudioItem.empty();
          int playlistSize = playlist.size();
          needNotify = false;
          for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
              String uri = item.url;
              boolean isCurrent = item.isSameAs(currentItem);
              if (activity.audioCacheService.contains(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                // A download whose file is gone, or that may not be kept, is no longer downloaded
                if (cacheItem.downloaded && !(cacheEnabled && activity.cachedFileExists(uri))) {
                  activity.audioCacheService.setDownloaded(uri, false);
                  needNotify = true;
                }
                CacheItem.CacheState itemState = cacheItem.state;
                // With auto-download on, queued cacheable non-live items are restarted; otherwise
                // playing or streaming marks are reset to STOPPED on every row that is not the
                // service's current track.
                if (autoDownload && itemState == CacheItem.CacheState.QUEUED) {
                  // Restart queued downloads
                  if (item.isCacheable() && !item.type.isLive()) {
                    activity.audioCacheService.startDownload(item.url, false, false);
                  }
                } else if ((itemState == CacheItem.CacheState.PLAYING
                    || itemState == CacheItem.CacheState.STREAMING)
                    && (!playlistsMatch || !isCurrent)) {
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  needNotify = true;
                }
              }
              // The current item takes the service's state
              if (playlistsMatch && isCurrent) {
                if (audioService.isPlaying()) {
                  if (audioService.isStreaming()) {
                    activity.audioCacheService
                        .setStatus(uri, CacheItem.CacheState.STREAMING);
                    needNotify = true;
                  } else {
                    activity.audioCacheService
                        .setStatus(uri, CacheItem.CacheState.PLAYING);
                    needNotify = true;
                  }
                } else if (audioService.isPaused()) {
                  activity.audioCacheService
                      .setStatus(uri, CacheItem.CacheState.PAUSED);
                  needNotify = true;
                }
              }
            }
          }
        } else {
          // Without a service only the downloaded marks are checked.
          int loadSize = playlist.size();
          needNotify = false;
          for (int i = 0; i < loadSize && !isCancelled(); ++i) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
              String uri = item.url;
              if (activity.audioCacheService.contains(uri)
                  && activity.audioCacheService.getCacheItem(uri).downloaded
                  && !(cacheEnabled && activity.cachedFileExists(uri))) {
                activity.audioCacheService.setDownloaded(uri, false);
                needNotify = true;
              }
            }
          }
        }
      } else {
        needNotify = false;
      }
      return new Boolean(needNotify);
    }
  }
}
