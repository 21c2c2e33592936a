/*
 * Shows a track list above a player bar; playback runs in a bound AudioService and caching in a
 * bound AudioCacheService. onStart binds both and registers three broadcast receivers, onStop
 * undoes all of it, and the service fields are set only once the connection callbacks fire. The
 * playlist comes from resource arrays or, when expandable, from Audio282752_PlaylistManager, which
 * answers through PlaylistManagerReceiver. Activity and service share Playlist objects via
 * setPlaylist, and isPlaylistActive decides whether service broadcasts and seeks touch this
 * screen. Track context menus set sounds after permission prompts, share, show info and drive
 * caching.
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
 * The activity is its own click listener for every player-bar button (onClick), and the adapter
 * reports row taps and context-menu creation back through onItemClick and onCreateItemContextMenu.
 */
public class Audio282752 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  /**
   * Ids for the legacy managed dialogs: D_TRACK_INFO is the finished info sheet,
   * D_TRACK_INFO_PROGRESS the spinner whose preparation starts the info fetch.
   */
  private static final int                    D_TRACK_INFO          = 2;
  private static final int                    D_TRACK_INFO_PROGRESS = 3;

  private static boolean                      firstLaunch    = true;
  protected LinearLayoutManager               layoutManager;
  protected RecyclerView                      recyclerView;
  private   String                            statusText;
  private   Playlist                          playlist;
  /**
   * Created on the UI thread with the activity, so runnables posted to it from task callbacks run
   * back on the UI thread.
   */
  private   final Handler                     handler        = new Handler();
  private   CacheSyncTask                     cacheSyncTask;
  /**
   * Set when a refresh animation is requested before the options menu exists; onCreateOptionsMenu
   * consumes it once refreshItem is available.
   */
  private   boolean                           startProgressWhenReady;
  private   SeekBar                           seekBar;
  private   ImageButton                       playButton;
  private   ImageButton                       pauseButton;
  private   TextView                          currentTimeView;
  private   TextView                          totalTimeView;
  /**
   * Tint for enabled player controls; applyThemeColors replaces it from the toolbar theme or the
   * toolbar swatch.
   */
  private   int                               activeColor    = -536870913;
  private   int                               inactiveColor  = -536870913;
  /**
   * Flipped on every blink tick, so the current-time label alternates between visible and
   * invisible.
   */
  private   boolean                           blinkVisible   = false;
  private   TextView                          trackTitleView;
  /**
   * Whether the options menu keeps its refresh item; true only for expandable playlists.
   */
  private   boolean                           needRefreshAction;
  private   MenuItem                          refreshItem;
  /**
   * When true, the next service connection or refreshList starts track 0; onCreate resets it to
   * false each time.
   */
  private   boolean                           pendingPlaylistRefresh;
  /**
   * The trackInfo fields hold the info sheet's content so onPrepareDialog can fill it and
   * onSaveInstanceState can carry it across recreation.
   */
  boolean                                     showingTrackInfo;
  String                                      trackInfoTitle;
  String                                      trackInfoAlbum;
  String                                      trackInfoArtist;
  String                                      trackInfoYear;
  String                                      trackInfoShoutcast;
  String                                      trackInfoDescription;
  int                                         trackInfoScrollY;
  private   View                              trackInfoView;
  /**
   * Item whose info is being fetched; non-null between choosing Track info and the result
   * arriving, and saved so a recreated activity restarts the fetch.
   */
  AudioItem                                   pendingTrackInfoItem;
  TrackInfoTask                               trackInfoTask;
  /**
   * Sound type (a Permissions value) and track index kept while a permission dialog or the
   * write-settings screen is open; -1 in either means nothing is pending.
   */
  private   int                               pendingPermissionType = -1;
  private   int                               pendingTrackIndex = -1;
  private   PlayerType                        playerType = PlayerType.STREAM;
  private   AudioCacheService                 cacheService;
  private   AudioService                      audioService;
  private   SetRingtoneReceiver               setRingtoneReceiver;
  private   PlaylistManagerReceiver           playlistManagerReceiver;
  private   AudioServiceReceiver              audioServiceReceiver;
  private   Toast                             toast          = null;
  /**
   * serviceBound is true once connected; serviceBinding is true from the bindService call until
   * onStop, so onStart does not bind a second time while a connection is still pending.
   */
  private   boolean                           serviceBound   = false;
  private   boolean                           serviceBinding = false;
  private   boolean                           cacheServiceBound;
  private   boolean                           playlistExpandable;
  private   boolean                           ringtoneMenuEnabled = true;
  private   boolean                           notificationMenuEnabled = true;
  private   boolean                           alarmMenuEnabled = true;
  private   boolean                           shareMenuEnabled = true;
  private   boolean                           shareActionEnabled = true;
  private   CacheSession                      cacheConnectionHelper;
  volatile  String                            lastBadHtml;
  private   boolean                           retainingInstance;
  private   int                               playerbarColor;
  /**
   * -1 until onCreate resolves it from the theme; later passed to AppUtils.getAppLabel for share
   * texts.
   */
  int                                         accentColorId = -1;
  private   int                               lastRotation = -1;

  /**
   * Connection to the playback service: takes the service from the binder, then reconciles
   * playlists so both sides work on the same object when they describe the same list.
   */
  private ServiceConnection playbackConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      ServiceBinder binder = (ServiceBinder)service;
      audioService = (AudioService)binder.serviceRef.get();
      serviceBound = true;
      // Runs before the playlist reconciliation below, so the seek bar reflects whatever the
      // service held at connect time.
      bindSeekBar();

      // A paused service has no moving position, so the time label stops blinking and stays as it
      // is.
      if (audioService.getState() == AudioService.PlaybackState.Paused)
        if (progressBlinker != null)
          progressBlinker.stop();

      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();

        // An empty service takes this activity's list without starting playback; a matching one is
        // adopted so both sides share one instance and the adapter redraws from it. A different
        // non-empty list is left alone, and isPlaylistActive stays false.
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        } else if (playlist.isSameAs(servicePlaylist)) {
          playlist = servicePlaylist;
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }

        // A refresh requested before the service was bound is carried out here by starting the
        // first track.
        if (pendingPlaylistRefresh) {
          playTrackAt(0);
          pendingPlaylistRefresh = false;
        }
      }
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg0) {
      serviceBound = false;
    }
  };

  /**
   * Connection to the cache service: selects this screen's cache file, then starts a
   * CacheSyncTask, which needs cacheService set and returns early without it.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      ServiceBinder binder = (ServiceBinder)service;
      cacheService = (AudioCacheService)binder.serviceRef.get();
      cacheServiceBound = true;
      cacheService.selectCache("Audio282752_cache.dat");
      cacheConnectionHelper = cacheService;
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = Audio282752.this;
      cacheSyncTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg0) {
      cacheServiceBound = false;
      cacheConnectionHelper = null;
    }
  };

  /**
   * Blink callback for the current-time label; it is started for Preparing, Stopped and Playing
   * states and stopped for Paused.
   */
  private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
    public final void run() {
      if (currentTimeView != null) {
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else
          currentTimeView.setVisibility(View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Polls the service position once per 1000 ms and reschedules itself only while the service
   * reports playing, so the loop ends on pause or stop.
   */
  private Runnable progressUpdater = new Runnable() {
    public final void run() {
      if (audioService != null && seekBar != null) {
        int currentTime = audioService.getPosition();
        // A position of -1 means the service has none, and the label then shows 0:00.
        if (currentTime != -1) {
          seekBar.setProgress(currentTime);
          setCurrentTimeText(TimeFormatter.format(currentTime));
        } else {
          seekBar.setProgress(currentTime);
          setCurrentTimeText("0:00");
        }
        if (audioService.isPlaying())
          seekBar.postDelayed(progressUpdater, 1000);
      }
    }
  };

  /**
   * Re-finds the seek bar on each call, because onStop drops the cached reference. The bar is
   * enabled only when the service is bound and is playing this activity's playlist; otherwise it
   * is disabled and all other fields are left alone.
   */
  private void bindSeekBar() {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlaylistActive()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          // The bar's range is the service duration, so progress values and seekTo positions are
          // in the same units the service reports.
          seekBar.setMax(audioService.getDuration());

          // trackTitleView is null after onStop or playTrackAt clears it, so the title is
          // refreshed from the service exactly in those cases.
          if (trackTitleView == null)
            setTrackTitle(audioService.getTrackTitle());

          int currentTime = audioService.getPosition();
          if (currentTime != -1) {
            seekBar.setProgress(currentTime);
            setCurrentTimeText(TimeFormatter.format(currentTime));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          // As with the position, a duration of -1 is shown as 0:00.
          int totalTime = audioService.getDuration();
          if (totalTime != -1)
            setTotalTimeText(TimeFormatter.format(totalTime));
          else
            setTotalTimeText("0:00");
          // Starts the polling loop in progressUpdater only when the service is playing at this
          // moment.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          public final void onStartTrackingTouch(SeekBar seekBar) {}
          public final void onStopTrackingTouch(SeekBar seekBar) {}

          // Only drags by the user are forwarded; progress set by code (progressUpdater,
          // receivers) reaches here with fromUser false and causes no seek.
          public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
              // While another playlist plays, a drag moves only the label and not the service.
              if (isPlaylistActive())
                audioService.seekTo(progress);

              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }
        });
        updatePlayPauseButtons(audioService.isPlaying());
      } else
        seekBar.setEnabled(false);
    }
  }

  /**
   * The shared test for whether this screen controls playback: true only when the service exists,
   * this activity has a playlist and the service's list isSameAs it.
   */
  private boolean isPlaylistActive() {
    return (audioService != null && playlist != null &&
        playlist.isSameAs(audioService.getPlaylist()));
  }

  /**
   * Looks the view up lazily and keeps it, so a layout without time_current turns the call into a
   * no-op.
   */
  private void setCurrentTimeText(String text) {
    if (currentTimeView == null)
      currentTimeView = (TextView)findViewById(R.id.time_current);
    if (currentTimeView != null)
      currentTimeView.setText(text);
  }

  private void setTotalTimeText(String text) {
    if (totalTimeView == null)
      totalTimeView = (TextView)findViewById(R.id.time_total);
    if (totalTimeView != null)
      totalTimeView.setText(text);
  }

  /**
   * Shows exactly one of the two buttons: pause only when playing and isPlaylistActive is true,
   * play otherwise. For example a service playing another list passes playing true, but the play
   * button stays visible.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean active = (playing && isPlaylistActive());
    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null) {
      if (active)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    }
    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null) {
      if (active)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * Maps a RingtoneManager type to its label for toasts; any other value throws
   * IllegalArgumentException.
   */
  private String getSoundTypeName(int soundType) {
    String name;
    switch (soundType) {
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
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }
    return name;
  }

  /**
   * These values serve three roles at once: the type argument of applySoundPermission, the request
   * code of the storage permission request, and the context-menu group id matched in
   * onContextItemSelected.
   */
  static class Permissions {
    static final int RINGTONE         = 1;
    static final int NOTIFICATION     = 2;
    static final int ALARM            = 3;
  }

  /**
   * Negative indexes from the adapter are ignored.
   */
  @Override
  public final void onItemClick(int trackIndex) {
    if (trackIndex >= 0) {
      playTrackAt(trackIndex);
      getEventName();
      getActivityTitleForAnalytics();
    }
  }

  /**
   * Second step of setting a sound, reached once settings may be written. Without storage write
   * permission it requests it (with a rationale dialog first when the platform asks for one) using
   * type as the request code, and onRequestPermissionsResult finishes the job. With the permission
   * already held it applies the sound at once and clears the pending values.
   */
  private void applySoundPermission(final int type, int trackIndex) {
    // Stored first so that the dialog callbacks and onRequestPermissionsResult can find the
    // request after this method returns.
    pendingPermissionType = type;
    pendingTrackIndex = trackIndex;

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            // showConfirmDialog installs this one listener on both buttons, so the button id
            // decides between requesting and abandoning the request.
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                // Reads the field rather than the type parameter; both hold the same value unless
                // another request replaced it while the dialog was open.
                ActivityCompat.requestPermissions(Audio282752.this, permissions, pendingPermissionType);
                break;
              default:
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
          }
        };
        showConfirmDialog(getString(R.string.file_save_permission_request), positiveListener, cancelListener);
      } else {
        String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
        ActivityCompat.requestPermissions(this, permissions, type);
      }
    } else {
      // A type outside the three Permissions values matches no case and only clears the pending
      // values.
      switch (type) {
        case Permissions.RINGTONE:
          setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case Permissions.NOTIFICATION:
          setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case Permissions.ALARM:
          setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingPermissionType = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * First step for devices where settings may not be written: a confirm dialog leads to the system
   * write-settings screen for this package, and onActivityResult resumes with the stored type and
   * index.
   */
  private void requestWriteSettingsPermission(int type, int trackIndex) {
    pendingPermissionType = type;
    pendingTrackIndex = trackIndex;

    DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.weltavik.sdfasfawetqads"));
            // Request code 50 is the value onActivityResult checks for.
            startActivityForResult(intent, 50);
            break;
          default:
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
            break;
        }
      }
    };

    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog) {
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
      }
    };

    showConfirmDialog(getString(R.string.write_settings_permission_request),
        positiveListener, cancelListener);
  }

  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener) {
    // The same listener is installed on the OK and Cancel buttons; it tells them apart by the
    // button id.
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Before API level 23 (M) there is no runtime write-settings check, so true is returned.
   */
  private boolean canWriteSettings() {
    boolean canWrite = true;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      canWrite = Settings.System.canWrite(this);

    return canWrite;
  }

  /**
   * Checks, in order, mounted external storage, a playlist, a valid item, that the item is not
   * live, and telephony for ringtones; each failure shows its own toast. On success the item,
   * playlist folder and type go to SetRingtoneService, which reports back by broadcast to
   * SetRingtoneReceiver.
   */
  private void setTrackAsSound(int trackIndex, int type) {
    String externalStorageState = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
      if (playlist != null) {
        AudioItem item = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
        if (item != null) {
          if (item.type.isLive())
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG)
                .show();
          else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                .show();
          else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.weltavik.sdfasfawetqads.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.weltavik.sdfasfawetqads.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.weltavik.sdfasfawetqads.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
        } else
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
              .show();
      } else
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
            .show();
    } else
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG)
          .show();
  }

  /**
   * A missing TelephonyManager counts as telephony present; only a reported PHONE_TYPE_NONE
   * returns false.
   */
  private boolean hasTelephony() {
    TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * False for a null URL or for the URL stored in lastBadHtml, so a live stream recorded there
   * skips the metadata fetch.
   */
  private boolean isDifferentFromLastHtml(String theHtml) {
    return theHtml != null && !theHtml.equals(lastBadHtml);
  }

  /**
   * Delivers the result of a track info fetch, possibly from a background callback; the work is
   * posted to the UI-thread handler. Null info or the object TrackInfo2.empty() returns gives just
   * the item title with no listener statistics.
   */
  void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
    // The fetch is over, so its task and pending item are cleared; a recreation from here on will
    // not restart it.
    trackInfoTask = null;
    pendingTrackInfoItem = null;

    Handler h = handler;
    if (h != null)
      h.post(new Runnable() {
        public final void run() {
          removeDialog(D_TRACK_INFO_PROGRESS);
          String title;
          String shoutcast;
          if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
            title = item.title;
            shoutcast = "";
          } else {
            String CR = System.getProperty("line.separator");
            // A non-empty description follows the title after a blank line, e.g. title "A" and
            // description "B" give "A", an empty line, then "B".
            if (trackInfo.getDescription().length() > 0)
              title = item.title + CR + CR + trackInfo.getDescription();
            else
              title = item.title;
            // A non-zero online flag selects the online wording; the five statistic lines are
            // joined with the platform line separator.
            int status = (trackInfo.online != 0 ?
                R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcast = getString(status) + CR +
                getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + CR +
                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + CR +
                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + CR +
                getString(R.string.metadata_bitrate, trackInfo.bitrate);
          }

          trackInfoTitle = title;
          trackInfoShoutcast = shoutcast;
          // Artist, album and year are emptied so onPrepareDialog hides those sections for this
          // result.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          // A new result starts at the top; a saved scroll offset only applies when the activity
          // is recreated while the sheet is open.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(D_TRACK_INFO);

          isDifferentFromLastHtml(item.url);
        }
      });
  }

  /**
   * Returning from the write-settings screen: permission is re-checked with canWriteSettings and
   * resultCode is not consulted. With permission, the stored request continues in
   * applySoundPermission; without it the request is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingPermissionType != -1 && pendingTrackIndex != -1)
          applySoundPermission(pendingPermissionType, pendingTrackIndex);
      } else {
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, intent);
  }

  /**
   * The request code is the Permissions type given to requestPermissions, and a grant sets the
   * sound for the stored track index.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case Permissions.RINGTONE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case Permissions.NOTIFICATION:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case Permissions.ALARM:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // Pending values are cleared for every request code, including those passed to the superclass.
    pendingPermissionType = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Builds the player bar and list, restores saved UI state, then obtains the playlist in one of
   * three ways: from resources right away, through a load request to the playlist manager, or by
   * waiting for a load already in progress.
   */
  @Override
  public void onCreate(Bundle instanceState) {
    super.onCreate(instanceState);

    setToolbarTitle(R.string.Audio282752_activity_title);

    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // With NO_ID the inflated root keeps the id given in its layout file instead of being
      // assigned one.
      stub.setInflatedId(View.NO_ID);
      View view = stub.inflate();
      if (view == null)
        stub.setVisibility(View.GONE);
    }

    // The same activity handles all six buttons in onClick, dispatching on the view id.
    if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null) playButton.setOnClickListener(this);
    if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null) pauseButton.setOnClickListener(this);

    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null) prevButton.setOnClickListener(this);
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null) nextButton.setOnClickListener(this);
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) shuffleButton.setOnClickListener(this);
    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null) repeatButton.setOnClickListener(this);

    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (accentColorId == -1)
      accentColorId = AppUtils.getThemeColor(this);

    boolean getTrackInfo = false;
    // Restores the values written in onSaveInstanceState; key strings must match on both sides.
    if (instanceState != null) {
      showingTrackInfo = instanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = instanceState.getString("LastBad7Html");
      pendingTrackInfoItem = instanceState.getParcelable("GettingTrackInfo");
      // Info is wanted again if a fetch was in progress or the sheet was showing when state was
      // saved.
      if (pendingTrackInfoItem != null)
        getTrackInfo = true;
      else
        getTrackInfo = showingTrackInfo;
      trackInfoTitle = instanceState.getString("TrackInfoTitle");
      trackInfoAlbum = instanceState.getString("TrackInfoAlbum");
      trackInfoArtist = instanceState.getString("TrackInfoArtist");
      trackInfoYear = instanceState.getString("TrackInfoYear");
      trackInfoShoutcast = instanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = instanceState.getString("TrackInfoDescription");
      trackInfoScrollY = instanceState.getInt("TrackInfoScrollY", 0);
      statusText = instanceState.getString("StatusText");
      // The restored title goes straight to the label so it appears before the service reconnects.
      if (statusText != null)
        setTrackTitle(statusText);
      startProgressWhenReady = instanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = instanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = instanceState.getBoolean("PlaylistIsExpandable");
    }

    pendingPlaylistRefresh = false;
    // When no load is running, an expandable playlist is requested from the manager and a fixed
    // one is built synchronously from the resource arrays.
    if (!Audio282752_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio282752_track_types, R.array.Audio282752_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // The saved file is accepted if up to 86400000 ms (24 hours) old; when track info is
        // showing or being fetched a max age of 0 is sent instead.
        long maxAge = (!showingTrackInfo && !getTrackInfo) ? 86400000L : 0L;
        loadPlaylist(maxAge);
      } else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The same id and resource arrays are used in expandPlaylist, so both paths describe the
        // same list.
        expander.id = "Audio282752/playlist_768761_703316_282752";
        Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio282752_track_files,
            R.array.Audio282752_track_titles, R.array.Audio282752_track_descriptions, R.array.Audio282752_track_types);
        resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceExpander.shuffleMode = getShuffleMode();
        resourceExpander.repeatMode = getRepeatMode();
        resourceExpander.activityClass = getClass().getName();
        playlist = resourceExpander.build();
        refreshList();
      }
    } else {
      // A load is already running, so its result arrives later through PlaylistManagerReceiver;
      // expandability is recomputed only on a fresh start, since a restore already carried it.
      if (instanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio282752_track_types, R.array.Audio282752_track_files);
        needRefreshAction = playlistExpandable;
      }
      // Shows the refresh spinner if the manager is mid-expansion; before the menu exists this
      // only sets startProgressWhenReady.
      if (Audio282752_PlaylistManager.isExpanding(this))
        startRefreshAnimation();
    }
    // Volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    final LinearLayout aboutLayoutAds = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.showBanner(this, aboutLayoutAds);

    WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    // -1 asks applyThemeColors to derive the tint from the toolbar theme.
    applyThemeColors(-1);
  }

  /**
   * Creates the adapter on the first call and later only swaps its playlist, then scrolls to the
   * index savePosition stored.
   */
  private void refreshList() {
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio282752));
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
          adapter.setPlaylist(playlist);
      }

      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        int listIndex = prefs.getInt("listIndex", 0);
        if (layoutManager != null)
          layoutManager.scrollToPosition(listIndex);
      }

      // A pending refresh starts track 0 if the service is stopped, or is paused on a different
      // list; && binds tighter than ||, so the list comparison applies to the paused case only.
      if (pendingPlaylistRefresh && playlist != null && audioService != null) {
        boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !sameAsService)
          playTrackAt(0);
        pendingPlaylistRefresh = false;
      }
    }
  }

  /**
   * -1 means derive the active tint from the toolbar theme, keeping the previous value if that
   * attribute is not set; any other value is used as is. The inactive tint is derived from the
   * active one.
   */
  private void applyThemeColors(int color) {
    if (color == -1) {
      int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
        activeColor = ThemeUtils.getControlColor(ThemeUtils.obtainTheme(this, toolbarTheme));
    } else
      activeColor = color;

    inactiveColor = activeColor;
    int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
    if (theme != 0)
      inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, theme), activeColor);

    ImageView play = (ImageView)findViewById(R.id.play);
    if (play != null)
      play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    ImageView pause = (ImageView)findViewById(R.id.pause);
    if (pause != null)
      pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    TextView trackTitle = (TextView)findViewById(R.id.track_title);
    if (trackTitle != null)
      trackTitle.setTextColor(activeColor);
    TextView timeCurrent = (TextView)findViewById(R.id.time_current);
    if (timeCurrent != null)
      timeCurrent.setTextColor(activeColor);
    ImageView prev = (ImageView)findViewById(R.id.prev);
    if (prev != null)
      prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    ImageView next = (ImageView)findViewById(R.id.next);
    if (next != null)
      next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    // Shuffle and repeat start in the inactive tint; updateShuffleIndicator and
    // updateRepeatIndicator recolor them by mode.
    ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffle != null)
      shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeat != null)
      repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    TextView timeTotal = (TextView)findViewById(R.id.time_total);
    if (timeTotal != null)
      timeTotal.setTextColor(activeColor);
  }

  /**
   * A background of -1 leaves the player bar color as it is; the foreground goes to
   * applyThemeColors, where -1 again means the theme tint.
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    if (backgroundColor != -1) {
      playerbarColor = backgroundColor;
      LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
      if (controls != null)
        controls.setBackgroundColor(playerbarColor);
    }
    applyThemeColors(foregroundColor);
  }

  /**
   * Reads the mode name stored by setRepeatMode, defaulting to OFF; the preferences file is shared
   * by name with getShuffleMode and setShuffleMode. Enum valueOf throws on a name that is not a
   * constant.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode result = null;
    SharedPreferences prefs = getSharedPreferences("com.weltavik.sdfasfawetqads.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null)
      result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    // Reached only when no preferences object was returned; falls back to the playlist, then the
    // service, then OFF.
    if (result == null) {
      if (playlist != null)
        result = playlist.repeatMode;
      else if (audioService != null)
        result = audioService.getRepeatMode();
      else
        result = Playlist.RepeatMode.OFF;
    }
    return result;
  }

  /**
   * ONE_TRACK gets its own icon; ALL_TRACKS and OFF share the repeat icon and differ only in tint.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
    if (indicator != null) {
      switch (mode) {
        case ONE_TRACK:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        case OFF:
        default:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Same lookup as getRepeatMode, under the key "PLAYLIST_MODE" with SEQUENTIAL as the default.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode result = null;
    SharedPreferences prefs = getSharedPreferences("com.weltavik.sdfasfawetqads.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null)
      result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    if (result == null) {
      if (playlist != null)
        result = playlist.shuffleMode;
      else if (audioService != null)
        result = audioService.getShuffleMode();
      else
        result = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return result;
  }

  /**
   * SHUFFLE only retints and keeps whatever drawable the button already shows.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      switch (mode) {
        case SHUFFLE:
          shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        case SEQUENTIAL:
        default:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Applies the mode to the local list and to the service's list, reshuffling on SHUFFLE, then
   * updates the indicator, persists the name and shows the optional toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
        playlist.shuffle();
    }

    Playlist servicePlaylist = null;
    if (audioService != null)
      servicePlaylist = audioService.getPlaylist();
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        // The service's list is shuffled only when there is no local list or hasSameTracks reports
        // false for it.
        if (playlist == null || servicePlaylist.hasSameTracks(playlist) == false)
          servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(shuffleMode);

    SharedPreferences prefs = getSharedPreferences("com.weltavik.sdfasfawetqads.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
        // commit writes synchronously, so a getShuffleMode call right after sees the new value.
        prefsEditor.commit();
      }
    }

    if (toast != null && toast.length() > 0)
      showToast(toast);
  }

  /**
   * Pushes the mode to the service and the local list, then persists it under REPEAT_MODE, the key
   * getRepeatMode reads.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
    if (audioService != null)
      audioService.setRepeatMode(mode);
    if (playlist != null)
      playlist.repeatMode = mode;
    updateRepeatIndicator(mode);

    SharedPreferences prefs = getSharedPreferences("com.weltavik.sdfasfawetqads.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString("REPEAT_MODE", mode.name());
        prefsEditor.commit();
      }
    }

    if (toast != null && toast.length() > 0)
      showToast(toast);
  }

  /**
   * Stores the first fully visible row for refreshList to scroll back to, plus the playlist's
   * player state and current index.
   */
  private void savePosition() {
    if (layoutManager == null)
      return;

    int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
    // -1 means no row is fully visible, for example an empty list; 0 is stored instead.
    if (firstPos == -1) {
      firstPos = 0;
    }

    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putInt("listIndex", firstPos);
        if (playlist != null) {
          prefsEditor.putString("playerState", playlist.playerState.name());
          prefsEditor.putInt("currentTrack", playlist.currentIndex());
        }
        prefsEditor.commit();
      }
    }
  }

  /**
   * Position is saved on every pause so a later refreshList can restore the scroll.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePosition();
    retainingInstance = false;
  }

  /**
   * Cancels a running info fetch and stops the blinker so neither acts on a destroyed activity.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackInfoItem = null;
    if (progressBlinker != null)
      progressBlinker.stop();
    audioService = null;
  }

  /**
   * Mirrors playback broadcasts onto the player bar, but only while isPlaylistActive is true, so a
   * service playing another list leaves this screen unchanged.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (isPlaylistActive()) {
        if ("com.weltavik.sdfasfawetqads.broadcast.STATE_CHANGED".equals(action)) {
          String state = intent.getStringExtra("com.weltavik.sdfasfawetqads.extra.STATE");
          intent.getIntExtra("com.weltavik.sdfasfawetqads.extra.PLAYER_TYPE", 0);
          // valueOf throws if the STATE extra is missing or names no PlaybackState constant.
          switch (AudioService.PlaybackState.valueOf(state)) {
            // A new track is starting: take its title, show pause, and reset the bar and label to
            // zero.
            case Preparing:
              if (audioService != null)
                setTrackTitle(audioService.getTrackTitle());
              updatePlayPauseButtons(true);
              if (progressBlinker != null && currentTimeView != null) {
                progressBlinker.start();
                currentTimeView.setVisibility(View.VISIBLE);
              }

              if (seekBar != null) seekBar.setProgress(0);
              setCurrentTimeText("0:00");
              break;
            case Stopped:
              // The bar may have been dropped by onStop, so it is looked up again here.
              if (seekBar == null)
                seekBar = (SeekBar)findViewById(R.id.seekbar);
              if (seekBar != null)
                seekBar.setProgress(0);
              setCurrentTimeText("0:00");

              updatePlayPauseButtons(false);
              if (progressBlinker != null && currentTimeView != null) {
                progressBlinker.start();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              // A stopped player clears the title unless it is already the "no track" text.
              if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                setTrackTitle("");
              break;
            case Playing:
              // Re-reads duration, position and title from the service and restarts progress
              // polling.
              bindSeekBar();
              updatePlayPauseButtons(true);
              if (progressBlinker != null && currentTimeView != null) {
                progressBlinker.start();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              break;
            case Paused:
              updatePlayPauseButtons(false);
              if (progressBlinker != null)
                progressBlinker.stop();
              break;
            default:
              break;
          }
          // Every state change redraws all rows, since row appearance can depend on the playing
          // state.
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
          String text = intent.getStringExtra("com.weltavik.sdfasfawetqads.extra.NOW_PLAYING_TEXT");

          // An empty text becomes the "no track" label. While stopped, an incoming text replaces a
          // real title with "" instead, matching the Stopped branch above.
          if (text == null || text.length() == 0)
            text = getString(R.string.no_track);
          else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
              text = "";
          }

          setTrackTitle(text);
        } else if ("com.weltavik.sdfasfawetqads.broadcast.TRACK_CHANGED".equals(action)) {
          // Nothing to do
        } else if ("com.weltavik.sdfasfawetqads.broadcast.ERROR".equals(action)) {
          String message = intent.getStringExtra("com.weltavik.sdfasfawetqads.extra.ERROR_MESSAGE");
          if (message != null)
            setTrackTitle(message);
        }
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
   * Marks a configuration change in progress; onPause clears the flag again.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Writes the keys onCreate reads back; the info sheet's scroll offset is captured only while the
   * sheet exists and is showing.
   */
  @Override
  public void onSaveInstanceState(Bundle instanceState) {
    super.onSaveInstanceState(instanceState);

    if (pendingTrackInfoItem != null)
      instanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    instanceState.putString("LastBad7Html", lastBadHtml);

    instanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        instanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    instanceState.putString("TrackInfoTitle", trackInfoTitle);
    instanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    instanceState.putString("TrackInfoArtist", trackInfoArtist);
    instanceState.putString("TrackInfoYear", trackInfoYear);
    instanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    instanceState.putString("TrackInfoDescription", trackInfoDescription);
    instanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    instanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    instanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    instanceState.putString("StatusText", statusText);
  }

  /**
   * Builds the managed dialogs once; the platform caches them by id, and onPrepareDialog fills in
   * their content on each show.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;

    switch (id) {
      case D_TRACK_INFO:
        LayoutInflater inflater = LayoutInflater.from(Audio282752.this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(Audio282752.this)
            .setCancelable(true)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              public final void onClick(DialogInterface dialog, int which) {
                // Closing the sheet either way clears the flag, so it is not saved and reopened on
                // recreation.
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              public final void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create()
        ;
        break;
      case D_TRACK_INFO_PROGRESS:
        ProgressDialog d = new ProgressDialog(Audio282752.this);
        dialog = d;
        d.setMessage(getString(R.string.getting_track_info));
        d.setIndeterminate(true);
        d.setOnCancelListener(new DialogInterface.OnCancelListener() {
          // Cancelling the spinner stops the fetch, and removeDialog discards the cached dialog so
          // the next show prepares, and fetches, afresh.
          public final void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              removeDialog(D_TRACK_INFO_PROGRESS);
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
   * For the info sheet, fills each section and hides its heading, divider and text when the value
   * is null or empty. For the spinner, starts the fetch for pendingTrackInfoItem, so every
   * showDialog of it begins a new fetch.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == D_TRACK_INFO) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView t;

        t = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (t != null) {
          // An empty title falls back to the "no title" string; the other sections are hidden
          // instead.
          if (trackInfoTitle != null && trackInfoTitle.length() > 0)
            t.setText(trackInfoTitle);
          else
            t.setText(getString(R.string.track_has_no_title));
        }

        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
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

        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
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

        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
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

        View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View line = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (line != null)
            line.setVisibility(View.VISIBLE);
          if (text != null) {
            text.setText(trackInfoShoutcast);
            text.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (line != null)
            line.setVisibility(View.GONE);
          if (text != null)
            text.setVisibility(View.GONE);
        }

        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        text = (TextView)trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (line != null)
            line.setVisibility(View.VISIBLE);
          if (text != null) {
            text.setText(trackInfoDescription);
            text.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Posted so the saved offset applies after the text has been laid out.
              scrollView.post(new Runnable() { public final void run() {
                scrollView.scrollTo(0, trackInfoScrollY);
              }});
            }
          }
        } else {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (line != null)
            line.setVisibility(View.GONE);
          if (text != null)
            text.setVisibility(View.GONE);
        }
      }
    } else if (id == D_TRACK_INFO_PROGRESS) {
      final AudioItem currentItem = pendingTrackInfoItem;
      if (currentItem != null) {
        // Live streams use a MetadataTask, except when the URL equals lastBadHtml, where empty
        // info is shown at once.
        if (currentItem.type.isLive()) {
          if (isDifferentFromLastHtml(currentItem.url)) {
            pendingTrackInfoItem = currentItem;
            MetadataTask task = new MetadataTask(new Audio282752FetchListener(this, currentItem));
            trackInfoTask = task;
            task.execute(new String[] { currentItem.url });
          } else
            showTrackInfo(currentItem, TrackInfo2.empty());
        } else {
          pendingTrackInfoItem = currentItem;
          // Stored tasks must be cancelled in onDestroy or on spinner cancel; the callback
          // forwards the result through Audio282752TrackInfoListener.
          Callback callback = new Callback() {
            public final void onFinish(Object info) {
              new Audio282752TrackInfoListener(Audio282752.this, currentItem).onTrackInfo((TrackInfo) info);
            }
          };

          if (currentItem.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(callback);
            trackInfoTask = task;
            try {
              String url = currentItem.url;
              String folder = playlist != null ? playlist.folder : null;
              // Assets live under the playlist folder when one is set, e.g. folder "audio" and url
              // "a.mp3" open "audio/a.mp3"; otherwise the url is the asset path.
              String path = (folder != null && !"".equals(folder)) ? folder + "/" + url : url;
              task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            } catch(IOException e) {
              e.printStackTrace();
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              Handler h = handler;
              if (h != null)
                h.post(new Runnable() { public final void run() { showTrackInfo(currentItem, null); }});
            }
          } else {
            RemoteInfoTask task = new RemoteInfoTask(callback);
            trackInfoTask = task;
            task.execute(new String[] { currentItem.url });
          }
        }
      } else {
        // With no item to fetch, the spinner is removed by a posted runnable, which runs after
        // this prepare call returns.
        Handler h = handler;
        if (h != null)
          h.post(new Runnable() { public final void run() { removeDialog(D_TRACK_INFO_PROGRESS); }});
      }
    }
  }

  /**
   * On returning to a stopped activity with an expandable list, an EXPANDED status triggers a new
   * expansion and SAVED a load accepting files up to 24 hours old.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdManager.resume();
      PlaylistStatus status = Audio282752_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED)
        expandPlaylist();
      else if (status == PlaylistStatus.SAVED)
        loadPlaylist(86400000L);
    }
  }

  /**
   * Binds the playback service unless bound or binding, binds the cache service, registers the
   * three receivers once each, and sets up the seek bar, which stays disabled until the playback
   * connection arrives.
   */
  @Override
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent bindIntent = new Intent("com.weltavik.sdfasfawetqads.audio.action.START", null, this, AudioService.class);
      bindIntent.putExtra("com.weltavik.sdfasfawetqads.extra.PLAYER_TYPE", 0);
      // The connection callback, not this call, sets serviceBound; until then serviceBinding
      // blocks a second bind.
      bindService(bindIntent, playbackConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheServiceBound) {
      // bindService's return value becomes the bound flag, so a refused bind leaves it false and
      // onStop will not unbind.
      cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is created only while its field is null; onStop unregisters it and resets the
    // field, pairing every register with one unregister.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.weltavik.sdfasfawetqads.broadcast.STATE_CHANGED");
      filter.addAction("com.weltavik.sdfasfawetqads.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.weltavik.sdfasfawetqads.broadcast.POSITION_CHANGED");
      filter.addAction("com.weltavik.sdfasfawetqads.broadcast.TRACK_CHANGED");
      filter.addAction("com.weltavik.sdfasfawetqads.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
        registerReceiver(audioServiceReceiver, filter);
    }

    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.weltavik.sdfasfawetqads.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.weltavik.sdfasfawetqads.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null)
        registerReceiver(setRingtoneReceiver, filter);
    }

    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.weltavik.sdfasfawetqads.Audio282752.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.weltavik.sdfasfawetqads.Audio282752.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.weltavik.sdfasfawetqads.Audio282752.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.weltavik.sdfasfawetqads.Audio282752.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.weltavik.sdfasfawetqads.Audio282752.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
        registerReceiver(playlistManagerReceiver, filter);
    }

    // Sets up the bar with whatever service state exists now; the connection callback calls
    // bindSeekBar again once the service arrives.
    bindSeekBar();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // An expandable list is saved on stop unless the manager is busy, so a running load or
    // expansion is not overwritten.
    boolean savePlaylist = (playlistExpandable &&
        (Audio282752_PlaylistManager.isBusy(this) == false));

    if (savePlaylist)
      savePlaylist();

    // The sync task reads cacheService in the background, so it is cancelled before the cache
    // service is unbound.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (cacheServiceBound) {
      unbindService(cacheConnection);
      cacheServiceBound = false;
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

    if (setRingtoneReceiver != null) {
      unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Cached views are dropped so the next bindSeekBar and setTrackTitle look them up again.
    trackTitleView = null;
    seekBar = null;

    stopRefreshAnimation();
  }

  /**
   * Expands the refresh action view when the menu item exists; otherwise records the request for
   * onCreateOptionsMenu.
   */
  private void startRefreshAnimation() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      startProgressWhenReady = false;
    } else
      startProgressWhenReady = true;
  }

  private void stopRefreshAnimation() {
    if (refreshItem != null)
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    startProgressWhenReady = false;
  }

  /**
   * Inflates the options menu, forces the share action into the toolbar or removes it, and keeps
   * the refresh item only when needRefreshAction is set, starting its animation if one was
   * requested earlier.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareActionEnabled) {
      MenuItem shareMenuItem = menu.findItem(R.id.share);
      if (shareMenuItem != null) {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareMenuItem != null) {
          shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else
      menu.removeItem(R.id.share);

    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady)
        startRefreshAnimation();
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
   * opens.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem item = null;

    item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        int menuItem = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
            R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        item = subMenu.findItem(menuItem);
        if (item != null)
          item.setChecked(true);
      }
    }

    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int menuItem;
        switch (repeatMode) {
          case ONE_TRACK:
            menuItem = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            menuItem = R.id.repeat_mode_all;
            break;
          case OFF:
          default:
            menuItem = R.id.repeat_mode_off;
            break;
        }
        item = subMenu.findItem(menuItem);
        if (item != null)
          item.setChecked(true);
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Items handled here return true without calling the superclass; shuffle items and repeat items
   * with no playlist fall through to it.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    boolean handled = true;

    switch (id) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
            .show();
        break;
      case R.id.refresh:
        // Saves the scroll position, then asks the manager to rebuild the playlist;
        // PLAYLIST_EXPANDED or ERROR ends the spinner.
        savePosition();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        else handled = false;
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) setRepeatMode(Playlist.RepeatMode.OFF, null);
        else handled = false;
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        else handled = false;
        break;
      // Prefers the service's current track: the listening_to text for its title (skipped for the
      // "no track" label), then a space and its URL. Without a service track the playlist's
      // current item goes through describeTrack, and an empty result falls back to the app label.
      case R.id.share:
        String message = "";
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getTrackTitle();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            message = getString(R.string.listening_to, title);
          }

          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.hasUrl()) {
            if (message.length() > 0)
              message += " ";
            message += currentItem.url;
          }
        } else if (playlist != null && playlist.currentIndex() != -1) {
          message = describeTrack(playlist.getCurrentItem());
        }
        if (message.length() == 0)
          message = getString(R.string.listening_to, AppUtils.getAppLabel(this, accentColorId));
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(intent);
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.stop:
        if (audioService != null)
          startService(new Intent(audioService.getStopAction(), null, Audio282752.this, audioService.getClass()));
        break;
      default:
        handled = false;
        break;
    }

    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * Asks the manager to load the saved JSON file if it is no older than maxAge milliseconds;
   * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED comes back through PlaylistManagerReceiver.
   */
  private void loadPlaylist(long maxAge) {
    Intent intent = new Intent("com.weltavik.sdfasfawetqads.Audio282752.PlaylistManager.action.LOAD",
        null, this, Audio282752_PlaylistManager.class);
    intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", "Audio282752_playlist.json");
    intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * The playlist travels through Audio282752_PlaylistManager.setCurrentPlaylist rather than the
   * intent; only the file name is an extra.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.weltavik.sdfasfawetqads.Audio282752.PlaylistManager.action.SAVE", null,
        Audio282752.this, Audio282752_PlaylistManager.class);
    intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", "Audio282752_playlist.json");
    Audio282752_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Seeds the manager with an expander-built playlist and the resource ids of the track arrays,
   * asks it to save once expanded, and starts the refresh animation.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.weltavik.sdfasfawetqads.Audio282752.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio282752_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio282752.this);
    expander.id = "Audio282752/playlist_768761_703316_282752";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.activityClass = getClass().getName();
    Audio282752_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILES_RES_ID", R.array.Audio282752_track_files);
    intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio282752_track_titles);
    intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio282752_track_descriptions);
    intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio282752_track_types);
    intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", "Audio282752_playlist.json");
    intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio282752_activity_title);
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
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Shared by all instances; isParentReachable passes it this activity and "material".
   */
  private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

  @Override
  protected boolean isParentReachable() {
    return navigationHelper.check(this, "material");
  }

  /**
   * The item id carries the track index and the group id the action; groups 1 to 3 are the
   * Permissions values and 4 and 6 the share and info entries added in onCreateItemContextMenu.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean handled = true;

    int trackIndex = item.getItemId();
    if (trackIndex != -1) {
      switch (item.getGroupId()) {
        case 1: // Ringtone
          if (ringtoneMenuEnabled) {
            // Settings permission is obtained first, then applySoundPermission handles storage
            // permission and the actual change.
            if (canWriteSettings())
              applySoundPermission(Permissions.RINGTONE, trackIndex);
            else {
              requestWriteSettingsPermission(Permissions.RINGTONE, trackIndex);
            }
          }
          break;
        case 2: // Notification
          if (notificationMenuEnabled) {
            if (canWriteSettings())
              applySoundPermission(Permissions.NOTIFICATION, trackIndex);
            else {
              requestWriteSettingsPermission(Permissions.NOTIFICATION, trackIndex);
            }
          }
          break;
        case 3: // Alarm
          if (alarmMenuEnabled) {
            if (canWriteSettings())
              applySoundPermission(Permissions.ALARM, trackIndex);
            else {
              requestWriteSettingsPermission(Permissions.ALARM, trackIndex);
            }
          }
          break;
        case 4: // Share
          if (shareMenuEnabled) {
            Intent intent = null;
            if (playlist != null) {
              AudioItem track = playlist.getItem(trackIndex);
              if (track != null) {
                String message = describeTrack(track);
                // A track that describeTrack renders empty shares the app label instead.
                if (message.length() == 0)
                  message = getString(R.string.listening_to, AppUtils.getAppLabel(this, accentColorId));
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
              } else
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                    .show();
            } else
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                  .show();
            if (intent != null)
              startActivity(intent);
          }
          break;
        case 6: // Track info
          if (playlist != null) {
            AudioItem track = playlist.getItem(trackIndex);
            if (track != null) {
              // Storing the item and showing the spinner is what starts the fetch, inside
              // onPrepareDialog.
              track.type.isLive();
              pendingTrackInfoItem = track;
              showDialog(D_TRACK_INFO_PROGRESS);
            }
          }
          break;
        case 11: // Cache and Play
          if (playlist != null) {
            AudioItem track = playlist.getItem(trackIndex);
            // Only cacheable, non-live tracks are downloaded. With the cache service bound it is
            // called directly; otherwise an intent starts it, with AUTOPLAY true so playback
            // follows the download.
            if (track != null && track.isCacheable() && !track.type.isLive()) {
              if (cacheService != null)
                cacheService.startDownload(track.url, false, true);
              else {
                Intent transferService = new Intent("com.weltavik.sdfasfawetqads.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                transferService.putExtra("com.weltavik.sdfasfawetqads.extra.FROM_URI", track.url);
                transferService.putExtra("com.weltavik.sdfasfawetqads.extra.AUTOPLAY", true);
                startService(transferService);
              }
              getEventName();
              getActivityTitleForAnalytics();
            }
          }
          break;
        case 12: // Cache
          if (playlist != null) {
            AudioItem track = playlist.getItem(trackIndex);
            if (track != null && track.isCacheable() && !track.type.isLive()) {
              if (cacheService != null)
                cacheService.startDownload(track.url, false, false);
              else {
                Intent transferService = new Intent("com.weltavik.sdfasfawetqads.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                transferService.putExtra("com.weltavik.sdfasfawetqads.extra.FROM_URI", track.url);
                transferService.putExtra("com.weltavik.sdfasfawetqads.extra.AUTOPLAY", false);
                startService(transferService);
              }
            }
          }
          break;
        case 13: // Cancel cache
          if (playlist != null && cacheService != null) {
            AudioItem track = playlist.getItem(trackIndex);
            if (track != null)
              cacheService.cancelDownload(track.url);
          }
          break;
        case 14: // Play
          playTrackAt(trackIndex);
          getEventName();
          getActivityTitleForAnalytics();
          break;
        case 15: // Restart
          playTrackAt(trackIndex);
          getEventName();
          getActivityTitleForAnalytics();
          break;
        case 16: // Pause
          // Pause and stop act only on the service's current track in this activity's list; any
          // other row does nothing.
          if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
              && playlist.isCurrentItem(trackIndex)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            startService(new Intent(audioService.getPauseAction(), null, Audio282752.this, audioService.getClass()));
          }
          break;
        case 17: // Stop
          if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
              && playlist.isCurrentItem(trackIndex)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            startService(new Intent(audioService.getStopAction(), null, Audio282752.this, audioService.getClass()));
          }
          break;
        case 18: // Reset position
          if (audioService != null && playlist != null) {
            // For the playing track the service seeks to 0 as well; for any track the cached
            // progress is reset when the cache service is bound. Rows are redrawn only if
            // something changed.
            boolean reset = (playlist.isSameAs(audioService.getPlaylist()) &&
                playlist.isCurrentItem(trackIndex));
            boolean change;
            if (reset) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              if (cacheService != null)
                cacheService.setProgress(playlist.urlAt(trackIndex), 0);
              change = true;
            } else if (cacheService != null) {
              cacheService.setProgress(playlist.urlAt(trackIndex), 0);
              change = true;
            } else
              change = false;
            if (change) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null)
                adapter.notifyDataSetChanged();
            }
          }
          break;
        case 19: // Delete cache
          if (playlist != null) {
            AudioItem track = playlist.getItem(trackIndex);
            if (track != null) {
              if (cacheService != null)
                cacheService.deleteCachedFile(track.url);
              else {
                Intent transferService = new Intent("com.weltavik.sdfasfawetqads.AudioCache.action.DELETE", null,
                    getApplicationContext(), AudioCacheService.class);
                transferService.putExtra("com.weltavik.sdfasfawetqads.extra.FROM_URI", track.url);
                startService(transferService);
              }
            }
          }
          break;
        default:
          return super.onContextItemSelected(item);
      }
    } else
      return super.onContextItemSelected(item);
    return handled;
  }

  /**
   * Builds "title (artist, album, year)" from whichever parts are present, then a space and the
   * URL. For title "Song", artist "A" and album "B" the body is "Song (A, B)". Without a title,
   * the URL alone is used. A non-empty result is wrapped in listening_to; an empty one stays "".
   */
  private String describeTrack(AudioItem item) {
    String message = "";

    if (item != null) {
      message = item.title;
      if (message != null && message.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;

        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);

        if (hasArtist || hasAlbum || hasYear) {
          message += " (";
          if (hasArtist) {
            message += artist;
            if (hasAlbum)
              message += ", " + album;
            if (hasYear)
              message += ", " + year;
          } else if (hasAlbum) {
            message += album;
            if (hasYear)
              message += ", " + year;
          } else if (hasYear) {
            message += year;
          }
          message += ")";
        }

        if (item.hasUrl()) {
          if (message.length() > 0)
            message += " ";
          message += item.url;
        }
      } else {
        message = item.url;
        if (message == null || message.length() == 0)
          message = "";
      }
    }

    message = message.length() > 0 ? getString(R.string.listening_to, message) : "";
    return message;
  }

  /**
   * Marks the track current, takes the item from the adapter, hands the playlist to the service
   * and sends a play intent carrying the index. An unbound service is bound with the same intent;
   * a bound one gets bindSeekBar, which also reloads the title because trackTitleView was just
   * cleared.
   */
  private void playTrackAt(int trackIndex) {
    if (playlist != null)
      playlist.setCurrentIndex(trackIndex);
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null);
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);
      Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio282752.this, audioService.getClass());
      serviceIntent.putExtra("com.weltavik.sdfasfawetqads.extra.TRACK_INDEX", trackIndex);
      startService(serviceIntent);
      trackTitleView = null;
      if (!serviceBound) {
        serviceBinding = true;
        bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
      } else
        bindSeekBar();
    }
  }

  /**
   * Keeps the text in statusText so onSaveInstanceState can restore it.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (trackTitleView == null)
      trackTitleView = (TextView)findViewById(R.id.track_title);
    if (trackTitleView != null)
      trackTitleView.setText(title);
  }

  /**
   * Applies the manager's results. For LOADED and EXPANDED the new list takes the stored repeat
   * and shuffle modes, goes to the service through updatePlaylist, and the list and indicators are
   * redrawn.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.weltavik.sdfasfawetqads.Audio282752.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Decided before playlist is replaced, by comparing the service's list with the previous
        // one.
        boolean useServicePlaylist = ((audioService != null) &&
            (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
        Playlist.RepeatMode repeat = getRepeatMode();
        Playlist.ShuffleMode shuffle = getShuffleMode();
        Playlist loadedPlaylist = Audio282752_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffle;
          updatePlaylist(playlist);
          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // A loaded list is saved again; an expanded one is not, since expandPlaylist asked the
          // manager to save after expanding.
          savePlaylist();
          if (useServicePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }

          bindSeekBar();
          if (audioService != null && isPlaylistActive()) {
            if (audioService.getState() == AudioService.PlaybackState.Paused)
              if (progressBlinker != null)
                progressBlinker.stop();
          }
        }
      } else if ("com.weltavik.sdfasfawetqads.Audio282752.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No usable saved file, so the list is rebuilt from its sources.
        expandPlaylist();
      } else if ("com.weltavik.sdfasfawetqads.Audio282752.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean useServicePlaylist = ((audioService != null) &&
            (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
        Playlist.RepeatMode repeat = getRepeatMode();
        Playlist.ShuffleMode shuffle = getShuffleMode();
        Playlist loadedPlaylist = Audio282752_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffle;
          updatePlaylist(playlist);
          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          if (useServicePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        stopRefreshAnimation();
      } else if ("com.weltavik.sdfasfawetqads.Audio282752.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.weltavik.sdfasfawetqads.Audio282752.PlaylistManager.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS");
        if (message != null) {
          // valueOf throws if the STATUS extra names no PlaylistStatus; only ERROR_EXPANDING has
          // an effect, stopping the spinner.
          PlaylistStatus status = PlaylistStatus.valueOf(message);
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
   * Receives the RINGTONE_SET and ERROR broadcasts registered in onStart; neither branch takes any
   * action.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.weltavik.sdfasfawetqads.SetRingtoneService.RINGTONE_SET".equals(action)) {

      } else if ("com.weltavik.sdfasfawetqads.SetRingtoneService.ERROR".equals(action)) {

      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Brings cache records in line with files on disk and with the service's playback, off the UI
   * thread; onPostExecute redraws the list when anything changed.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio282752 activity;

    @Override
    protected final void onPostExecute(Object result) {
      // A cancelled task skips the redraw even when records changed.
      Boolean changed = (Boolean)result;
      if (isCancelled() == false) {
        if (changed && activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }

    @Override
    protected final void onCancelled() {}

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean changed = false;
      Playlist localPlaylist = activity.playlist;
      AudioService localService = activity.audioService;

      // Without a playlist or a bound cache service nothing is checked and false is returned.
      if (localPlaylist == null || activity.cacheService == null)
        return new Boolean(changed);

      boolean cacheEnabled = CacheSettings.isCacheEnabled();
      boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

      if (localService != null) {
        boolean serviceHasPlaylist = localPlaylist.isSameAs(localService.getPlaylist());
        AudioItem serviceCurrentItem;
        if (serviceHasPlaylist)
          serviceCurrentItem = localService.getCurrentItem();
        else
          serviceCurrentItem = AudioItem.empty();

        int count = localPlaylist.size();
        for (int i = 0; i < count && isCancelled() == false; i++) {
          AudioItem item = localPlaylist.getItem(i);
          if (item == null)
            continue;

          final String url = item.url;
          boolean isCurrentItem = item.isSameTrack(serviceCurrentItem);

          if (activity.cacheService.hasItem(url)) {
            CacheItem cacheItem = activity.cacheService.getCacheItem(url);
            boolean cacheDownloaded = cacheItem.downloaded;

            boolean hasFile = true;
            // A record marked downloaded loses that mark when caching is disabled or the file at
            // getPath(url) is missing; e.g. cacheEnabled false with downloaded true gives hasFile
            // false.
            if (cacheDownloaded && !(cacheEnabled && (activity.cacheService != null && url != null && url.length() > 0 &&
                new File(activity.cacheService.getPath(url)).exists())))
              hasFile = false;
            if (cacheDownloaded && !hasFile) {
              activity.cacheService.setDownloaded(url, false);
              changed = true;
            }

            CacheItem.CacheState state = cacheItem.state;
            // With auto download on, queued cacheable non-live items start downloading; a PLAYING
            // or STREAMING mark on anything but the service's current track becomes STOPPED.
            if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
              if (item.isCacheable() && !item.type.isLive())
                activity.cacheService.startDownload(item.url, false, false);
            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
              if (!serviceHasPlaylist || !isCurrentItem) {
                activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                changed = true;
              }
            }
          }

          // The service's current track gets STREAMING, PLAYING or PAUSED from the live service
          // state; a stopped service leaves its mark unchanged.
          if (serviceHasPlaylist && isCurrentItem) {
            if (localService.isPlaying()) {
              if (localService.isStreaming()) {
                activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                changed = true;
              } else {
                activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                changed = true;
              }
            } else if (localService.isPaused()) {
              activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
              changed = true;
            }
          }
        }
      } else {
        // With no service bound, only the downloaded marks are checked against the files.
        int count = localPlaylist.size();
        for (int i = 0; i < count && isCancelled() == false; i++) {
          AudioItem item = localPlaylist.getItem(i);
          if (item == null)
            continue;
          final String url = item.url;
          if (activity.cacheService.hasItem(url)) {
            CacheItem cacheItem = activity.cacheService.getCacheItem(url);
            boolean cacheDownloaded = cacheItem.downloaded;

            boolean hasFile = true;
            if (cacheDownloaded && !(cacheEnabled && (activity.cacheService != null && url != null && url.length() > 0 &&
                new File(activity.cacheService.getPath(url)).exists())))
              hasFile = false;
            if (cacheDownloaded && !hasFile) {
              activity.cacheService.setDownloaded(url, false);
              changed = true;
            }
          }
        }
      }

      return new Boolean(changed);
    }
  }

  /**
   * Reuses one Toast and only replaces its text, so quick repeated toggles update the message
   * instead of queueing new ones.
   */
  private void showToast(String text) {
    if (text != null && text.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  @Override
  public void onClick(View v) {
    if (v != null) {
      AudioService service;
      switch (v.getId()) {
        // Hands the playlist to the service and plays its current index, or 0 when there is no
        // playlist.
        case R.id.play:
          service = audioService;
          if (service != null) {
            service.setPlaylist(playlist);
            service.startIndex = 0;
            Intent serviceIntent = new Intent(service.getPlayAction(), null, this, service.getClass());
            serviceIntent.putExtra("com.weltavik.sdfasfawetqads.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
            serviceIntent.putExtra("com.weltavik.sdfasfawetqads.extra.PLAYER_TYPE", 0);
            startService(serviceIntent);
            getEventName();
            getActivityTitleForAnalytics();
          }
          break;
        case R.id.pause:
          service = audioService;
          if (service != null)
            startService(new Intent(service.getPauseAction(), null, Audio282752.this, service.getClass()));
          break;
        case R.id.stop:
          service = audioService;
          if (service != null)
            startService(new Intent(service.getStopAction(), null, Audio282752.this, service.getClass()));
          break;
        case R.id.prev:
          // With this list active the service changes track; otherwise only the local selection
          // moves and the rows redraw, with no playback.
          if (isPlaylistActive()) {
            startService(new Intent(audioService.getPreviousAction(), null, Audio282752.this, audioService.getClass()));
          } else {
            if (playlist != null) {
              playlist.previous();
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null)
                adapter.notifyDataSetChanged();
            } else
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                  .show();
          }
          break;
        case R.id.next:
          if (isPlaylistActive()) {
            startService(new Intent(audioService.getNextAction(), null, Audio282752.this, audioService.getClass()));
          } else {
            if (playlist != null) {
              playlist.advance(Playlist.AdvanceReason.MANUAL);
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null)
                adapter.notifyDataSetChanged();
            } else
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                  .show();
          }
          break;
        case R.id.indicator_shuffle:
          Playlist.ShuffleMode shuffleMode = getShuffleMode();
          if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
          else
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
          break;
        // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new
        // mode.
        case R.id.indicator_repeat:
          Playlist.RepeatMode repeatMode = getRepeatMode();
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
        default:
          break;
      }
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onUserLeaveHint() {}

  /**
   * Adds entries only for a valid index, each with the track index as item id and the action as
   * group id; the ringtone entry also needs telephony.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
    if (playlist != null && playlist.isValidIndex(trackIndex)) {
      AudioItem item = playlist.getItem(trackIndex);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
      } else
        menu.setHeaderTitle(R.string.audio_context_menu_title);

      if (ringtoneMenuEnabled && hasTelephony())
        menu.add(Permissions.RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
      if (notificationMenuEnabled)
        menu.add(Permissions.NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
      if (alarmMenuEnabled)
        menu.add(Permissions.ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
      if (shareMenuEnabled)
        menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
    }
  }

  /**
   * Returns "audio_event".
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  // Hands the given playlist to the service, keeping the service's current track selected when both lists match.
  private void updatePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist oldPlaylist = audioService.getPlaylist();
      // A service without a playlist simply receives the new one.
      if (oldPlaylist != null) {
        Playlist.reset();
        // When the service's list differs from this activity's, it is replaced only by a list that
        // isSameAs it; otherwise the method returns and the service keeps its own list.
        if (!oldPlaylist.matches(playlist)) {
          if (!oldPlaylist.isSameAs(newPlaylist))
            return;
          int currentTrack = oldPlaylist.currentIndex();
          // The service's current item is located in the new list, first by item and then by URL,
          // when the old index is missing or no longer names that item; an index not found stays
          // unapplied.
          if (currentTrack == -1 || !AudioItem.sameTrack(oldPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              currentTrack = newPlaylist.indexOf(currentItem);
              if (currentTrack == -1)
                currentTrack = newPlaylist.indexOfUrl(currentItem.url);
            } else
              currentTrack = -1;
          }
          if (newPlaylist.isValidIndex(currentTrack))
            newPlaylist.setCurrentIndex(currentTrack);
        }
        // Copies the service's playback state so rows in the new list show the right status.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }
}
