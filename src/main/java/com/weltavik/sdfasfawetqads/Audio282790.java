/*
 * Runs an audio playlist screen: a RecyclerView of tracks above play, pause, previous, next,
 * shuffle and repeat controls that drive a separately running AudioService. onStart binds to
 * AudioService and AudioCacheService and registers three broadcast receivers, and onStop undoes
 * all of it, so the service fields are only usable between those calls and most uses null-check
 * them. The playlist is either built at once from resource arrays or loaded and expanded by the
 * Audio282790_PlaylistManager service, which hands the result back through a static
 * current-playlist slot plus a broadcast that PlaylistManagerReceiver picks up. Shuffle and repeat
 * modes persist in shared preferences and are pushed into both the local playlist and the
 * service's copy. Long-pressing a track offers track info, loaded in the background behind a
 * progress dialog, and setting the track as a ringtone, notification or alarm sound through
 * SetRingtoneService after a write-settings and storage permission flow.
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

import com.weltavik.sdfasfawetqads.AudioService.PlaybackState;
import com.weltavik.sdfasfawetqads.Playlist.AdvanceReason;
import com.weltavik.sdfasfawetqads.Playlist.PlaylistExpander;
import com.weltavik.sdfasfawetqads.Playlist.ShuffleMode;
import com.weltavik.sdfasfawetqads.Playlist.PlaylistSource;
import com.weltavik.sdfasfawetqads.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so list taps arrive at onItemClick and long presses at
 * onCreateItemContextMenu, with the chosen entry handled in onContextItemSelected.
 */
public class Audio282790 extends AndromoActivity
                      implements View.OnClickListener,
                                 PlaylistAdapter.ItemClickListener,
                                 PlaylistAdapter.ContextMenuListener {
  private static boolean initialized = true;
  /**
   * Dialog ids for the managed showDialog/removeDialog calls: onCreateDialog builds each one and
   * onPrepareDialog fills it. DIALOG_GETTING_TRACK_INFO is the progress dialog whose preparation
   * also starts the loader that later opens DIALOG_TRACK_INFO.
   */
  static final int DIALOG_TRACK_INFO = 2;
  static final int DIALOG_GETTING_TRACK_INFO = 3;
  /**
   * Context-menu group ids. onCreateItemContextMenu adds each entry with one of these as its group
   * and the list position as its item id, and onContextItemSelected switches on the group, so the
   * values must stay distinct within this set; they are a separate namespace from the dialog ids,
   * which is why 2 appears in both.
   */
  static final int CONTEXT_PLAY_MENU_ID = 15;
  static final int CONTEXT_PAUSE_MENU_ID = 16;
  static final int CONTEXT_STOP_MENU_ID = 17;
  static final int CONTEXT_RESET_PROGRESS_MENU_ID = 18;
  static final int CONTEXT_TRACK_INFO_ID = 6;
  static final int CONTEXT_CACHE_AND_PLAY_MENU_ID = 11;
  static final int CONTEXT_CACHE_MENU_ID = 12;
  static final int CONTEXT_CANCEL_CACHE_MENU_ID = 13;
  static final int CONTEXT_DELETE_CACHE_MENU_ID = 19;
  static final int CONTEXT_RINGTONE_MENU_ID = 1;
  static final int CONTEXT_NOTIFICATION_SOUND_MENU_ID = 2;
  static final int CONTEXT_ALARM_SOUND_MENU_ID = 3;
  static final int CONTEXT_SHARE_MENU_ID = 4;
  /**
   * Request codes shared by the runtime storage-permission request and pendingRequestCode: 1
   * ringtone, 2 notification, 3 alarm. onRequestPermissionsResult and the granted branch of
   * requestRingtonePermission map them back to the RingtoneManager sound type.
   */
  static final int REQUEST_RINGTONE = 1;
  static final int REQUEST_NOTIFICATION = REQUEST_RINGTONE + 1;
  static final int REQUEST_ALARM = REQUEST_NOTIFICATION + 1;
  /**
   * Request code for the system write-settings screen, returned to onActivityResult; 50 keeps it
   * apart from the sound codes 1 to 3 that travel in pendingRequestCode.
   */
  static final int REQUEST_WRITE_SETTINGS = 50;
  private int toolbarColor;
  private static ParentChecker parentChecker = new ParentChecker();
  /**
   * Last text given to setTrackTitle, kept even when the view is missing; it is saved as
   * StatusText, restored in onCreate, and compared with the no_track string to decide whether a
   * stopped player should blank the title.
   */
  private String statusText;
  /**
   * Set by audioConnection once bound and dropped in onDestroy; null before the first connection,
   * so callers check it before use.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * True once bindService for the cache service succeeded (onStart stores its return value) and
   * also set by the connection callback; onStop unbinds only while it is true.
   */
  private boolean cacheBound;
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Background reconciliation of cache states, started on each cache-service connection and
   * cancelled in onStop.
   */
  private CacheCheckTask cacheCheckTask;
  private View trackInfoView;
  /**
   * Track-info dialog content. showTrackInfo fills these, onPrepareDialog copies them into
   * trackInfoView, and onSaveInstanceState with onCreate carries them across recreation so a
   * dialog showing during rotation reappears with the same text and scroll position.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose details are being fetched. Non-null while the progress dialog waits on a loader;
   * it is saved as GettingTrackInfo so onCreate can tell a fetch was in flight, and it is cleared
   * when info arrives, the asset cannot be opened, or the wait is cancelled.
   */
  AudioItem trackInfoItem;
  /**
   * Running info loader, kept so the progress dialog's cancel and onDestroy can stop it with
   * cancel(true).
   */
  TrackInfoTask trackInfoLoader;
  /**
   * Written by the fetch listener and compared in isNotLastBadHtml; kept across recreation under
   * the key LastBad7Html.
   */
  volatile String lastBadHtml;
  /**
   * Whether the track resource arrays go through the playlist manager rather than being built
   * directly; it chooses between the load/expand path and the immediate build in onCreate, and
   * decides whether onStop saves and onRestart reloads.
   */
  private boolean playlistExpandable;
  /**
   * When true, the next updateAdapter or service connection starts track 0 and clears the flag;
   * onCreate resets it to false.
   */
  private boolean autoStartPending;
  private boolean retainedInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh action whose action view is expanded to show progress; null until onCreateOptionsMenu
   * finds it, and null again when the menu drops the refresh item.
   */
  private MenuItem refreshMenuItem;
  /**
   * Remembers a startProgress call made before the menu existed; onCreateOptionsMenu replays it
   * once refreshMenuItem is available. Saved across recreation.
   */
  private boolean startProgressWhenReady;
  /**
   * Keeps the refresh item in the options menu; set whenever the playlist is expandable.
   */
  private boolean needRefresh;
  /**
   * True from showTrackInfo until the info dialog is dismissed with OK or cancelled; it gates
   * onPrepareDialog's filling and the scroll save in onSaveInstanceState.
   */
  boolean showingTrackInfo;
  /**
   * Playlist shown by the adapter. It can be the very object the service holds (onServiceConnected
   * adopts the service's copy when isSameAs matches), in which case mode and index changes made
   * here are seen by the service as well.
   */
  private Playlist playlist;
  private CacheSession cacheHelper;
  /**
   * Views cached lazily on first use by their setters; onStop nulls seekBar and trackTitleView so
   * they are looked up again, and playTrack nulls trackTitleView so updateControls rewrites the
   * title.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 means not yet set; onCreate fills it from AppUtils.getThemeColor, and it is passed to
   * AppUtils.getTitle when the share text needs a fallback.
   */
  int fallbackLabel = -1;
  /**
   * Sound request waiting on a permission step: the request code (1 to 3) and the playlist
   * position. -1 means none; every outcome of the dialogs, the settings screen and the permission
   * result resets both to -1.
   */
  private int pendingRequestCode = -1;
  private int pendingItem = -1;
  /**
   * Read again from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * A single Toast reused by showToast, so a new message replaces the one on screen instead of
   * queueing behind it.
   */
  private Toast toast = null;
  /**
   * Tint colors for the controls; these defaults are overwritten by applyColors from onCreate and
   * again when the toolbar swatch is ready.
   */
  private int activeColor = 0xdfffffff;
  private int inactiveColor = 0xdfffffff;
  /**
   * serviceBound is true only while connected; bindRequested marks a bindService call already
   * made, so onStart and playTrack do not bind twice before the connection arrives. onStop unbinds
   * if either is set, then clears both.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  private boolean showRingtoneMenu = true;
  private boolean showNotificationMenu = true;
  private boolean showAlarmMenu = true;
  private boolean showShareMenu = true;
  private boolean showShareAction = true;
  /**
   * Phase of the time-label blink, flipped on every blinkTimer tick.
   */
  private boolean blinkOn = false;
  /**
   * Created during construction, so it posts to the main thread's looper; used to move track-info
   * results onto the UI thread.
   */
  private final Handler handler = new Handler();
  private int lastRotation = -1;
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(final ComponentName className, final IBinder service) {
      // The binder is cast to ServiceBinder and dereferenced through serviceRef, which works only
      // when the service runs in this process and returns that binder type.
      ServiceBinder binder = (ServiceBinder)service;
      audioService = (AudioService)binder.serviceRef.get();
      serviceBound = true;
      updateControls();
      // A paused player keeps its time label steady instead of blinking.
      if (audioService.getState() == AudioService.PlaybackState.Paused) {
        if (blinkTimer != null) {
          blinkTimer.stop();
        }
      }
      // Reconciles playlists: when the service holds none, it receives ours without autoplay; when
      // it holds the same playlist, this activity adopts the service's instance and gives it to
      // the adapter, so both sides share one object. A different playlist in the service is left
      // alone.
      if ((playlist != null) && (audioService != null)) {
        Playlist listFromService = audioService.getPlaylist();
        if ((listFromService == null) || (listFromService.size() == 0)) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoplay(false);
        }
        else if (playlist.isSameAs(listFromService)) {
          playlist = listFromService;
          audioService.startIndex = 0;
          audioService.setAutoplay(false);
          PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(listFromService);
          }
        }
        // Starts the first track now that the service exists, if startup asked for it.
        if (autoStartPending) {
          playTrack(0);
          autoStartPending = false;
        }
      }
      // applyColors left both indicators in the inactive tint, so the stored modes are re-applied
      // once the service is connected.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(final ComponentName arg0) {
      // Only clears the flag; audioService keeps its reference until onDestroy.
      serviceBound = false;
    }
  };
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(final ComponentName className, final IBinder service) {
      ServiceBinder binder = (ServiceBinder)service;
      cacheService = (AudioCacheService)binder.serviceRef.get();
      cacheBound = true;
      // Points the cache service at this activity's cache file before anything reads cache state,
      // then starts CacheCheckTask to reconcile that state with the playlist.
      cacheService.selectCache("Audio282790_cache.dat");
      cacheHelper = cacheService;
      cacheCheckTask = new CacheCheckTask();
      cacheCheckTask.activity = Audio282790.this;
      cacheCheckTask.execute();
    }

    @Override
    public final void onServiceDisconnected(final ComponentName arg0) {
      cacheBound = false;
      // cacheService keeps its last reference; only cacheHelper and the flag are cleared.
      cacheHelper = null;
    }
  };
  /**
   * Each tick toggles the time label between visible and invisible, so two ticks make one full
   * blink; started on Preparing, Playing and Stopped broadcasts and stopped on Paused and in
   * onDestroy.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
                                                                         @Override
                                                                         public final void run() {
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
   * Updates the seek bar and elapsed time, then reposts itself one second later while the service
   * reports playing, so the loop ends by itself on pause or stop. A position of -1 is shown as
   * 0:00.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int pos = audioService.getPosition();
          if (pos != -1) {
            seekBar.setProgress(pos);
            setCurrentTime(TimeFormatter.format(pos));
          }
          else {
            seekBar.setProgress(pos);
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
   * Builds share text from the title plus whichever of artist, album and year are non-empty,
   * comma-separated in that order. Example: title Song, artist A, year 1999 and no album give Song
   * (A, 1999); for a stream the URI follows after a space. Without a title the URI alone is used,
   * or an empty string. A non-empty result goes through R.string.listening_to; an empty one is
   * returned as "".
   */
  private String getNowPlayingText(final AudioItem item) {
    String text = "";
    if (item != null) {
      text = item.title;
      if ((text != null) && (text.length() > 0)) {
        String artist = item.artist;
        String album = item.album;
        String genre = item.year;
        boolean artistFound = (artist != null) && (artist.length() > 0);
        boolean albumFound = (album != null) && (album.length() > 0);
        boolean genreFound = (genre != null) && (genre.length() > 0);
        if (artistFound || albumFound || genreFound) {
          text += " (";
          if (artistFound) {
            text += artist;
            if (albumFound) {
              text += ", " + album;
            }
            if (genreFound) {
              text += ", " + genre;
            }
          }
          else if (albumFound) {
            text += album;
            if (genreFound) {
              text += ", " + genre;
            }
          }
          else if (genreFound) {
            text += genre;
          }
          text += ")";
        }
        if (item.isStream()) {
          if (text.length() > 0) {
            text += " ";
          }
          text += item.url;
        }
      }
      else {
        String uri = item.url;
        if ((uri != null) && (uri.length() > 0)) {
          text = item.url;
        }
        else {
          text = "";
        }
      }
    }
    // Callers test for length 0 and supply their own fallback text, which is why an empty result
    // is not wrapped.
    return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
  }

  /**
   * Stores the request in pendingRequestCode and pendingItem first, because the permission dialog
   * answers later through onRequestPermissionsResult, which reads pendingItem. With
   * WRITE_EXTERNAL_STORAGE already granted the sound is set at once and the pending values are
   * cleared.
   */
  private void requestRingtonePermission(final int requestCode, final int item) {
    pendingRequestCode = requestCode;
    pendingItem = item;
    if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                                                       PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                              Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // When the system suggests a rationale, the request waits behind a confirm dialog; OK
        // requests the permission with the stored code, while Cancel or dismissal drops the
        // pending request.
        showConfirmDialog(getString(R.string.file_save_permission_request),
                          new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                              switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                  ActivityCompat.requestPermissions(Audio282790.this,
                                                                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                    pendingRequestCode);
                                  break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                  pendingRequestCode = -1;
                                  pendingItem = -1;
                                  break;
                              }
                            }
                          },
                          new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                              pendingRequestCode = -1;
                              pendingItem = -1;
                            }
                          });
      }
      else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this,
                                          new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                          requestCode);
      }
    }
    else {
      // Maps the request code to its RingtoneManager sound type; unknown codes do nothing but
      // still clear the pending values.
      switch (requestCode) {
        case REQUEST_RINGTONE:
          setAsSound(item, RingtoneManager.TYPE_RINGTONE);
          break;
        case REQUEST_NOTIFICATION:
          setAsSound(item, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case REQUEST_ALARM:
          setAsSound(item, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      pendingRequestCode = -1;
      pendingItem = -1;
    }
  }

  /**
   * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis as its
   * maximum-age extra; callers pass 86400000 ms (24 hours) or 0. The answer arrives later as
   * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver, the latter falling back to
   * expandPlaylist.
   */
  private void loadPlaylist(final long maxAgeMillis) {
    Intent intent = new Intent("com.weltavik.sdfasfawetqads.Audio282790.PlaylistManager.action.LOAD",
                               null,
                               this,
                               Audio282790_PlaylistManager.class);
    intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME",
                    "Audio282790_playlist.json");
    intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    maxAgeMillis);
    startService(intent);
  }

  /**
   * Called when a loader finishes; it first forgets the loader and pending item so a later cancel
   * or save does not act on them, then posts the dialog update to the main thread.
   */
  void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
    trackInfoLoader = null;
    trackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          // Swaps the progress dialog for the info dialog.
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          // A null or empty TrackInfo2 yields title-only info with no listener section.
          if ((info != null) && (info != TrackInfo2.empty())) {
            String newline = System.getProperty("line.separator");
            // A reported song title goes under the item title after a blank line, e.g. item Radio
            // and song Tune give Radio, two line separators, then Tune.
            if (info.getSongTitle().length() > 0) {
              trackInfoTitle = item.title + newline + newline + info.getSongTitle();
            }
            else {
              trackInfoTitle = item.title;
            }
            // Builds one line each for online status, current and unique listeners, peak, maximum
            // and bitrate, joined with the platform line separator.
            trackInfoShoutcast =
                             (info.online != 0 ? getString(R.string.metadata_status_online) :
                                                 getString(R.string.metadata_status_offline)) +
                             newline +
                             getString(R.string.metadata_current_listeners,
                                       info.currentListeners,
                                       info.uniqueListeners) +
                             newline +
                             getString(R.string.metadata_peak_listeners, info.peakListeners) +
                             newline +
                             getString(R.string.metadata_max_listeners, info.maxListeners) +
                             newline +
                             getString(R.string.metadata_bitrate, info.bitrate);
          }
          else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          // Artist, album and year are always blank on this path, so onPrepareDialog hides those
          // sections.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          // A new result starts at the top; only recreation restores a saved scroll position.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNotLastBadHtml(item.url);
        }
      });
    }
  }

  /**
   * SHUFFLE only re-tints the current drawable with the active color; SEQUENTIAL and any other
   * value restore the shuffle icon in the inactive color.
   */
  private void updateShuffleIndicator(final ShuffleMode mode) {
    ImageButton shuffleSelected = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleSelected != null) {
      switch (mode) {
        case SEQUENTIAL:
          shuffleSelected.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleSelected.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          shuffleSelected.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
          break;
        default:
          shuffleSelected.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleSelected.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Applies the mode to the local playlist and the service's copy, then persists it. The local
   * list is reshuffled first; the service's list is reshuffled only when its order differs, so
   * when both fields hold the same object (as after onServiceConnected adopts it) the order is
   * shuffled once, not twice.
   */
  private void setShuffleMode(final ShuffleMode mode, final String toastMessage) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
        playlist.reshuffle();
      }
    }
    Playlist listFromService = audioService != null ? audioService.getPlaylist() : null;
    if (listFromService != null) {
      listFromService.shuffleMode = mode;
      if (listFromService.shuffleMode == ShuffleMode.SHUFFLE) {
        if (playlist != null) {
          if (!listFromService.hasSameOrder(playlist)) {
            listFromService.reshuffle();
          }
        }
        else {
          listFromService.reshuffle();
        }
      }
    }
    updateShuffleIndicator(mode);
    SharedPreferences prefs = getSharedPreferences("com.weltavik.sdfasfawetqads.AudioActivity",
                                                   Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        // getShuffleMode reads this key back, so the stored text must remain a ShuffleMode
        // constant name.
        editor.putString("PLAYLIST_MODE", mode.name());
        // commit writes synchronously, so a getShuffleMode call right afterwards sees the new
        // value.
        editor.commit();
      }
    }
    // Menu selections pass null and get no toast; the shuffle button passes a message.
    if ((toastMessage != null) && (toastMessage.length() > 0)) {
      showToast(toastMessage);
    }
  }

  /**
   * OFF shows the plain icon in the inactive tint; ONE_TRACK shows the repeat-one icon and
   * ALL_TRACKS the plain icon, both in the active tint.
   */
  private void updateRepeatIndicator(final RepeatMode mode) {
    ImageView repeatSelected = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatSelected != null) {
      switch (mode) {
        case OFF:
          repeatSelected.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatSelected.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          repeatSelected.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatSelected.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          repeatSelected.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatSelected.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          repeatSelected.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
          break;
        default:
          repeatSelected.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatSelected.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Pushes the mode to the service and the local playlist and stores its name under REPEAT_MODE,
   * which getRepeatMode reads back with valueOf.
   */
  private void setRepeatMode(final RepeatMode mode, final String toastMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    SharedPreferences prefs = getSharedPreferences("com.weltavik.sdfasfawetqads.AudioActivity",
                                                   Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if ((toastMessage != null) && (toastMessage.length() > 0)) {
      showToast(toastMessage);
    }
  }

  /**
   * Both buttons share one listener, which tells them apart by its which argument; the cancel
   * listener covers back-press or outside-touch dismissal, which reaches neither button.
   */
  private void showConfirmDialog(final String message,
                                 final DialogInterface.OnClickListener listener,
                                 final DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener)
                                                                           .create()
                                                                           .show();
  }

  /**
   * The argument means the player is playing; pause replaces play only when that is true and the
   * service is playing this activity's playlist. Example: another screen's playlist playing with
   * visible true still shows play, since isPlayingThisPlaylist is false.
   */
  private void setPlayPauseVisible(final boolean visible) {
    boolean playPauseVisible = visible ? isPlayingThisPlaylist() : false;
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playPauseVisible) {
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
      if (playPauseVisible) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * True only for a non-null html that differs from lastBadHtml; null always gives false.
   * onPrepareDialog uses it to decide whether a live item's metadata is fetched or empty info is
   * shown straight away.
   */
  private boolean isNotLastBadHtml(final String html) {
    boolean result = false;
    if (html != null) {
      if (!html.equals(lastBadHtml)) {
        result = true;
      }
    }
    return result;
  }

  /**
   * On Android 6 and later, changing system sounds needs the user to allow writing settings on a
   * system screen. The confirm dialog opens that screen for this package; onActivityResult then
   * checks canWriteSettings and resumes the stored request through requestRingtonePermission.
   */
  private void requestWriteSettingsPermission(final int requestCode, final int item) {
    pendingRequestCode = requestCode;
    pendingItem = item;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
                      new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(final DialogInterface dialog, final int which) {
                          switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                              intent.setData(Uri.parse("package:com.weltavik.sdfasfawetqads"));
                              startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                              break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                              pendingRequestCode = -1;
                              pendingItem = -1;
                              break;
                          }
                        }
                      },
                      new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(final DialogInterface dialog) {
                          pendingRequestCode = -1;
                          pendingItem = -1;
                        }
                      });
  }

  private void showToast(final String text) {
    // Null or empty text shows nothing.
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
   * A color of -1 means the active color comes from the primary color of the toolbar theme;
   * otherwise the given color is used. The inactive color is derived from the active one when a
   * toolbar theme exists and equals it otherwise. Transport controls and times get the active
   * color, the two mode indicators the inactive one.
   */
  private void applyColors(final int color) {
    if (color == -1) {
      int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.createTheme(this, toolbarTheme));
      }
    }
    else {
      activeColor = color;
    }
    inactiveColor = activeColor;
    int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createTheme(this, toolbarTheme), activeColor);
    }
    ImageView play = (ImageView)findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
    }
    ImageView pause = (ImageView)findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitle = (TextView)findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(activeColor);
    }
    TextView currentTime = (TextView)findViewById(R.id.time_current);
    if (currentTime != null) {
      currentTime.setTextColor(activeColor);
    }
    ImageView prev = (ImageView)findViewById(R.id.prev);
    if (prev != null) {
      prev.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
    }
    ImageView next = (ImageView)findViewById(R.id.next);
    if (next != null) {
      next.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
    }
    ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
    }
    TextView totalTime = (TextView)findViewById(R.id.time_total);
    if (totalTime != null) {
      totalTime.setTextColor(activeColor);
    }
  }

  /**
   * Checks, in order, that external storage is mounted, a playlist exists, the index is valid, the
   * track is not live, and that a ringtone is only set on a phone device; each failure shows a
   * long toast. Otherwise SetRingtoneService receives the item, the playlist folder and the sound
   * type.
   */
  private void setAsSound(final int item, final int type) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem trackItem = null;
        if (playlist.isValidIndex(item)) {
          trackItem = playlist.getItem(item);
        }
        if (trackItem != null) {
          if (trackItem.type.isLive()) {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_live_stream, getTypeName(type)),
                           Toast.LENGTH_LONG).show();
          }
          else if (!isPhoneDevice() && (type == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                 .show();
          }
          else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.weltavik.sdfasfawetqads.SetRingtoneService.AUDIO_ITEM", trackItem);
            intent.putExtra("com.weltavik.sdfasfawetqads.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
            intent.putExtra("com.weltavik.sdfasfawetqads.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
               .show();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
                     Toast.LENGTH_LONG).show();
    }
  }

  private void setTotalTime(final String time) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  /**
   * Sets the local current index, then looks the item up through the adapter, so adapter positions
   * must match playlist indices. With an item and a connected service it hands over the playlist
   * and starts the play action with TRACK_INDEX; without either, only the local index moves.
   */
  private void playTrack(final int itemIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(itemIndex);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = adapter != null ? (AudioItem)adapter.getItem(itemIndex) : null;
    if ((item != null) && (audioService != null)) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoplay(false);
      Intent intent = new Intent(audioService.getPlayAction(),
                                 null,
                                 this,
                                 audioService.getClass());
      intent.putExtra("com.weltavik.sdfasfawetqads.extra.TRACK_INDEX", itemIndex);
      startService(intent);
      // Dropping the cached title view makes the next updateControls write the service's title.
      trackTitleView = null;
      // If not yet bound, binding with the same intent leads to onServiceConnected, which calls
      // updateControls.
      if (!serviceBound) {
        bindRequested = true;
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }
      else {
        updateControls();
      }
    }
  }

  private void setCurrentTime(final String time) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  private static String getAnalyticsEventName() {
    // Lowercases the type label, giving audio_event.
    return "Audio".toLowerCase() + "_event";
  }

  private String getTypeName(final int type) {
    String typeName = null;
    // Only the three RingtoneManager types are accepted; anything else throws
    // IllegalArgumentException, so callers pass only these.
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

  private void setTrackTitle(final String text) {
    // Stored before the view lookup so the text survives into onSaveInstanceState even when the
    // layout has no title view.
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  /**
   * Publishes an expander carrying only the playlist id, AUTOMATIC source, current modes and
   * activity class as the manager's current playlist, then starts the EXPAND action with the ids
   * of the four track resource arrays and asks for a save afterwards. The result reaches
   * PlaylistManagerReceiver as PLAYLIST_EXPANDED or ERROR, which ends the progress started here.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.weltavik.sdfasfawetqads.Audio282790.PlaylistManager.action.EXPAND",
                               null,
                               getApplicationContext(),
                               Audio282790_PlaylistManager.class);
    PlaylistExpander expander = new PlaylistExpander(this);
    expander.id = "Audio282790/playlist_768761_703316_282790";
    expander.source = PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.activityClass = getClass().getName();
    Audio282790_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio282790_track_files);
    intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio282790_track_titles);
    intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio282790_track_descriptions);
    intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio282790_track_types);
    intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME",
                    "Audio282790_playlist.json");
    intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startProgress();
  }

  /**
   * Creates the adapter on the first call and afterwards only swaps in the current playlist. It
   * then scrolls to the listIndex stored by savePreferences, or 0 if none was stored.
   */
  private void updateAdapter() {
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new PlaylistAdapter(this,
                                                    this,
                                                    this,
                                                    playlist,
                                                    R.layout.audio_list_row_audio282790));
      }
      else {
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        int listIndex = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(listIndex);
        }
      }
      // A pending auto-start plays track 0 only when the service is stopped, or paused on some
      // other playlist; the flag is cleared either way so it fires at most once.
      if (autoStartPending && (playlist != null) && (audioService != null)) {
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
          playTrack(0);
        }
        autoStartPending = false;
      }
    }
  }

  /**
   * Reads REPEAT_MODE with OFF as the default; the stored text goes through valueOf, so an unknown
   * name throws IllegalArgumentException. The playlist, service and OFF fallbacks only run if
   * getSharedPreferences returned null.
   */
  private RepeatMode getRepeatMode() {
    RepeatMode mode = null;
    SharedPreferences prefs = getSharedPreferences("com.weltavik.sdfasfawetqads.AudioActivity",
                                                   Context.MODE_PRIVATE);
    if (prefs != null) {
      mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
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
   * The stored preference decides, defaulting to SEQUENTIAL when nothing is stored. valueOf throws
   * IllegalArgumentException if the stored text is not a ShuffleMode name, so renaming a
   * constant breaks values already stored.
   */
  private ShuffleMode getShuffleMode() {
    ShuffleMode order = null;
    SharedPreferences prefs = getSharedPreferences("com.weltavik.sdfasfawetqads.AudioActivity",
                                                   Context.MODE_PRIVATE);
    if (prefs != null) {
      order = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                                                    ShuffleMode.SEQUENTIAL.name()));
    }
    if (order == null) {
      if (playlist != null) {
        order = playlist.shuffleMode;
      }
      else if (audioService != null) {
        order = audioService.getShuffleMode();
      }
      else {
        order = ShuffleMode.SEQUENTIAL;
      }
    }
    return order;
  }

  /**
   * Saves the first fully visible row, with -1 (no row fully visible) stored as 0, plus the
   * playlist's player state and current index, in this activity's own preferences. Called from
   * onPause and before a refresh.
   */
  private void savePreferences() {
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1) {
        listIndex = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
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
   * True only while the service is connected and holds a playlist isSameAs this one; it decides
   * whether controls act on the service or only on the local list.
   */
  private boolean isPlayingThisPlaylist() {
    return (audioService != null) && (playlist != null) &&
           playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * Before Android 6 there is no write-settings permission, so writing counts as allowed.
   */
  private boolean canWriteSettings() {
    boolean canWrite = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    }
    return canWrite;
  }

  /**
   * Without a TelephonyManager the device counts as a phone; PHONE_TYPE_NONE means no voice radio,
   * which hides the ringtone entry and blocks setting a ringtone.
   */
  private boolean isPhoneDevice() {
    TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return (telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Shows progress by expanding the refresh action view; before the menu exists the request is
   * recorded and replayed by onCreateOptionsMenu.
   */
  private void startProgress() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    }
    else {
      startProgressWhenReady = true;
    }
  }

  /**
   * Always clears the pending request, so a stop before the menu exists cancels a queued start.
   */
  private void stopProgress() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * Looks the seek bar up again on every call because onStop drops it. Controls are enabled only
   * while the service plays this playlist; then the bar's range is the track duration, position
   * and times are filled (-1 shown as 0:00), the once-a-second updater starts if playing, and
   * play/pause visibility follows the player.
   */
  private void updateControls() {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) {
      if ((audioService != null) && isPlayingThisPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          // Writes the service's title only when the cached view was dropped, so a newer broadcast
          // title is not overwritten on every refresh.
          if (trackTitleView == null) {
            setTrackTitle(audioService.getTitle());
          }
          int position = audioService.getPosition();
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
            setTotalTime(TimeFormatter.format(duration));
          }
          else {
            setTotalTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
        else {
          seekBar.setProgress(0);
        }
        // Only user drags seek, and only while the service still plays this playlist; the time
        // label follows the thumb either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onProgressChanged(final SeekBar arg0,
                                              final int progress,
                                              final boolean fromUser) {
            if (fromUser) {
              if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                  audioService.seekTo(progress);
                }
                setCurrentTime(TimeFormatter.format(progress));
              }
            }
          }

          @Override
          public final void onStartTrackingTouch(final SeekBar arg0) {}

          @Override
          public final void onStopTrackingTouch(final SeekBar arg0) {}
        });
        setPlayPauseVisible(audioService.isPlaying());
      }
      else {
        seekBar.setEnabled(false);
      }
    }
  }

  /**
   * Publishes the current playlist through the manager's static slot and starts the SAVE action
   * for the same file that loadPlaylist reads.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.weltavik.sdfasfawetqads.Audio282790.PlaylistManager.action.SAVE",
                               null,
                               this,
                               Audio282790_PlaylistManager.class);
    intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME",
                    "Audio282790_playlist.json");
    Audio282790_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  // Hands a freshly loaded playlist to the service, keeping the track the service is on.
  private void syncServicePlaylist(final Playlist newList) {
    if ((audioService != null) && (newList != null)) {
      Playlist listToService = audioService.getPlaylist();
      if (listToService != null) {
        Playlist.checkConsistency();
        // If the service's list already equals ours there is nothing to realign; if it holds a
        // different playlist altogether, the service is left untouched.
        if (!listToService.isEqualTo(playlist)) {
          if (!listToService.isSameAs(newList)) {
            return;
          }
          // Finds where the service's current track sits in the new list: its old index if that
          // slot still holds the same track, otherwise the item's position, then its URI. Example:
          // the service is on index 3, the track moved to 5 in the reloaded list, isSameTrack
          // fails, indexOf returns 5, and the new list's current index becomes 5.
          int indexToService = listToService.getCurrentIndex();
          if ((indexToService == -1) ||
               !AudioItem.isSameTrack(listToService.getItem(indexToService),
                                      audioService.getCurrentItem())) {
            AudioItem itemToService = audioService.getCurrentItem();
            if (itemToService != null) {
              indexToService = newList.indexOf(itemToService);
              if (indexToService == -1) {
                indexToService = newList.indexOfUri(itemToService.url);
              }
            }
            else {
              indexToService = -1;
            }
          }
          if (newList.isValidIndex(indexToService)) {
            newList.setCurrentIndex(indexToService);
          }
        }
        // The new list takes over the service's playback state.
        newList.playerState = audioService.getState();
      }
      // A service with no playlist gets the new list directly.
      audioService.setPlaylist(newList);
      audioService.startIndex = 0;
    }
  }

  /**
   * Posted when the asset cannot be opened, so the progress dialog closes and the info dialog
   * still opens with title and description only.
   */
  class AssetErrorRunnable implements Runnable {
    private AudioItem item;

    AssetErrorRunnable(final AudioItem item) {
      this.item = item;
    }

    @Override
    public final void run() {
      removeDialog(DIALOG_GETTING_TRACK_INFO);
      showTrackInfo(item, TrackInfo2.empty());
    }
  }

  /**
   * Posted when the progress dialog is prepared without a track; it only closes that dialog.
   */
  class NoTrackRunnable implements Runnable {
    @Override
    public final void run() {
      removeDialog(DIALOG_GETTING_TRACK_INFO);
    }
  }

  /**
   * Reconciles cache entries with the playlist off the main thread: it rechecks downloaded flags
   * against the files and, when the audio service is connected, restarts queued downloads, resets
   * stale PLAYING or STREAMING states and sets the current track's state from the player. activity
   * must be assigned before execute.
   */
  final class CacheCheckTask extends AsyncTask {
    Audio282790 activity;

    @Override
    protected final void onCancelled() {}

    @Override
    protected final Object doInBackground(final Object... params) {
      boolean changed = false;
      Playlist playlist = activity.playlist;
      AudioService audioService = activity.audioService;
      // Without a playlist or cache service nothing is checked and false is returned.
      if ((playlist != null) && (activity.cacheService != null)) {
        boolean deleteUnused = CacheSettings.shouldDeleteUnused();
        boolean resumeQueued = CacheSettings.shouldResumeQueued();
        if (audioService != null) {
          boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
          // For a different playlist the comparison is made against AudioItem.empty(), and the
          // current-track branch below is skipped anyway because isSamePlaylist is false.
          AudioItem audioItem = isSamePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
          // isCancelled is checked on every iteration, so onStop's cancel(true) ends the scan
          // early.
          for (int i = 0, count = playlist.size();
                i < count && !isCancelled();
                i++) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
              String cacheKey = item.url;
              boolean sameItem = item.matches(audioItem);
              if (activity.cacheService.hasItem(cacheKey)) {
                CacheItem cacheInfo = activity.cacheService.getCacheItem(cacheKey);
                boolean exists = cacheInfo.downloaded;
                if (exists) {
                  boolean shouldExist = false;
                  String path = null;
                  if (deleteUnused && (activity.cacheService != null) && (cacheKey != null) && (cacheKey.length() > 0)) {
                    path = activity.cacheService.getPath(cacheKey);
                    File file = new File(path);
                    shouldExist = file.exists();
                  }
                  if (!shouldExist) {
                    activity.cacheService.setDownloaded(cacheKey, false);
                    changed = true;
                  }
                }
                CacheItem.CacheState state = cacheInfo.state;
                // Queued downloads restart only when the setting allows it and the item is
                // cacheable and not live.
                if (resumeQueued && (state == CacheItem.CacheState.QUEUED)) {
                  if (item.isCacheable() && !item.type.isLive()) {
                    activity.cacheService.startDownload(cacheKey, false, false);
                  }
                }
                else {
                  // A PLAYING or STREAMING mark on any row other than the service's current track
                  // on this playlist is reset to STOPPED.
                  if ((state == CacheItem.CacheState.PLAYING) ||
                      (state == CacheItem.CacheState.STREAMING)) {
                    if (!isSamePlaylist || !sameItem) {
                      activity.cacheService.setStatus(cacheKey, CacheItem.CacheState.STOPPED);
                      changed = true;
                    }
                  }
                }
              }
              // The current track's state mirrors the player: STREAMING or PLAYING while playing,
              // PAUSED while paused; a stopped player leaves it unchanged.
              if (isSamePlaylist && sameItem) {
                if (audioService.isPlaying()) {
                  if (audioService.isStreaming()) {
                    activity.cacheService.setStatus(cacheKey, CacheItem.CacheState.STREAMING);
                    changed = true;
                  }
                  else {
                    activity.cacheService.setStatus(cacheKey, CacheItem.CacheState.PLAYING);
                    changed = true;
                  }
                }
                else if (audioService.isPaused()) {
                  activity.cacheService.setStatus(cacheKey, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        }
        else {
          // With no audio service only the downloaded flags are checked.
          for (int i = 0, count = playlist.size();
               i < count && !isCancelled();
               i++) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
              String cacheKey = item.url;
              if (activity.cacheService.hasItem(cacheKey)) {
                CacheItem cacheItem = activity.cacheService.getCacheItem(cacheKey);
                boolean exists = cacheItem.downloaded;
                if (exists) {
                  boolean shouldExist = false;
                  String path = null;
                  if (deleteUnused && (activity.cacheService != null) && (cacheKey != null) && (cacheKey.length() > 0)) {
                    path = activity.cacheService.getPath(cacheKey);
                    File file = new File(path);
                    shouldExist = file.exists();
                  }
                  if (!shouldExist) {
                    activity.cacheService.setDownloaded(cacheKey, false);
                    changed = true;
                  }
                }
              }
            }
          }
        }
      }
      else {
        if (playlist != null) {
          AudioCacheService service = activity.cacheService;
        }
        changed = false;
      }
      // Boxed flag read back in onPostExecute.
      return new Boolean(changed);
    }

    @Override
    protected final void onPostExecute(final Object result) {
      // Runs on the main thread; the list is redrawn only if something changed and the task was
      // not cancelled.
      Boolean changed = (Boolean)result;
      if (!isCancelled() && changed && (activity.recyclerView != null)) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  @Override
  public final void onItemClick(final int position) {
    // Negative positions, such as RecyclerView's -1 for no position, are ignored.
    if (position >= 0) {
      playTrack(position);
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
    }
  }

  @Override
  public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
    // Each entry uses its action as group id and the list position as item id, which
    // onContextItemSelected reads back. An invalid position adds nothing; a null item still gets a
    // header and the sound and share entries but no track-info entry.
    if ((playlist != null) && (playlist.isValidIndex(position))) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(CONTEXT_TRACK_INFO_ID, position, 0, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry appears only on devices with a phone radio.
      if (showRingtoneMenu && isPhoneDevice()) {
        menu.add(CONTEXT_RINGTONE_MENU_ID, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (showNotificationMenu) {
        menu.add(CONTEXT_NOTIFICATION_SOUND_MENU_ID, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (showAlarmMenu) {
        menu.add(CONTEXT_ALARM_SOUND_MENU_ID, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (showShareMenu) {
        menu.add(CONTEXT_SHARE_MENU_ID, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio282790_activity_title);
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
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onActivityResult(final int requestCode,
                                  final int resultCode,
                                  final Intent data) {
    // Only the write-settings screen is handled: if writing is now allowed and a request is
    // pending, it continues to the storage-permission step; otherwise the pending request is
    // dropped.
    switch (requestCode) {
      case REQUEST_WRITE_SETTINGS:
        if (canWriteSettings()) {
          if ((pendingRequestCode != -1) && (pendingItem != -1)) {
            requestRingtonePermission(pendingRequestCode, pendingItem);
          }
        }
        else {
          pendingRequestCode = -1;
          pendingItem = -1;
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
  public void onClick(final View v) {
    if (v != null) {
      int id = v.getId();
      // Play hands this activity's playlist to the service and starts it at the playlist's current
      // index, or 0 without a playlist.
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          Intent intent = new Intent(audioService.getPlayAction(),
                                     null,
                                     this,
                                     audioService.getClass());
          intent.putExtra("com.weltavik.sdfasfawetqads.extra.TRACK_INDEX",
                          playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.weltavik.sdfasfawetqads.extra.PLAYER_TYPE", 0);
          startService(intent);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(),
                                  null,
                                  this,
                                  audioService.getClass()));
        }
      }
      else if (id == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(),
                                  null,
                                  this,
                                  audioService.getClass()));
        }
      }
      else if (id == R.id.prev) {
        // When the service is not playing this playlist, previous and next only move the local
        // cursor and redraw the list, without starting playback.
        if (isPlayingThisPlaylist()) {
          startService(new Intent(audioService.getPrevAction(),
                                  null,
                                  this,
                                  audioService.getClass()));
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
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (id == R.id.next) {
        if (isPlayingThisPlaylist()) {
          startService(new Intent(audioService.getNextAction(),
                                  null,
                                  this,
                                  audioService.getClass()));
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
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (id == R.id.indicator_shuffle) {
        // The shuffle button toggles between the two modes, and the repeat button cycles OFF,
        // ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
        ShuffleMode mode = getShuffleMode();
        if (mode == ShuffleMode.SEQUENTIAL) {
          setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else {
          setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat) {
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
  public boolean onContextItemSelected(final MenuItem item) {
    boolean handled = false;
    // The item id carries the list position set in onCreateItemContextMenu; the group id selects
    // the action.
    int position = item.getItemId();
    if (position != -1) {
      switch (item.getGroupId()) {
        // Track info only records the item and shows the progress dialog; onPrepareDialog for that
        // dialog starts the loader.
        case CONTEXT_TRACK_INFO_ID:
          if (playlist != null) {
            AudioItem itemInfo = playlist.getItem(position);
            if (itemInfo != null) {
              itemInfo.type.isLive();
              trackInfoItem = itemInfo;
              showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
          handled = true;
          break;
        case CONTEXT_RINGTONE_MENU_ID:
          // Sound entries go straight to the storage-permission step when settings may be written,
          // otherwise through the write-settings screen first.
          if (showRingtoneMenu) {
            if (canWriteSettings()) {
              requestRingtonePermission(REQUEST_RINGTONE, position);
            }
            else {
              requestWriteSettingsPermission(REQUEST_RINGTONE, position);
            }
          }
          handled = true;
          break;
        case CONTEXT_NOTIFICATION_SOUND_MENU_ID:
          if (showNotificationMenu) {
            if (canWriteSettings()) {
              requestRingtonePermission(REQUEST_NOTIFICATION, position);
            }
            else {
              requestWriteSettingsPermission(REQUEST_NOTIFICATION, position);
            }
          }
          handled = true;
          break;
        case CONTEXT_ALARM_SOUND_MENU_ID:
          if (showAlarmMenu) {
            if (canWriteSettings()) {
              requestRingtonePermission(REQUEST_ALARM, position);
            }
            else {
              requestWriteSettingsPermission(REQUEST_ALARM, position);
            }
          }
          handled = true;
          break;
        case CONTEXT_SHARE_MENU_ID:
          if (showShareMenu) {
            Intent shareIntent = null;
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(position);
              if (audioItem != null) {
                // Share falls back to the app title when the item yields no text.
                String text = getNowPlayingText(audioItem);
                if (text.length() == 0) {
                  text = getString(R.string.listening_to,
                                   AppUtils.getTitle(this, fallbackLabel));
                }
                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
              }
              else {
                Toast.makeText(this,
                               R.string.error_could_not_get_selected_item,
                               Toast.LENGTH_LONG).show();
              }
            }
            else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (shareIntent != null) {
              startActivity(shareIntent);
            }
          }
          handled = true;
          break;
        case CONTEXT_STOP_MENU_ID:
          // Stop and pause act only when the tapped row is the current track of the playlist the
          // service is playing.
          if ((audioService != null) && (playlist != null) &&
               playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position)) {
            audioService.startIndex = 0;
            audioService.setAutoplay(false);
            startService(new Intent(audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass()));
          }
          handled = true;
          break;
        case CONTEXT_RESET_PROGRESS_MENU_ID:
          // Reset progress seeks the service to 0 if the row is playing and clears the cached
          // progress for its URI; the list is redrawn when anything changed.
          if ((audioService != null) && (playlist != null)) {
            boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) &&
                                                                    playlist.isCurrent(position);
            boolean modified =  false;
            if (isPlaying) {
              audioService.startIndex = 0;
              audioService.setAutoplay(false);
              audioService.seekTo(0);
              modified = true;
              if (cacheService != null) {
                cacheService.setProgress(playlist.getUri(position), 0);
              }
            }
            else {
              if (cacheService != null) {
                cacheService.setProgress(playlist.getUri(position), 0);
                modified = true;
              }
            }
            if (modified) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          handled = true;
          break;
        // Group 14 shares the play path.
        case 14:
        case CONTEXT_PLAY_MENU_ID:
          playTrack(position);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          handled = true;
          break;
        case CONTEXT_PAUSE_MENU_ID:
          if ((audioService != null) && (playlist != null)) {
            boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) &&
                                                                    playlist.isCurrent(position);
            if (isPlaying) {
              audioService.startIndex = 0;
              audioService.setAutoplay(false);
              startService(new Intent(audioService.getPauseAction(),
                                      null,
                                      this,
                                      audioService.getClass()));
            }
          }
          handled = true;
          break;
        // Caching needs a cacheable, non-live item; with the cache service bound it is called
        // directly, otherwise a DOWNLOAD intent starts the service with the URI and autoplay flag.
        // Cache-and-play below differs only in passing autoplay true.
        case CONTEXT_CACHE_MENU_ID:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if ((audioItem != null) && audioItem.isCacheable() &&
                 !audioItem.type.isLive()) {
              if (cacheService != null) {
                cacheService.startDownload(audioItem.url,
                                           false,
                                           false);
              }
              else {
                Intent intent = new Intent("com.weltavik.sdfasfawetqads.AudioCache.action.DOWNLOAD",
                                           null,
                                           getApplicationContext(),
                                           AudioCacheService.class);
                intent.putExtra("com.weltavik.sdfasfawetqads.extra.FROM_URI", audioItem.url);
                intent.putExtra("com.weltavik.sdfasfawetqads.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
          handled = true;
          break;
        case CONTEXT_CACHE_AND_PLAY_MENU_ID:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if ((audioItem != null) && audioItem.isCacheable() &&
                 !audioItem.type.isLive()) {
              if (cacheService != null) {
                cacheService.startDownload(audioItem.url,
                                           false,
                                           true);
              }
              else {
                Intent intent = new Intent("com.weltavik.sdfasfawetqads.AudioCache.action.DOWNLOAD",
                                           null,
                                           getApplicationContext(),
                                           AudioCacheService.class);
                intent.putExtra("com.weltavik.sdfasfawetqads.extra.FROM_URI", audioItem.url);
                intent.putExtra("com.weltavik.sdfasfawetqads.extra.AUTOPLAY", true);
                startService(intent);
              }
              getAnalyticsEventName();
              getActivityTitleForAnalytics();
            }
          }
          handled = true;
          break;
        case CONTEXT_CANCEL_CACHE_MENU_ID:
          if ((playlist != null) && (cacheService != null)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              cacheService.cancelDownload(audioItem.url);
            }
          }
          handled = true;
          break;
        case CONTEXT_DELETE_CACHE_MENU_ID:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              if (cacheService != null) {
                cacheService.deleteCachedFile(audioItem.url);
              }
              else {
                Intent intent = new Intent("com.weltavik.sdfasfawetqads.AudioCache.action.DELETE",
                                           null,
                                           getApplicationContext(),
                                           AudioCacheService.class);
                intent.putExtra("com.weltavik.sdfasfawetqads.extra.FROM_URI", audioItem.url);
                startService(intent);
              }
            }
          }
          handled = true;
          break;
      }
    }
    // Unrecognised groups and position -1 go to the superclass.
    return handled || super.onContextItemSelected(item);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Audio282790_activity_title);
    // Inflates the music controls into the stub; setInflatedId(-1), which is View.NO_ID, lets the
    // inflated root keep its own layout id.
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(-1);
      View inflatedView = stub.inflate();
      if (inflatedView == null) {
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
    ImageButton prev = (ImageButton)findViewById(R.id.prev);
    if (prev != null) {
      prev.setOnClickListener(this);
    }
    ImageButton next = (ImageButton)findViewById(R.id.next);
    if (next != null) {
      next.setOnClickListener(this);
    }
    ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setOnClickListener(this);
    }
    ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setOnClickListener(this);
    }
    // No null check here: the layout must contain R.id.recycler, and recyclerView is used
    // unchecked elsewhere too.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    boolean gettingTrackInfo = false;
    if (fallbackLabel == -1) {
      fallbackLabel = AppUtils.getThemeColor(this);
    }
    // Restores track-info and progress state; gettingTrackInfo is true when a fetch was pending or
    // the dialog was up, which makes the playlist load below use a max age of 0.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      gettingTrackInfo = (trackInfoItem != null) || showingTrackInfo;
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
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    autoStartPending = false;
    // When the manager is not already loading, an expandable playlist is loaded from the saved
    // file (max age 24 hours, or 0 while track info is involved) and arrives by broadcast;
    // otherwise the playlist is built at once from the resource arrays. If a load is under way, as
    // after recreation, only the flags are recomputed and progress is shown while expanding.
    if (!Audio282790_PlaylistManager.isLoading(this)) {
      playlistExpandable =
                        Playlist.isExpandable(this,
                                              R.array.Audio282790_track_types,
                                              R.array.Audio282790_track_files);
      if (playlistExpandable) {
        needRefresh = true;
        long maxAgeMillis = 86400000L;
        if (showingTrackInfo || gettingTrackInfo) {
          maxAgeMillis = 0;
        }
        loadPlaylist(maxAgeMillis);
      }
      else {
        PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio282790/playlist_768761_703316_282790";
        expander = expander.fromResources(this,
                                          R.array.Audio282790_track_files,
                                          R.array.Audio282790_track_titles,
                                          R.array.Audio282790_track_descriptions,
                                          R.array.Audio282790_track_types);
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClass = getClass().getName();
        playlist = expander.build();
        updateAdapter();
      }
    }
    else {
      if (savedInstanceState == null) {
        playlistExpandable =
                          Playlist.isExpandable(this,
                                                R.array.Audio282790_track_types,
                                                R.array.Audio282790_track_files);
        needRefresh = playlistExpandable;
      }
      if (Audio282790_PlaylistManager.isExpanding(this)) {
        startProgress();
      }
    }
    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadBanner(this, adContainer);
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }
    // Derives colors from the toolbar theme until onToolbarSwatchReady supplies a swatch color.
    applyColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(final int id) {
    Dialog dialog = null;
    switch (id) {
      case DIALOG_TRACK_INFO:
        // The inflated view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState
        // can reach its fields and scroll view.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        dialog = builder.setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                          @Override
                          public final void onClick(final DialogInterface dialog, final int which) {
                            showingTrackInfo = false;
                          }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                          @Override
                          public final void onCancel(final DialogInterface dialog) {
                            showingTrackInfo = false;
                          }
                        })
                        .create();
        break;
      case DIALOG_GETTING_TRACK_INFO:
        ProgressDialog progress = new ProgressDialog(this);
        dialog = progress;
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        // Cancelling the wait stops the loader and forgets the item, so the info dialog never
        // opens for it.
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(final DialogInterface dialog) {
            if (trackInfoLoader != null) {
              trackInfoLoader.cancel(true);
              trackInfoLoader = null;
              trackInfoItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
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

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (showShareAction) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      }
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    }
    else {
      menu.removeItem(R.id.share);
    }
    // The refresh item exists only for expandable playlists; finding it lets a progress request
    // made earlier start now.
    if (needRefresh) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startProgress();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Stops the info loader so it cannot post into a destroyed activity; unbinding already
    // happened in onStop.
    if (trackInfoLoader != null) {
      trackInfoLoader.cancel(true);
      trackInfoLoader = null;
    }
    trackInfoItem = null;
    if (blinkTimer != null) {
      blinkTimer.stop();
    }
    audioService = null;
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.share:
        String text = "";
        // Share text prefers the service's current track, skipping a title equal to the no_track
        // string and appending the URL for streams; otherwise the playlist's current item;
        // otherwise the app title.
        if ((audioService != null) && audioService.hasTrack()) {
          String title = audioService.getTitle();
          if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
            text = getString(R.string.listening_to, title);
          }
          AudioItem audioItem = audioService.getCurrentItem();
          if ((audioItem != null) && audioItem.isStream()) {
            if (text.length() > 0) {
              text += " ";
            }
            text += audioItem.url;
          }
        }
        else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
          text = getNowPlayingText(playlist.getCurrentItem());
        }
        if (text.length() == 0) {
          text = getString(R.string.listening_to, AppUtils.getTitle(this, fallbackLabel));
        }
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
        startActivity(shareIntent);
        handled = true;
        break;
      // Shuffle items leave handled false, so the superclass also receives them.
      case R.id.shuffle_mode_off:
        setShuffleMode(ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(ShuffleMode.SHUFFLE, null);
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
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(),
                                  null,
                                  this,
                                  audioService.getClass()));
        }
        handled = true;
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      // Refresh stores the scroll position first, then re-expands the playlist from the resource
      // arrays.
      case R.id.refresh:
        savePreferences();
        expandPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    super.onPause();
    savePreferences();
    retainedInstance = false;
  }

  @Override
  protected void onPrepareDialog(final int id, final Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case DIALOG_TRACK_INFO:
        // Runs on every showDialog: each section (artist, album, year, listener stats,
        // description) shows its heading, divider and text only when its text is non-empty.
        if (showingTrackInfo) {
          if (trackInfoView != null) {
            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
              if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                titleText.setText(trackInfoTitle);
              }
              else {
                titleText.setText(getString(R.string.track_has_no_title));
              }
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
              if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
              }
              if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
              }
              if (artistText != null) {
                artistText.setText(trackInfoArtist);
                artistText.setVisibility(View.VISIBLE);
              }
            }
            else {
              if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
              }
              if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
              }
              if (artistText != null) {
                artistText.setVisibility(View.GONE);
              }
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
              if (albumHeading != null) {
                albumHeading.setVisibility(View.VISIBLE);
              }
              if (albumLine != null) {
                albumLine.setVisibility(View.VISIBLE);
              }
              if (albumText != null) {
                albumText.setText(trackInfoAlbum);
                albumText.setVisibility(View.VISIBLE);
              }
            }
            else {
              if (albumHeading != null) {
                albumHeading.setVisibility(View.GONE);
              }
              if (albumLine != null) {
                albumLine.setVisibility(View.GONE);
              }
              if (albumText != null) {
                albumText.setVisibility(View.GONE);
              }
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
              if (yearHeading != null) {
                yearHeading.setVisibility(View.VISIBLE);
              }
              if (yearLine != null) {
                yearLine.setVisibility(View.VISIBLE);
              }
              if (yearText != null) {
                yearText.setText(trackInfoYear);
                yearText.setVisibility(View.VISIBLE);
              }
            }
            else {
              if (yearHeading != null) {
                yearHeading.setVisibility(View.GONE);
              }
              if (yearLine != null) {
                yearLine.setVisibility(View.GONE);
              }
              if (yearText != null) {
                yearText.setVisibility(View.GONE);
              }
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
              if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.VISIBLE);
              }
              if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.VISIBLE);
              }
              if (shoutcastText != null) {
                shoutcastText.setText(trackInfoShoutcast);
                shoutcastText.setVisibility(View.VISIBLE);
              }
            }
            else {
              if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.GONE);
              }
              if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.GONE);
              }
              if (shoutcastText != null) {
                shoutcastText.setVisibility(View.GONE);
              }
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
              if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.VISIBLE);
              }
              if (descriptionLine != null) {
                descriptionLine.setVisibility(View.VISIBLE);
              }
              if (descriptionText != null) {
                descriptionText.setText(trackInfoDescription);
                descriptionText.setVisibility(View.VISIBLE);
                // The scroll is posted so it runs after the dialog lays out the new text.
                final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                if (scrollview != null) {
                  scrollview.post(new Runnable() {
                    @Override
                    public final void run() {
                      scrollview.scrollTo(0, trackInfoScrollY);
                    }
                  });
                }
              }
            }
            else {
              if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.GONE);
              }
              if (descriptionLine != null) {
                descriptionLine.setVisibility(View.GONE);
              }
              if (descriptionText != null) {
                descriptionText.setVisibility(View.GONE);
              }
            }
          }
        }
        break;
      case DIALOG_GETTING_TRACK_INFO:
        if (trackInfoItem != null) {
          // Live items fetch stream metadata unless the URL matches lastBadHtml, in which case
          // empty info is shown at once. Other items read their details from a bundled asset
          // (under the playlist folder when one is set) or from the remote URL.
          boolean remote = trackInfoItem.type.isLive();
          if (remote) {
            if (isNotLastBadHtml(trackInfoItem.url)) {
              AudioItem info = trackInfoItem;
              trackInfoItem = info;
              Fetcher.FetchListener metadataCB = new Audio282790FetchListener(this, info);
              final MetadataTask metadataTask = new MetadataTask(metadataCB);
              trackInfoLoader = metadataTask;
              metadataTask.execute(new String[] { trackInfoItem.url });
            }
            else {
              showTrackInfo(trackInfoItem, TrackInfo2.empty());
            }
          }
          else {
            AudioItem info = trackInfoItem;
            trackInfoItem = info;
            TrackInfoListener infoCB = new Audio282790TrackInfoListener(this, info);
            if (trackInfoItem.isAsset()) {
              AssetInfoTask bgTask = new AssetInfoTask(infoCB);
              trackInfoLoader = bgTask;
              try {
                String name = trackInfoItem.url;
                String fileName = name;
                if ((playlist != null) && (playlist.folder != null) && !"".equals(playlist.folder)) {
                  fileName = playlist.folder + "/" + name;
                }
                // openFd throws IOException when the asset cannot be opened; the item is then
                // dropped and AssetErrorRunnable is posted.
                bgTask.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
              }
              catch (IOException e) {
                e.printStackTrace();
                trackInfoLoader = null;
                trackInfoItem = null;
                if (handler != null) {
                  handler.post(new AssetErrorRunnable(info));
                }
              }
            }
            else {
              RemoteInfoTask fileTask = new RemoteInfoTask(infoCB);
              trackInfoLoader = fileTask;
              fileTask.execute(new String[] { trackInfoItem.url });
            }
          }
        }
        else {
          // Posted rather than called directly, so the dialog is removed after the current
          // showDialog has finished.
          if (handler != null) {
            handler.post(new NoTrackRunnable());
          }
        }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(final Menu menu) {
    // Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
    // is prepared.
    MenuItem newMenuItem = menu.findItem(R.id.shuffle_mode);
    if (newMenuItem != null) {
      SubMenu newMenu = newMenuItem.getSubMenu();
      if (newMenu != null) {
        MenuItem selectedMenuItem = newMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ?
                                                                                 R.id.shuffle_mode_off :
                                                                                 R.id.shuffle_mode_on);
        if (selectedMenuItem != null) {
          selectedMenuItem.setChecked(true);
        }
      }
    }
    newMenuItem = menu.findItem(R.id.repeat_mode);
    if (newMenuItem != null) {
      SubMenu newMenu = newMenuItem.getSubMenu();
      if (newMenu != null) {
        int selectedMenuItemId = R.id.repeat_mode_off;
        switch (getRepeatMode()) {
          case OFF:
            selectedMenuItemId = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            selectedMenuItemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            selectedMenuItemId = R.id.repeat_mode_all;
            break;
          default:
            selectedMenuItemId = R.id.repeat_mode_off;
            break;
        }
        MenuItem selectedMenuItem = newMenu.findItem(selectedMenuItemId);
        if (selectedMenuItem != null) {
          selectedMenuItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(final int requestCode,
                                         final String[] permissions,
                                         final int[] grantResults) {
    // If request is cancelled, the result arrays are empty.
    switch (requestCode) {
      case REQUEST_RINGTONE:
        // pendingItem still holds the position stored before the request; it and the code are
        // cleared afterwards whatever the outcome.
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAsSound(pendingItem, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case REQUEST_NOTIFICATION:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAsSound(pendingItem, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case REQUEST_ALARM:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAsSound(pendingItem, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRequestCode = -1;
    pendingItem = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable playlists refresh: an already expanded list is expanded again and a saved
    // one is reloaded with a 24-hour max age; the banner is refreshed too.
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio282790_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(final Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainedInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);
    // Keys match the reads in onCreate. The scroll offset is read from the live view only while
    // the info dialog is showing.
    if (trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && (trackInfoView != null)) {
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
    outState.putBoolean("NeedRefreshAction", needRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    // Binds with the START action and player type 0; bindRequested stops a second bind before the
    // connection callback arrives.
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent intent = new Intent("com.weltavik.sdfasfawetqads.audio.action.START",
                                 null,
                                 this,
                                 AudioService.class);
      intent.putExtra("com.weltavik.sdfasfawetqads.extra.PLAYER_TYPE", 0);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      // cacheBound takes bindService's result, so a failed bind is not unbound in onStop.
      cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    // Receivers are created and registered once per start; onStop unregisters them and sets them
    // to null.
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
      IntentFilter filter = new IntentFilter("com.weltavik.sdfasfawetqads.Audio282790.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.weltavik.sdfasfawetqads.Audio282790.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.weltavik.sdfasfawetqads.Audio282790.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.weltavik.sdfasfawetqads.Audio282790.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.weltavik.sdfasfawetqads.Audio282790.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, filter);
      }
    }
    // Refreshes controls with whatever service state is known; the connection callback repeats
    // this once bound.
    updateControls();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Expandable playlists are saved unless the manager is already saving.
    if (playlistExpandable) {
      if (!Audio282790_PlaylistManager.isSaving(this)) {
        savePlaylist();
      }
    }
    if (cacheCheckTask != null) {
      cacheCheckTask.cancel(true);
      cacheCheckTask = null;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }
    // Unbinds if bound or a bind is pending, so a bind that has not yet connected is still
    // released.
    if (serviceBound || bindRequested) {
      unbindService(audioConnection);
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
    if (playlistReceiver != null) {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // Cached views are dropped so the next start looks them up again and updateControls rewrites
    // the title.
    trackTitleView = null;
    seekBar = null;
    stopProgress();
  }

  @Override
  protected void onToolbarSwatchReady(final int swatchBgColor, final int swatchFgColor) {
    // -1 means no background swatch; the foreground color is applied regardless, and -1 there
    // makes applyColors fall back to the toolbar theme.
    if (swatchBgColor != -1) {
      toolbarColor = swatchBgColor;
      LinearLayout topView = (LinearLayout)findViewById(R.id.music_controls);
      if (topView != null) {
        topView.setBackgroundColor(toolbarColor);
      }
    }
    applyColors(swatchFgColor);
  }

  @Override
  protected void onUserLeaveHint() {}

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      String actionName = intent.getAction();
      // Broadcasts are ignored unless the service is playing this activity's playlist.
      if (isPlayingThisPlaylist()) {
        if ("com.weltavik.sdfasfawetqads.broadcast.STATE_CHANGED".equals(actionName)) {
          String stateName = intent.getStringExtra("com.weltavik.sdfasfawetqads.extra.STATE");
          intent.getIntExtra("com.weltavik.sdfasfawetqads.extra.PLAYER_TYPE", 0);
          // valueOf throws for a missing or unknown state name.
          PlaybackState state = PlaybackState.valueOf(stateName);
          switch (state) {
            // Preparing and Playing start the blinking time label; Preparing also shows the title
            // and resets the time to 0:00.
            case Preparing:
              if (audioService != null) {
                setTrackTitle(audioService.getTitle());
              }
              setPlayPauseVisible(true);
              if ((blinkTimer != null) && (currentTimeView != null)) {
                blinkTimer.start();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTime("0:00");
              break;
            case Playing:
              updateControls();
              setPlayPauseVisible(true);
              if ((blinkTimer != null) && (currentTimeView != null)) {
                blinkTimer.start();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              break;
            case Paused:
              setPlayPauseVisible(false);
              if (blinkTimer != null) {
                blinkTimer.stop();
              }
              break;
            // Stopped resets the bar and time and blinks the label; the title is blanked unless it
            // already shows the no_track text.
            case Stopped:
              if (seekBar == null) {
                seekBar = (SeekBar)findViewById(R.id.seekbar);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTime("0:00");
              setPlayPauseVisible(false);
              if ((blinkTimer != null) && (currentTimeView != null)) {
                blinkTimer.start();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }
              break;
            default:
              break;
          }
          // Rows are redrawn after every state change so the list shows the new state.
          RecyclerView.Adapter adapter = (RecyclerView.Adapter)recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else if ("com.weltavik.sdfasfawetqads.broadcast.POSITION_CHANGED".equals(actionName)) {
          if (seekBar != null) {
            int position = intent.getIntExtra("com.weltavik.sdfasfawetqads.extra.SEEK_POSITION", 0);
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          }
        }
        else if ("com.weltavik.sdfasfawetqads.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(actionName)) {
          // An empty now-playing text shows the no_track string; a non-empty one is blanked while
          // the player is stopped and a title other than no_track is showing.
          String text = intent.getStringExtra("com.weltavik.sdfasfawetqads.extra.NOW_PLAYING_TEXT");
          String outputText = null;
          if ((text == null) || (text.length() == 0)) {
            outputText = getString(R.string.no_track);
          }
          else {
            outputText = text;
            if (audioService != null) {
              if (audioService.getState() == PlaybackState.Stopped) {
                if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                  outputText = "";
                }
              }
            }
          }
          setTrackTitle(outputText);
        }
        else if ("com.weltavik.sdfasfawetqads.broadcast.TRACK_CHANGED".equals(actionName)) {}
        else if ("com.weltavik.sdfasfawetqads.broadcast.ERROR".equals(actionName)) {
          String message = intent.getStringExtra("com.weltavik.sdfasfawetqads.extra.ERROR_MESSAGE");
          if (message != null) {
            setTrackTitle(message);
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {}
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      String action = intent.getAction();
      if ("com.weltavik.sdfasfawetqads.SetRingtoneService.RINGTONE_SET".equals(action)) {}
      else if ("com.weltavik.sdfasfawetqads.SetRingtoneService.ERROR".equals(action)) {}
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      String action = intent.getAction();
      if ("com.weltavik.sdfasfawetqads.Audio282790.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Measured before the playlist field is replaced, since it compares the service's list
        // with the old one: true when the service has no playlist or the same one.
        boolean playlistInService =
                          (audioService != null) &&
                          ((audioService.getPlaylist() == null) ||
                           audioService.getPlaylist().isSameAs(playlist));
        RepeatMode repeatMode = getRepeatMode();
        ShuffleMode order = getShuffleMode();
        // The manager hands the loaded list over through its static slot; the stored modes are
        // applied, the service is realigned, and the list, indicators and saved file are
        // refreshed.
        Playlist listFromService = Audio282790_PlaylistManager.getCurrentPlaylist();
        if (listFromService != null) {
          playlist = listFromService;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = order;
          syncServicePlaylist(playlist);
          updateAdapter();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          savePlaylist();
          // The service takes the new object when it held nothing or the previous version of this
          // playlist.
          if (playlistInService) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          updateControls();
          if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
              if (blinkTimer != null) {
                blinkTimer.stop();
              }
            }
          }
        }
      }
      else if ("com.weltavik.sdfasfawetqads.Audio282790.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                   .equals(action)) {
        // No usable saved file, so the playlist is expanded from the resource arrays instead.
        expandPlaylist();
      }
      else if ("com.weltavik.sdfasfawetqads.Audio282790.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                   .equals(action)) {
        // Same handover as PLAYLIST_LOADED but without a save, since the expand request already
        // asked for one, and the refresh progress ends here.
        boolean playlistInService =
                          (audioService != null) &&
                          ((audioService.getPlaylist() == null) ||
                           audioService.getPlaylist().isSameAs(playlist));
        RepeatMode repeatMode = getRepeatMode();
        ShuffleMode order = getShuffleMode();
        Playlist listFromService = Audio282790_PlaylistManager.getCurrentPlaylist();
        if (listFromService != null) {
          playlist = listFromService;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = order;
          syncServicePlaylist(playlist);
          updateAdapter();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          if (playlistInService) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        stopProgress();
      }
      else if ("com.weltavik.sdfasfawetqads.Audio282790.PlaylistManager.broadcast.PLAYLIST_SAVED"
                   .equals(action)) {}
      else if ("com.weltavik.sdfasfawetqads.Audio282790.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusName = intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          // valueOf throws for an unknown status name; only an expand failure ends the progress
          // indicator.
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            case ERROR_EXPANDING:
              stopProgress();
              break;
            default:
              break;
          }
        }
      }
    }
  }
}
