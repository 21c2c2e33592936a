/*
 * Shows a playlist of audio tracks in a RecyclerView above a bar of play, pause, previous, next,
 * shuffle and repeat controls, and drives playback through a bound AudioService that reports back
 * by broadcasts. The playlist is either built at once from resource arrays or, when it needs
 * expanding, loaded from or expanded into a JSON file by Audio282777_PlaylistManager, whose result
 * broadcasts PlaylistManagerReceiver turns back into the playlist field. onStart binds the player
 * and cache services and registers three receivers, and onStop saves, unbinds and unregisters
 * them, so service calls are guarded by null checks. Shuffle and repeat modes live in shared
 * preferences, and track context menus set ringtones after permission prompts, share text, show
 * track info fetched by background tasks and manage cached downloads.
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons and as both the row click listener and the
 * row context menu listener that setupRecyclerAdapter hands to PlaylistAdapter.
 */
public class Audio282777 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {

  private static boolean featureFlag = true;
  /**
   * Shared by every instance; isParentReachable asks it whether the "material" parent can be
   * reached from this activity.
   */
  private static AndromoActivity.ParentChecker parentResolver =
      new AndromoActivity.ParentChecker();

  /**
   * Holds the dark muted swatch color from onToolbarSwatchReady, which also paints the music
   * controls background with it.
   */
  private int toolbarColor;

  /**
   * Last text given to setTrackTitle, kept even when the title view is missing; it is saved as
   * "StatusText", restored in onCreate, and compared with the no_track string before a stop clears
   * the title.
   */
  private String statusText;
  /**
   * Set from the binder in playerConnection and set to null in onDestroy; uses check it first
   * because clicks, broadcasts and tasks may run before the connection arrives.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Takes the return value of bindService in onStart and true on connection, and guards the
   * unbindService call in onStop so the cache connection is released once.
   */
  private boolean cacheBound;
  /**
   * Bound cache service; while it is null the cache actions of onContextItemSelected send intents
   * to AudioCacheService instead of calling it.
   */
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * Started on each cache connection and cancelled in onStop, so one scan from this activity runs
   * per bound period.
   */
  private CacheStatusTask cacheStatusTask;

  /**
   * Root of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it and
   * onSaveInstanceState reads its scroll offset.
   */
  private View trackInfoView;
  /**
   * These track info fields hold the text of dialog 2; showTrackInfo fills them, and they are
   * saved and restored by key so the dialog can refill after the activity is recreated.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched while progress dialog 3 is up; saved as "GettingTrackInfo",
   * and a restored value makes onCreate load the saved playlist with a zero age allowance.
   */
  AudioItem pendingTrackItem;
  /**
   * Running info fetch; showTrackInfo drops the reference, while cancelling dialog 3 or destroying
   * the activity cancels the task.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Read by hasNewHtml, where a matching URL skips the metadata fetch for a live stream; volatile
   * so a write made on another thread is seen on the main thread.
   */
  volatile String lastFailedUrl;

  /**
   * True when the track arrays need the playlist manager; it decides whether onStop saves the list
   * and whether onRestart reloads or expands it.
   */
  private boolean playlistExpandable;
  /**
   * When set, the first place that has both a playlist and a bound service starts track 0 and
   * clears it; onCreate resets it to false.
   */
  private boolean pendingRefresh;
  /**
   * Display rotation read at the end of onCreate, -1 before that.
   */
  private int lastRotation = -1;
  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause.
   */
  private boolean retainingInstance;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * Refresh action whose action view is expanded as a progress indicator while the playlist is
   * expanded; null before the menu exists or when refresh is removed.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records a progress request made before the menu existed, so onCreateOptionsMenu can expand the
   * action view later; saved as "StartProgressWhenActionReady".
   */
  private boolean progressPending;
  /**
   * Decides whether the options menu keeps the refresh item; onCreate sets it true for expandable
   * playlists.
   */
  private boolean needRefreshAction;

  /**
   * True while the track info dialog should be showing; cleared by its OK button or by cancelling,
   * and when restored it makes onCreate load the saved playlist with a zero age limit.
   */
  boolean showingTrackInfo;

  /**
   * Playlist shown by the adapter; onServiceConnected may swap in the service's own instance when
   * both describe the same list, so the activity and service then share one object.
   */
  private Playlist playlist;

  /**
   * Points at the cache service while connected and is cleared on disconnect.
   */
  private CacheSession cacheRequest;
  /**
   * These view fields are looked up lazily with findViewById; onStop and playTrackAt null some of
   * them so the next use looks them up again.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * -1 until onCreate fills it from the theme; passed to AppUtils.getAppName for the fallback
   * share text.
   */
  int defaultTintColor = -1;

  /**
   * These two carry a ringtone request across permission prompts: the request code 1, 2 or 3 picks
   * ringtone, notification or alarm, and pendingRingtoneType holds the playlist position from the
   * context menu; -1 in both means nothing is pending.
   */
  private int pendingRequestCode = -1;
  private int pendingRingtoneType = -1;

  /**
   * Refreshed from PodcastPreferences at every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * Created on first use by showToast and then reused for each later message.
   */
  private Toast toast = null;

  /**
   * Placeholder tints until applyColorTheme replaces them in onCreate and again when the toolbar
   * swatch arrives; the shuffle and repeat indicators use the active color for on and the inactive
   * one for off.
   */
  private int activeColor = -536870913;
  private int inactiveColor = -536870913;

  // True if we're bound to AudioService.
  private boolean serviceBound = false;

  // True once bindService has been called.
  private boolean bindRequested = false;

  /**
   * These flags gate both adding a context menu entry and acting on a chosen one; shareMenuVisible
   * separately keeps or removes the share item in the options menu.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareMenuVisible = true;

  /**
   * Phase of the blink, read and flipped only by the blink timer task.
   */
  private boolean blinkVisible = false;

  /**
   * Created on the thread that builds the activity, so runnables posted from task callbacks run on
   * that thread and may touch views and dialogs.
   */
  private final Handler handler = new Handler();

  // Toggles the elapsed time display on and off.
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      // Each tick applies the current phase and then flips it, so successive ticks alternate
      // between visible and invisible; with no time view nothing changes.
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

  // Updates the SeekBar and elapsed time once a second while playing.
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      // Reads the position once and uses it for both bar and text; a position of -1 shows "0:00"
      // as the elapsed time.
      if (audioService != null) {
        if (seekBar != null) {
          int seekPosition = audioService.getPosition();
          if (seekPosition != -1) {
            seekBar.setProgress(seekPosition);
            setCurrentTimeText(TimeFormatter.format(seekPosition));
          } else {
            seekBar.setProgress(seekPosition);
            setCurrentTimeText("0:00");
          }
          // The runnable reposts itself only while playing, so pausing or stopping ends the loop
          // and updateSeekBar starts a new one later.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Builds the share text. Title "T", artist "A" and album "B" give "T (A, B)". With only year "Y"
   * it gives "T (Y)". A URL item appends its path, and an item without a title uses its path
   * alone. A non-empty result is wrapped in listening_to; an empty one stays "".
   */
  private String formatTrackLabel(AudioItem item) {
    String label = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        label = title;
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean haveArtist =
            artist != null && artist.length() > 0;
        boolean haveAlbum =
            album != null && album.length() > 0;
        boolean haveYear =
            year != null && year.length() > 0;
        // Commas go only between the parts that are present: title "T" with album "B" and year "Y"
        // but no artist gives "T (B, Y)".
        if (haveArtist || haveAlbum || haveYear) {
          label += " (";
          if (haveArtist) {
            label += artist;
            if (haveAlbum) {
              label += ", " + album;
            }
            if (haveYear) {
              label += ", " + year;
            }
          } else if (haveAlbum) {
            label += album;
            if (haveYear) {
              label += ", " + year;
            }
          } else if (haveYear) {
            label += year;
          }
          label += ")";
        }
        // A URL item gets its path appended even when it has a title, after one space, so title
        // "T" with no details becomes "T" followed by a space and the path.
        if (item.isUrl()) {
          if (label.length() > 0) {
            label += " ";
          }
          label += item.url;
        }
      } else {
        // With no title the path alone is used; with neither, the label stays empty.
        String file = item.url;
        if (file != null && file.length() > 0) {
          label = item.url;
        }
      }
    }
    // A null item or an item with no title and no path returns "", which callers replace with the
    // app-name text.
    label = label.length() > 0 ? getString(R.string.listening_to, label) : "";
    return label;
  }

  /**
   * Records the request first so each later callback can finish or drop it. Without storage
   * permission it either explains and asks through a dialog or asks at once, and
   * onRequestPermissionsResult completes the request; with permission it starts the ringtone
   * service now and clears the pending pair. The requestCode doubles as the permission request
   * code, so 1, 2 and 3 come back to the matching case of onRequestPermissionsResult.
   */
  private void setTrackWithPermission(int requestCode, int ringtoneType) {
    pendingRequestCode = requestCode;
    pendingRingtoneType = ringtoneType;
    if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      // True after an earlier refusal; the explanation dialog then asks again only if the user
      // presses OK.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String message = getString(R.string.file_save_permission_request);
        showPermissionDialog(message,
            new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface di, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // Passes the stored code rather than the parameter because the listener runs
                    // later and reads whatever the field holds then.
                    ActivityCompat.requestPermissions(Audio282777.this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        pendingRequestCode);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    // Cancel and any other button drop the pending request, so a later permission
                    // result has nothing stored to act on.
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface di) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
              }
            });
      } else {
        ActivityCompat.requestPermissions(this,
            new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
            requestCode);
      }
    } else {
      // Codes outside 1 to 3 fall through and only clear the pending pair.
      switch (requestCode) {
        case 1:
          startSetRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          startSetRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          startSetRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      pendingRequestCode = -1;
      pendingRingtoneType = -1;
    }
  }

  /**
   * Asks the playlist manager service to load the saved JSON playlist; the answer arrives as a
   * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. Callers pass 86400000 milliseconds (24
   * hours) or 0 as the MAX_AGE_MILLISECS extra.
   */
  private void loadPlaylistFile(long maxAgeMillis) {
    Intent intent = new Intent(
        "com.weltavik.sdfasfawetqads.Audio282777.PlaylistManager.action.LOAD",
        null,
        this,
        Audio282777_PlaylistManager.class);
    intent.putExtra(
        "com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME",
        "Audio282777_playlist.json");
    intent.putExtra(
        "com.weltavik.sdfasfawetqads.PlaylistManager.extra.MAX_AGE_MILLISECS",
        maxAgeMillis);
    startService(intent);
  }

  /**
   * Receives the outcome of a track info fetch. The task and pending item are dropped at once, and
   * the dialog work is posted to handler, so removing progress dialog 3 and showing dialog 2
   * happen on the handler's thread in that order.
   */
  void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
    trackInfoTask = null;
    pendingTrackItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(3);
          String lineSeparator = System.getProperty("line.separator");
          // A null or empty info shows only the item title and no stream section. Otherwise a
          // title "Radio" with song "X" becomes "Radio", a blank line, then "X".
          if (info != null && info != TrackInfo2.empty()) {
            if (info.getSongTitle().length() > 0) {
              trackInfoTitle = item.title
                  + lineSeparator + lineSeparator + info.getSongTitle();
            } else {
              trackInfoTitle = item.title;
            }

            // The stream section is built as one block of lines: online or offline status, then
            // current listeners, peak, maximum and bitrate.
            trackInfoShoutcast = "";
            trackInfoShoutcast += info.online != 0
                ? getString(R.string.metadata_status_online)
                : getString(R.string.metadata_status_offline);
            trackInfoShoutcast += lineSeparator
                + getString(R.string.metadata_current_listeners,
                info.currentListeners, info.uniqueListeners);
            trackInfoShoutcast += lineSeparator
                + getString(R.string.metadata_peak_listeners,
                info.peakListeners);
            trackInfoShoutcast += lineSeparator
                + getString(R.string.metadata_max_listeners,
                info.maxListeners);
            trackInfoShoutcast += lineSeparator
                + getString(R.string.metadata_bitrate,
                info.bitrate);
          } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          // Artist, album and year are set empty so onPrepareDialog hides those rows; only title,
          // stream section and description can show.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          // A fresh dialog starts scrolled to the top; only a restored state brings back a saved
          // offset.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          hasNewHtml(item.url);
        }
      });
    }
  }

  /**
   * Sets the mode on the activity's playlist and on the service's playlist, reshuffling where
   * needed, then updates the indicator, saves the mode under "PLAYLIST_MODE" and shows the
   * optional toast. A null or empty toastText shows nothing, which the options menu relies on.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
    Playlist mainPlaylist = playlist;
    if (mainPlaylist != null) {
      mainPlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        mainPlaylist.shuffle();
      }
    }
    Playlist servicePlaylist =
        audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE
          && (playlist == null || !servicePlaylist.hasSameTracks(playlist))) {
        // Reshuffle the service's playlist unless it matches ours.
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(mode);
    // Same preferences file and key that loadShuffleMode reads, so the next toggle or menu
    // preparation sees this mode; commit writes before returning.
    SharedPreferences prefs = getSharedPreferences(
        "com.weltavik.sdfasfawetqads.AudioActivity",
        Context.MODE_PRIVATE);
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

  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    ImageButton imageButton =
        (ImageButton) findViewById(R.id.indicator_shuffle);
    if (imageButton != null) {
      // SHUFFLE keeps the current drawable and only tints it active; every other mode resets the
      // icon and tints it inactive.
      switch (mode) {
        case SEQUENTIAL:
          imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          imageButton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          imageButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
          break;
        default:
          imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          imageButton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    ImageView imageView =
        (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      // ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS share the plain repeat icon
      // and differ in tint.
      switch (mode) {
        case OFF:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
          break;
        default:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Applies the mode to the service first and then to the activity's playlist, refreshes the
   * indicator and stores the name under "REPEAT_MODE" for loadRepeatMode.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences prefs = getSharedPreferences(
        "com.weltavik.sdfasfawetqads.AudioActivity",
        Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }

  /**
   * One click listener serves both buttons and switches on the button code; dismissing by back or
   * an outside touch calls only the cancel listener.
   */
  private void showPermissionDialog(String message,
                                    DialogInterface.OnClickListener clickListener,
                                    final DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * Updates the play and pause buttons in the main overlay
   * UI to display the correct state based on whether we are playing this playlist.
   *
   * @param playingThisList True if we are playing this playlist, false otherwise.
   */
  private void updatePlayPauseButtons(boolean playingThisList) {
    // The caller's flag counts only when the service is on this playlist, so a service playing
    // another list still leaves the play button showing. Exactly one of the two buttons is visible
    // afterwards.
    playingThisList = playingThisList && isPlayingThisPlaylist();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playingThisList) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playingThisList) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  // Returns true if the URL is set and differs from the last one that failed.
  private boolean hasNewHtml(String url) {
    if (url == null) {
      return false;
    }
    if (url.equals(lastFailedUrl)) {
      return false;
    }
    return true;
  }

  /**
   * Asks the user to grant the WRITE_SETTINGS permission.
   *
   * @param requestCode The request code.
   * @param ringtoneType The value kept until the permission result arrives.
   */
  private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
    // Stores the pending pair and asks through a dialog; OK opens the system write-settings screen
    // for this package, and onActivityResult continues the flow under request code 50.
    pendingRequestCode = requestCode;
    pendingRingtoneType = ringtoneType;
    String message = getString(R.string.write_settings_permission_request);
    showPermissionDialog(message,
        new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface di, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(
                    Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.weltavik.sdfasfawetqads"));
                // Request code 50 matches the check in onActivityResult, which rechecks
                // canWriteSettings and then runs setTrackWithPermission with the stored pair.
                startActivityForResult(intent, 50);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface di) {
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
          }
        });
  }

  /**
   * Shows the given message in a reused Toast.
   *
   * @param message The message to show
   */
  private void showToast(String message) {
    // Null or empty messages are ignored.
    if (message != null && message.length() > 0) {
      if (toast == null) {
        // The toast is made once with empty text and then reused, so quick repeated messages
        // update one toast instead of creating several.
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Applies the control colors, taking them from the toolbar theme
   * when the given color is -1.
   *
   * @param parsedToolbarColor The color to use, or -1 for the theme's color.
   */
  private void applyColorTheme(int parsedToolbarColor) {
    // -1 means use the control color of the toolbar theme; if that theme attribute is missing the
    // previous active color stays.
    if (parsedToolbarColor == -1) {
      int themeStyleResId = ThemeUtils.getAttrResId(this,
          R.attr.toolbar_theme);
      if (themeStyleResId != 0) {
        activeColor = ThemeUtils.getControlColor(ThemeUtils.getThemeContext(this,
            themeStyleResId));
      }
    } else {
      activeColor = parsedToolbarColor;
    }
    // The inactive color starts equal to the active one and becomes the theme's secondary text
    // color when the toolbar theme resolves.
    inactiveColor = activeColor;
    int themeStyleResId = ThemeUtils.getAttrResId(this,
        R.attr.toolbar_theme);
    if (themeStyleResId != 0) {
      inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeContext(this,
          themeStyleResId), activeColor);
    }
    ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(activeColor,
          android.graphics.PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(activeColor,
          android.graphics.PorterDuff.Mode.SRC_IN);
    }
    // These locals shadow the fields, so this method tints views without filling the cached view
    // fields.
    TextView trackTitleView =
        (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null) {
      trackTitleView.setTextColor(activeColor);
    }
    TextView currentTimeView =
        (TextView) findViewById(R.id.time_current);
    if (currentTimeView != null) {
      currentTimeView.setTextColor(activeColor);
    }
    ImageView prevView = (ImageView) findViewById(R.id.prev);
    if (prevView != null) {
      prevView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
    }
    ImageView nextView = (ImageView) findViewById(R.id.next);
    if (nextView != null) {
      nextView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleView =
        (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleView != null) {
      shuffleView.setColorFilter(inactiveColor,
          android.graphics.PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatView =
        (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatView != null) {
      repeatView.setColorFilter(inactiveColor,
          android.graphics.PorterDuff.Mode.SRC_IN);
    }
    TextView totalTimeView =
        (TextView) findViewById(R.id.time_total);
    if (totalTimeView != null) {
      totalTimeView.setTextColor(activeColor);
    }
  }

  /**
   * Checks run in order: external storage mounted, playlist present, valid position, not a live
   * stream, and for ringtones only, telephony present. Each failure shows a long toast; success
   * hands the item, the playlist folder and the RingtoneManager type to SetRingtoneService, whose
   * broadcasts reach SetRingtoneReceiver.
   */
  private void startSetRingtone(int trackNumber, int ringtoneType) {
    String state = Environment.getExternalStorageState();
    if (!Environment.MEDIA_MOUNTED.equals(state)) {
      // getTypeLabel throws for any type other than the three RingtoneManager constants, which are
      // the only ones callers pass.
      String typeText = getTypeLabel(ringtoneType);
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage, typeText),
          Toast.LENGTH_LONG).show();
    } else {
      AudioItem item = null;
      Playlist selectedPlaylist =
          playlist;
      if (selectedPlaylist != null) {
        if (selectedPlaylist.isValidIndex(trackNumber)) {
          item = selectedPlaylist.get(trackNumber);
        }
        if (item == null) {
          Toast.makeText(this,
              getString(R.string.error_could_not_get_selected_item),
              Toast.LENGTH_LONG).show();
        } else if (item.type.isLiveStream()) {
          // Live streams are refused with a toast naming the sound type.
          String typeText = getTypeLabel(ringtoneType);
          Toast.makeText(this,
              getString(R.string.unable_to_set_live_stream, typeText),
              Toast.LENGTH_LONG).show();
        } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
          // Only the ringtone type needs telephony; notification and alarm sounds go ahead on
          // devices without a phone.
          Toast.makeText(this,
              R.string.unable_to_set_ringtone_on_wifi,
              Toast.LENGTH_LONG).show();
        } else {
          Intent intent = new Intent(this,
              SetRingtoneService.class);
          intent.putExtra(
              "com.weltavik.sdfasfawetqads.SetRingtoneService.AUDIO_ITEM",
              item);
          intent.putExtra(
              "com.weltavik.sdfasfawetqads.SetRingtoneService.AUDIO_FOLDER",
              playlist.folder);
          intent.putExtra(
              "com.weltavik.sdfasfawetqads.SetRingtoneService.RINGTONE_TYPE",
              ringtoneType);
          startService(intent);
        }
      } else {
        Toast.makeText(this,
            getString(R.string.error_no_playlist),
            Toast.LENGTH_LONG).show();
      }
    }
  }

  private void setTotalTimeText(String totalTime) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(totalTime);
    }
  }

  /**
   * Starts playback on this list and goes to the indicated
   * track index.
   *
   * @param trackIndex The track index.
   */
  private void playTrackAt(int trackIndex) {
    AudioItem item = null;
    if (playlist != null) {
      // The current index is set before the service gets the list, so the list it receives already
      // points at the chosen track.
      playlist.setCurrentIndex(trackIndex);
    }
    // The item comes from the adapter; with no adapter, no item at that position or no bound
    // service, nothing is started.
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoAdvance(false);

      // Sending the play action through startService keeps the service started, so it can outlive
      // the binding, and TRACK_INDEX chooses the track.
      Intent intent = new Intent(audioService.getPlayAction(),
          null,
          this,
          audioService.getClass());
      intent.putExtra("com.weltavik.sdfasfawetqads.extra.TRACK_INDEX",
          trackIndex);
      startService(intent);
      // Forget the cached title view so it is looked up again.
      trackTitleView = null;
      // If the connection is not up yet, binding now lets onServiceConnected update the seek bar
      // later; otherwise it is updated at once.
      if (!serviceBound) {
        bindRequested = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      } else {
        updateSeekBar();
      }
    }
  }

  private void setCurrentTimeText(String currentTime) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(currentTime);
    }
  }

  /**
   * Returns "audio_event".
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Returns the user-readable label for the given RingtoneManager type.
   * @param ringtoneType The RingtoneManager type.
   * @return The label.
   */
  private String getTypeLabel(int ringtoneType) {
    // Maps the three RingtoneManager types to their string resources; any other value throws
    // IllegalArgumentException.
    String typeText = "";
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        typeText = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        typeText = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        typeText = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return typeText;
  }

  private void setTrackTitle(String title) {
    // statusText is stored even when no title view exists, so the text still reaches the saved
    // state.
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * Starts the playlist manager to expand the playlist.
   */
  private void expandPlaylist() {
    // Identifier given to the expander as the playlist id; onCreate uses the same string for the
    // non-expandable list.
    String dataFilesUrl =
        "Audio282777/playlist_768761_703316_282777";
    Intent intent = new Intent(
        "com.weltavik.sdfasfawetqads.Audio282777.PlaylistManager.action.EXPAND",
        null,
        getApplicationContext(),
        Audio282777_PlaylistManager.class);
    // Builds a template playlist carrying the id, the saved shuffle and repeat modes and this
    // activity's class name, and hands it to the manager's static setter before startService sends
    // the EXPAND intent.
    Playlist.PlaylistExpander expander =
        new Playlist.PlaylistExpander(this);
    expander.id = dataFilesUrl;
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = loadShuffleMode();
    expander.repeatMode = loadRepeatMode();
    expander.activityClass = getClass().getName();
    Audio282777_PlaylistManager.setCurrentPlaylist(expander.build());
    // The manager receives the four parallel resource arrays by id, plus the JSON file name and
    // SAVE_AFTER_EXPANDING set to true.
    intent.putExtra(
        "com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio282777_track_files);
    intent.putExtra(
        "com.weltavik.sdfasfawetqads.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio282777_track_titles);
    intent.putExtra(
        "com.weltavik.sdfasfawetqads.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio282777_track_descriptions);
    intent.putExtra(
        "com.weltavik.sdfasfawetqads.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio282777_track_types);
    intent.putExtra(
        "com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME",
        "Audio282777_playlist.json");
    intent.putExtra(
        "com.weltavik.sdfasfawetqads.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        true);
    // Progress stays shown until a PLAYLIST_EXPANDED broadcast, an ERROR with status
    // ERROR_EXPANDING, or onStop hides it.
    startService(intent);
    showRefreshAction();
  }

  /**
   * Makes sure that the recycler view has an adapter instance bound to it,
   * and that the adapter contains the current playlist.
   */
  private void setupRecyclerAdapter() {
    // The first call creates the adapter with this activity as both listeners; later calls only
    // swap in the current playlist.
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new PlaylistAdapter(this, this,
            this, playlist,
            R.layout.audio_list_row_audio282777));
      } else {
        PlaylistAdapter adapter =
            (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }
      // Scrolls back to the row saved by savePlaylistState under "listIndex", or row 0 when
      // nothing was saved.
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
        int listIndex = preferences.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(listIndex);
        }
      }
      // A pending refresh starts track 0 when the service is stopped, or paused on another
      // playlist; the flag is cleared once a playlist and a service exist either way.
      if (pendingRefresh && playlist != null && audioService != null) {
        boolean playingThisPlaylist =
            playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped()
            || (audioService.isPaused() && !playingThisPlaylist)) {
          playTrackAt(0);
        }
        pendingRefresh = false;
      }
    }
  }

  /**
   * Returns the saved repeat mode, falling back on the playlist's
   * or the service's mode.
   *
   * @return The repeat mode.
   */
  private Playlist.RepeatMode loadRepeatMode() {
    // Reads the saved name; a missing key gives OFF. Enum valueOf never returns null and throws on
    // an unknown name, so the fallback chain below runs only when getSharedPreferences returns
    // null.
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getSharedPreferences(
        "com.weltavik.sdfasfawetqads.AudioActivity",
        Context.MODE_PRIVATE);
    if (prefs != null) {
      repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
          Playlist.RepeatMode.OFF.name()));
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
   * Returns the saved shuffle mode, falling back on the playlist's
   * or the service's mode.
   *
   * @return The shuffle mode.
   */
  private Playlist.ShuffleMode loadShuffleMode() {
    // Same scheme as loadRepeatMode with key "PLAYLIST_MODE" and default SEQUENTIAL; the fallbacks
    // run only without preferences.
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences prefs = getSharedPreferences(
        "com.weltavik.sdfasfawetqads.AudioActivity",
        Context.MODE_PRIVATE);
    if (prefs != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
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

  /**
   * Stores the list scroll row and the playlist's player state and current track in this
   * activity's private preferences; called from onPause and before a refresh.
   */
  private void savePlaylistState() {
    if (layoutManager != null) {
      int topVisibleItem =
          layoutManager.findFirstCompletelyVisibleItemPosition();
      // -1 means no row is fully visible, as with an empty list, and is stored as 0.
      if (topVisibleItem == -1) {
        topVisibleItem = 0;
      }
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", topVisibleItem);
          Playlist mainPlaylist = playlist;
          if (mainPlaylist != null) {
            editor.putString("playerState", mainPlaylist.playerState.name());
            editor.putInt("currentTrack", mainPlaylist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Returns true if the bound AudioService is playing this playlist.
   */
  private boolean isPlayingThisPlaylist() {
    return audioService != null && playlist != null && playlist
        .isSameAs(audioService.getPlaylist());
  }

  /**
   * Returns true if the current app is either below Android M (API version 23),
   * or it is Android M but has permission to write settings.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * Returns false only when a TelephonyManager exists and reports no phone type; a missing manager
   * counts as having telephony. It hides the ringtone menu entry and refuses ringtones in
   * startSetRingtone.
   */
  private boolean hasTelephony() {
    TelephonyManager telephonyManager =
        (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Expands the refresh action view now when the menu item exists; otherwise sets progressPending
   * so onCreateOptionsMenu expands it once the item is created.
   */
  private void showRefreshAction() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      progressPending = false;
    } else {
      progressPending = true;
    }
  }

  /**
   * Clears the pending flag even without a menu item, so a later menu creation does not show
   * progress.
   */
  private void hideRefreshAction() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressPending = false;
  }

  private void updateSeekBar() {
    // The bar is looked up on each call because onStop nulls the field.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      // The bar stays disabled unless the bound service is playing this playlist, so drags cannot
      // seek another list.
      if (audioService == null || !isPlayingThisPlaylist()) {
        seekBar.setEnabled(false);
      } else {
        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
          // The maximum is set to the duration before the progress, since a progress beyond the
          // old maximum would be clamped to it.
          seekBar.setMax(audioService.getDuration());
          // The title is filled from the service only when no title view is cached, which is the
          // case after onStop or playTrackAt dropped it.
          if (trackTitleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int seekPosition = audioService.getPosition();
          if (seekPosition != -1) {
            seekBar.setProgress(seekPosition);
            setCurrentTimeText(
                TimeFormatter.format(seekPosition));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          int totalTime = audioService.getDuration();
          if (totalTime != -1) {
            setTotalTimeText(TimeFormatter.format(totalTime));
          } else {
            setTotalTimeText("0:00");
          }
          // Keep updating the SeekBar while playing.
          if (audioService.isPlaying()) {
            // Starts the once-a-second progress loop when playing; the loop ends itself when
            // playback stops.
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(
            new SeekBar.OnSeekBarChangeListener() {
              /**
               * Hooks into the play progress bar's drag events.
               */
              @Override
              public void onProgressChanged(SeekBar seekBar,
                                            int progress,
                                            boolean fromUser) {
                // Only drags by the user seek; setProgress calls made by this class also reach
                // this listener with fromUser false and are ignored.
                if (fromUser) {
                  if (audioService != null) {
                    if (isPlayingThisPlaylist()) {
                      audioService.seekTo(progress);
                    }
                    // The elapsed text follows the drag even when no seek is sent because another
                    // playlist is playing.
                    setCurrentTimeText(
                        TimeFormatter.format(progress));
                  }
                }
              }

              @Override
              public void onStartTrackingTouch(SeekBar seekBar) {
                // Do nothing.
              }

              @Override
              public void onStopTrackingTouch(SeekBar seekBar) {
                // Do nothing.
              }
            });
        // Reached only while the service plays this playlist, so pause shows exactly when the
        // service is playing.
        updatePlayPauseButtons(audioService.isPlaying());
      }
    }
  }

  /**
   * Asks the playlist manager to save the current playlist to the JSON file; the list goes through
   * the static setter, and a PLAYLIST_SAVED broadcast answers.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.weltavik.sdfasfawetqads.Audio282777.PlaylistManager.action.SAVE",
        null,
        this,
        Audio282777_PlaylistManager.class);
    intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME",
        "Audio282777_playlist.json");
    Audio282777_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Hands the given playlist to the AudioService, keeping the track
   * the service is on when it plays the same playlist.
   *
   * @param newPlaylist The playlist to hand over.
   */
  private void assignPlaylist(Playlist newPlaylist) {
    // Nothing happens without a service or a new playlist.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.checkConsistency();
        // When the service's list does not match the current field `playlist` and also
        // differs from newPlaylist, return early and leave the service on its own list. Otherwise
        // newPlaylist replaces it.
        if (!servicePlaylist.matches(playlist)) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          // When the service's current index is -1, or the item there is not the service's current
          // item, the track is looked up in newPlaylist by item and then by URL. For example, if
          // the service's current item sits at position 5 of newPlaylist, newPlaylist's current
          // index becomes 5; no match gives -1 and leaves the current index alone.
          int trackIndex = servicePlaylist.getCurrentIndex();
          if (trackIndex == -1
              || !AudioItem.areSame(servicePlaylist.get(trackIndex),
              audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              trackIndex = newPlaylist.indexOf(currentItem);
              if (trackIndex == -1) {
                trackIndex = newPlaylist.indexOfUrl(currentItem.url);
              }
            } else {
              trackIndex = -1;
            }
          }
          if (newPlaylist.isValidIndex(trackIndex)) {
            newPlaylist.setCurrentIndex(trackIndex);
          }
        }
        // The playback state is copied from the service whenever it held a playlist and the early
        // return did not happen.
        newPlaylist.playerState = audioService.getState();
      }
      // The service ends on newPlaylist unless the early return above left it on its own list.
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  // Defines callbacks for being bound to and unbound from AudioService.
  private ServiceConnection playerConnection = new ServiceConnection() {
    /**
     * Called when we're bound to the AudioService service.
     *
     * @param className The component name.
     * @param binder The service binder.
     */
    @Override
    public final void onServiceConnected(ComponentName className,
                                         IBinder binder) {
      // The binder is the ServiceBinder whose serviceRef holds the service instance.
      audioService =
          (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;

      // The seek bar is brought in line with the service as soon as the service is known.
      updateSeekBar();
      // Blink the elapsed time while paused on this playlist.
      if (audioService.getState() == AudioService.PlaybackState.Paused && isPlayingThisPlaylist()) {
        if (blinkTimer != null) {
          blinkTimer.start();
        }
      }
      // Share our playlist with the service, or adopt the service's copy of it.
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // When the service holds a non-empty list that is the same as ours, the activity adopts
        // the service's instance and shows it in the adapter; an empty or missing service list is
        // replaced by ours. A non-empty different list is left alone.
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.isSameAs(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.startIndex = 0;
            audioService.setAutoAdvance(false);
            PlaylistAdapter playlistAdapter =
                (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
              playlistAdapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoAdvance(false);
        }
        // A pending refresh starts track 0 once the playlist exchange is done.
        if (pendingRefresh) {
          playTrackAt(0);
          pendingRefresh = false;
        }
      }
      // Set the shuffle and repeat indicators from the saved modes.
      updateShuffleIndicator(loadShuffleMode());
      updateRepeatIndicator(loadRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg0) {
      // Only the bound flag is cleared; audioService keeps its last value until onDestroy.
      serviceBound = false;
    }
  };
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      // Selects this playlist's cache data file before any lookups, then starts a CacheStatusTask
      // to bring cache states in line with the player.
      audioCacheService = (AudioCacheService)
          ((ServiceBinder) binder).serviceRef.get();
      cacheBound = true;
      audioCacheService.selectCache(
          "Audio282777_cache.dat");
      cacheRequest = audioCacheService;
      cacheStatusTask = new CacheStatusTask();
      cacheStatusTask.activity = Audio282777.this;
      cacheStatusTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      cacheRequest = null;
    }
  };

  @Override
  public final void onItemClick(int position) {
    // Negative positions, such as a row no longer in the adapter, are ignored.
    if (position >= 0) {
      playTrackAt(position);
      getEventName();
      getActivityTitleForAnalytics();
    }
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    // Each entry's group id names the action and its item id is the row position, which
    // onContextItemSelected reads back; nothing is added for an invalid position.
    Playlist mainPlaylist = playlist;
    AudioItem item;
    if (mainPlaylist != null && mainPlaylist.isValidIndex(position)) {
      item = mainPlaylist.get(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        // Track info is offered only when the row has an item.
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(
            R.string.audio_context_menu_title);
      }
      // The ringtone entry also needs telephony, while the notification and alarm entries need
      // only their flags.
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

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio282777_activity_title);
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
    return getResources()
        .getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return parentResolver
        .canReach(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Code 50 returns from the write-settings screen: with permission granted the stored request
    // continues into the storage permission check; otherwise it is dropped.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
          setTrackWithPermission(pendingRequestCode, pendingRingtoneType);
        }
      } else {
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
      }
    }
    // The superclass still sees every result.
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      Intent intent;
      // Play hands this playlist to the service and asks it to play the playlist's current track,
      // or track 0 when there is no playlist.
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;

          intent = new Intent(audioService.getPlayAction(),
              null,
              this,
              audioService.getClass());
          intent.putExtra("com.weltavik.sdfasfawetqads.extra.TRACK_INDEX",
              playlist != null
                  ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.weltavik.sdfasfawetqads.extra.PLAYER_TYPE",
              0);
          startService(intent);

          getEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          intent = new Intent(audioService.getPauseAction(),
              null,
              this,
              audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          intent = new Intent(audioService.getStopAction(),
              null,
              this,
              audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.prev) {
        // When the service is on this playlist, previous and next go to the service; otherwise
        // only the list's current index moves and the rows redraw, without starting playback.
        if (isPlayingThisPlaylist()) {
          intent = new Intent(audioService.getPreviousAction(),
              null,
              this,
              audioService.getClass());
          startService(intent);
        } else {
          if (playlist != null) {
            playlist.moveToPrevious();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this,
                getString(R.string.error_no_playlist),
                Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.next) {
        if (isPlayingThisPlaylist()) {
          intent = new Intent(audioService.getNextAction(),
              null,
              this,
              audioService.getClass());
          startService(intent);
        } else {
          if (playlist != null) {
            playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this,
                getString(R.string.error_no_playlist),
                Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.indicator_shuffle) {
        // The toggle reads the stored mode: SEQUENTIAL turns shuffle on and any other mode turns
        // it off.
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
              getString(
                  R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
              getString(
                  R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its toast.
        Playlist.RepeatMode mode = loadRepeatMode();
        switch (mode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                getString(
                    R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                getString(
                    R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF,
                getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean didSomething = true;
    int menuItemIndex = item.getItemId();
    // The item id holds the row position; -1 means no position and goes to the superclass.
    if (menuItemIndex != -1) {
      switch (item.getGroupId()) {
        // Groups 1 to 3 first need the system write-settings permission, then storage permission,
        // before the ringtone service runs; each path keeps the position in pendingRingtoneType.
        case 1:
          if (ringtoneMenuEnabled) {
            if (canWriteSettings()) {
              setTrackWithPermission(1,
                  menuItemIndex);
            } else {
              requestWriteSettingsPermission(1,
                  menuItemIndex);
            }
          }
          break;
        case 2:
          if (notificationMenuEnabled) {
            if (canWriteSettings()) {
              setTrackWithPermission(2,
                  menuItemIndex);
            } else {
              requestWriteSettingsPermission(2,
                  menuItemIndex);
            }
          }
          break;
        case 3:
          if (alarmMenuEnabled) {
            if (canWriteSettings()) {
              setTrackWithPermission(3,
                  menuItemIndex);
            } else {
              requestWriteSettingsPermission(3,
                  menuItemIndex);
            }
          }
          break;
        case 4:
          if (shareMenuEnabled) {
            // The share text is the track label, or the app-name text when the label comes out
            // empty; a missing item or playlist shows an error toast and nothing is shared.
            Intent shareIntent = null;
            AudioItem shareItem = null;
            Playlist mainPlaylist = playlist;
            if (mainPlaylist != null) {
              shareItem = mainPlaylist.get(menuItemIndex);
              if (shareItem != null) {
                String label = formatTrackLabel(shareItem);
                if (label.length() == 0) {
                  label = getString(R.string.listening_to,
                      AppUtils.getAppName(this, defaultTintColor));
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(
                    Intent.EXTRA_TEXT,
                    label);
              } else {
                Toast.makeText(this,
                    getString(R.string.error_could_not_get_selected_item),
                    Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this,
                  getString(R.string.error_no_playlist),
                  Toast.LENGTH_LONG).show();
            }
            if (shareIntent != null) {
              startActivity(shareIntent);
            }
          }
          break;
        // Shows progress dialog 3; its onPrepareDialog starts the fetch for pendingTrackItem.
        case 6:
          if (playlist != null) {
            AudioItem trackItem = playlist.get(menuItemIndex);
            if (trackItem != null) {
              trackItem.type.isLiveStream();
              pendingTrackItem = trackItem;
              showDialog(3);
            }
          }
          break;
        // Groups 11 and 12 download a cacheable, non-live track, through the bound cache service
        // when present or a DOWNLOAD intent otherwise; they differ only in the autoplay flag, true
        // for 11 and false for 12.
        case 11:
          if (playlist != null) {
            AudioItem track = playlist.get(menuItemIndex);
            if (track != null && track.isCacheable()
                && !track.type.isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.download(track.url, false, true);
              } else {
                Intent intent = new Intent("com.weltavik.sdfasfawetqads.AudioCache.action.DOWNLOAD",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
                intent.putExtra("com.weltavik.sdfasfawetqads.extra.FROM_URI",
                    track.url);
                intent.putExtra("com.weltavik.sdfasfawetqads.extra.AUTOPLAY",
                    true);
                startService(intent);
              }
              getEventName();
              getActivityTitleForAnalytics();
            }
          }
          break;
        case 12:
          if (playlist != null) {
            AudioItem track = playlist.get(menuItemIndex);
            if (track != null && track.isCacheable()
                && !track.type.isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.download(track.url, false, false);
              } else {
                Intent intent = new Intent("com.weltavik.sdfasfawetqads.AudioCache.action.DOWNLOAD",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
                intent.putExtra("com.weltavik.sdfasfawetqads.extra.FROM_URI",
                    track.url);
                intent.putExtra("com.weltavik.sdfasfawetqads.extra.AUTOPLAY",
                    false);
                startService(intent);
              }
            }
          }
          break;
        // Cancelling needs the bound cache service; without it nothing happens.
        case 13:
          if (playlist != null
              && audioCacheService != null) {
            AudioItem track = playlist.get(menuItemIndex);
            if (track != null) {
              audioCacheService.cancelDownload(track.url);
            }
          }
          break;
        // Groups 14 and 15 both play the track at the row.
        case 14:
          playTrackAt(menuItemIndex);
          getEventName();
          getActivityTitleForAnalytics();
          break;
        case 15:
          playTrackAt(menuItemIndex);
          getEventName();
          getActivityTitleForAnalytics();
          break;
        // Pause and stop in groups 16 and 17 act only when the row is the current track of the
        // playlist the service is playing.
        case 16:
          if (audioService != null && playlist != null) {
            boolean isCurrentPlaylist =
                playlist.isSameAs(audioService.getPlaylist())
                    && playlist.isCurrentIndex(menuItemIndex);
            if (isCurrentPlaylist) {
              audioService.startIndex = 0;
              audioService.setAutoAdvance(false);
              Intent intent = new Intent(audioService.getPauseAction(),
                  null,
                  this,
                  audioService.getClass());
              startService(intent);
            }
          }
          break;
        case 17:
          if (audioService != null && playlist != null) {
            boolean isCurrentPlaylist =
                playlist.isSameAs(audioService.getPlaylist())
                    && playlist.isCurrentIndex(menuItemIndex);
            if (isCurrentPlaylist) {
              audioService.startIndex = 0;
              audioService.setAutoAdvance(false);
              Intent intent = new Intent(audioService.getStopAction(),
                  null,
                  this,
                  audioService.getClass());
              startService(intent);
            }
          }
          break;
        // Rewinding seeks the service to 0 when the row is the current track, and resets the
        // cached saved position of the row's path when the cache service is bound; the rows redraw
        // if either happened.
        case 18:
          if (audioService != null && playlist != null) {
            boolean refreshAdapter = false;
            boolean isCurrentPlaylist =
                playlist.isSameAs(audioService.getPlaylist())
                    && playlist.isCurrentIndex(menuItemIndex);
            if (isCurrentPlaylist) {
              audioService.startIndex = 0;
              audioService.setAutoAdvance(false);
              audioService.seekTo(0);
              if (audioCacheService != null) {
                audioCacheService.setSavedPosition(playlist.pathAt(menuItemIndex), 0);
              }
              refreshAdapter = true;
            } else if (audioCacheService != null) {
              audioCacheService.setSavedPosition(playlist.pathAt(menuItemIndex), 0);
              refreshAdapter = true;
            }
            if (refreshAdapter) {
              RecyclerView recyclerView =
                  Audio282777.this.recyclerView;
              final RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        // Deletes the cached file through the bound service or a DELETE intent.
        case 19:
          if (playlist != null) {
            AudioItem track = playlist.get(menuItemIndex);
            if (track != null) {
              if (audioCacheService != null) {
                audioCacheService.deleteCachedFile(track.url);
              } else {
                Intent intent = new Intent("com.weltavik.sdfasfawetqads.AudioCache.action.DELETE",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
                intent.putExtra("com.weltavik.sdfasfawetqads.extra.FROM_URI",
                    track.url);
                startService(intent);
              }
            }
          }
          break;
        // Unknown groups go to the superclass.
        default:
          didSomething = super.onContextItemSelected(item);
          break;
      }
    } else {
      didSomething = super.onContextItemSelected(item);
    }
    return didSomething;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(
        R.string.Audio282777_activity_title);
    // Inflates the music controls layout into the stub; if inflation gives no view, the stub is
    // hidden.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // -1 is View.NO_ID, so the inflated layout keeps its own id.
      stub.setInflatedId(-1);
      View stubView = stub.inflate();
      if (stubView == null) {
        stub.setVisibility(View.GONE);
      }
    }
    // The control buttons get this activity as click listener; missing buttons are skipped.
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
    // The recycler is used without a null check, so the layout must contain it.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (defaultTintColor == -1) {
      defaultTintColor = AppUtils.getThemeColor(this);
    }

    // Becomes true when a track info fetch was in progress before recreation.
    boolean playlistControlRequest = false;
    // First, retrieve the state.
    if (savedInstanceState != null) {
      // Restores the dialog and progress state written by onSaveInstanceState under the same keys.
      showingTrackInfo = savedInstanceState.getBoolean(
          "ShowingTrackInfo");
      lastFailedUrl = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem =
          (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackItem != null) {
        playlistControlRequest = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",
          0);

      // The restored title is shown at once.
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    pendingRefresh = false;
    // The expandable flag is decided only while the playlist manager is not loading or expanding. A
    // non-expandable list is built straight from the resource arrays.
    if (!Audio282777_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(
          this,
          R.array.Audio282777_track_types,
          R.array.Audio282777_track_files);
      // Expandable lists load from the saved file, and the menu keeps its refresh item.
      if (playlistExpandable) {
        needRefreshAction = true;
        // A saved playlist is trusted for a day, unless track info is pending.
        long maxAge = 86400000;
        if (showingTrackInfo || playlistControlRequest) {
          maxAge = 0;
        }
        loadPlaylistFile(maxAge);
      } else {
        // A non-expandable list is built at once from the four resource arrays with the saved
        // modes, and the adapter is set now.
        Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander(this);
        expander.id =
            "Audio282777/playlist_768761_703316_282777";
        expander = expander.fromResources(
            this,
            R.array.Audio282777_track_files,
            R.array.Audio282777_track_titles,
            R.array.Audio282777_track_descriptions,
            R.array.Audio282777_track_types);
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.activityClass = getClass().getName();
        playlist = expander.build();
        setupRecyclerAdapter();
      }
    } else {
      // While the manager is busy, a fresh start recomputes the flags and a restored start keeps
      // the saved ones; no load is started here.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio282777_track_types,
            R.array.Audio282777_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio282777_PlaylistManager.isExpanding(this)) {
        // Show the activity progress icon in the header.
        showRefreshAction();
      }
    }

    // Volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadAds(this,
        (LinearLayout) findViewById(R.id.contentAdLayout));
    // Records the current rotation.
    Display display =
        ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }
    // Starts with theme colors; onToolbarSwatchReady recolors once a swatch arrives.
    applyColorTheme(-1);
  }

  /**
   * Builds the managed dialogs: 2 is the track info dialog and 3 the indeterminate progress shown
   * while info is fetched; other ids go to the superclass.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case 2: {
        trackInfoView = LayoutInflater.from(this)
            .inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setCancelable(true)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                  @Override
                  public final void onClick(DialogInterface di,
                                            int which) {
                    // The OK button and cancellation both clear the flag, so the dialog is not
                    // brought back after recreation.
                    showingTrackInfo = false;
                  }
                })
            .setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                  @Override
                  public final void onCancel(DialogInterface di) {
                    showingTrackInfo = false;
                  }
                }
            )
            .create();
        break;
      }
      case 3: {
        dialog = new ProgressDialog(this);
        ((ProgressDialog) dialog).setMessage(
            getString(R.string.getting_track_info));
        ((ProgressDialog) dialog).setIndeterminate(true);
        dialog.setOnCancelListener(
            new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface di) {
                // Cancelling while a task runs stops it, forgets the item and removes the dialog
                // so it is created fresh next time.
                if (trackInfoTask != null) {
                  trackInfoTask.cancel(true);
                  trackInfoTask = null;
                  pendingTrackItem = null;
                  removeDialog(3);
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

  /* Creates the menu items */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    final MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu,
        menu);
    // When shareMenuVisible, the share item is always shown in the toolbar with the share icon;
    // otherwise it is removed.
    if (shareMenuVisible) {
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
    // The refresh item is kept only when needed, and a progress request made before the menu
    // existed is shown now.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressPending) {
        showRefreshAction();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  protected void onDestroy() {
    // Cancels a running info fetch and forgets the pending item and the service.
    super.onDestroy();
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean didSomething = false;
    switch (item.getItemId()) {
      // The list position is saved before expanding so the list can reopen at the same row.
      case R.id.refresh:
        // Save the list position and current track first.
        savePlaylistState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        didSomething = true;
        break;
      // Always reports that there is no current track.
      case R.id.goto_current_track:
        didSomething = true;
        Toast.makeText(this, R.string.no_current_track,
            Toast.LENGTH_LONG).show();
        break;
      // The shuffle cases leave didSomething false, so these items also reach the superclass.
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
            null);
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
            null);
        break;
      // Repeat items change nothing without a playlist.
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
              null);
          didSomething = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
              null);
          didSomething = true;
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          didSomething = true;
        }
        break;
      case R.id.share:
        String label = "";
        // With a prepared service, the share text is its now-playing text, unless it equals
        // no_track, plus the URL of a URL item after a space; for example text "S" and a URL item
        // give the listening_to text for "S", a space and the URL.
        if (audioService != null && audioService.isPrepared()) {
          String title = audioService.getNowPlayingText();
          if (title != null
              && title.length() > 0
              && !title.equals(getString(R.string.no_track))) {
            label = getString(R.string.listening_to, title);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isUrl()) {
            if (label.length() > 0) {
              label += " ";
            }
            label += currentItem.url;
          }
        } else if (playlist != null
            && playlist.getCurrentIndex() != -1) {
          // Without a prepared service, the label comes from the playlist's current item, if there
          // is one.
          AudioItem currentItem = playlist.getCurrentItem();
          label = formatTrackLabel(currentItem);
        }
        // An empty label falls back to listening_to with the app name.
        if (label.length() == 0) {
          label = getString(R.string.listening_to,
              AppUtils.getAppName(this, defaultTintColor));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT,
            label);
        startActivity(shareIntent);
        didSomething = true;
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(),
              null,
              this,
              audioService.getClass());
          startService(intent);
        }
        didSomething = true;
        break;
      default:
        break;
    }

    // Unhandled items go to the superclass.
    return didSomething || super.onOptionsItemSelected(item);
  }
  @Override
  protected void onPause() {
    // Saves the scroll row and playback state each time the activity leaves the foreground.
    super.onPause();
    savePlaylistState();
    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
      // Only while the dialog should be showing: the title always shows, with a placeholder when
      // empty, and each other section shows its text or is hidden with its heading and divider
      // when empty.
      if (showingTrackInfo && trackInfoView != null) {
        TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (view != null) {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            view.setText(trackInfoTitle);
          } else {
            view.setText(getString(R.string.track_has_no_title));
          }
        }
        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        view = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (view != null) {
            view.setText(trackInfoArtist);
            view.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (view != null) {
            view.setVisibility(View.GONE);
          }
        }
        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        view = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (view != null) {
            view.setText(trackInfoAlbum);
            view.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (view != null) {
            view.setVisibility(View.GONE);
          }
        }
        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        view = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (view != null) {
            view.setText(trackInfoYear);
            view.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (view != null) {
            view.setVisibility(View.GONE);
          }
        }
        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (view != null) {
            view.setText(trackInfoShoutcast);
            view.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (view != null) {
            view.setVisibility(View.GONE);
          }
        }
        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        view = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (view != null) {
            view.setText(trackInfoDescription);
            view.setVisibility(View.VISIBLE);
            // The saved scroll offset is applied by posting, so it runs after the new text is laid
            // out.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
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
          if (view != null) {
            view.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == 3) {
      // Dialog 3 starts the fetch for pendingTrackItem: live streams get metadata unless the URL
      // matches lastFailedUrl, assets are read from the app's assets, and other tracks are read
      // remotely. With no pending item an error runnable is posted.
      if (pendingTrackItem != null) {
        if (pendingTrackItem.type.isLiveStream()) {
          // A URL that already failed is not fetched again; the dialog shows with an empty info
          // instead.
          if (hasNewHtml(pendingTrackItem.url)) {
            // Fetch the stream's metadata in the background.
            AudioItem trackInfoItem = pendingTrackItem;
            Audio282777FetchListener resultCallback =
                new Audio282777FetchListener(this,
                    trackInfoItem);
            MetadataTask task = new MetadataTask(resultCallback);
            trackInfoTask = task;
            task.execute(new String[]{ trackInfoItem.url });
          } else {
            // Show the track info without stream metadata.
            showTrackInfo(pendingTrackItem, TrackInfo2.empty());
          }
        } else {
          AudioItem trackInfoItem = pendingTrackItem;
          Audio282777TrackInfoListener resultCallback = new Audio282777TrackInfoListener(this,
              trackInfoItem);
          if (trackInfoItem.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(resultCallback);
            trackInfoTask = task;
            try {
              String fileName = trackInfoItem.url;
              // Asset paths are prefixed with the playlist folder: folder "music" and file "a.mp3"
              // open "music/a.mp3"; an empty or missing folder leaves the name alone.
              String path = playlist != null ? playlist.folder : null;
              if (path != null
                  && !"".equals(path)) {
                fileName = path + "/" + fileName;
              }
              task.execute(new AssetFileDescriptor[]{ getAssets().openFd(fileName) });
            } catch (IOException e) {
              // When the asset cannot be opened, the fetch is abandoned and a runnable built from
              // the item is posted to handler instead.
              e.printStackTrace();
              trackInfoTask = null;
              pendingTrackItem = null;
              if (handler != null) {
                handler.post(new Audio282777ShowTrackInfoRunnable(
                    this,
                    trackInfoItem));
              }
            }
          } else {
            RemoteInfoTask task = new RemoteInfoTask(resultCallback);
            trackInfoTask = task;
            task.execute(new String[]{ trackInfoItem.url });
          }
        }
      } else {
        // Posted rather than run directly, so the work happens after this preparation returns.
        if (handler != null) {
          handler.post(new Audio282777TrackInfoErrorRunnable(this));
        }
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Select the corresponding shuffle mode menu item
    // so it shows as "selected" when the menu is opened
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    // Checks the submenu item matching the saved shuffle mode.
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        item = subMenu.findItem(
            shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    // Similarly, select the corresponding repeat mode menu item
    // so it shows as "selected" when the menu is opened
    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        // Unknown repeat modes check the off item.
        int resId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case OFF:
            resId = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            resId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            resId = R.id.repeat_mode_all;
            break;
          default:
            resId = R.id.repeat_mode_off;
            break;
        }
        item = subMenu.findItem(resId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions, int[] grantResults) {
    // Codes 1 to 3 match the request codes from setTrackWithPermission; a grant starts the service
    // for the stored position, and a refusal does nothing.
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // Every result clears the pending pair, granted or not.
    pendingRequestCode = -1;
    pendingRingtoneType = -1;
  }

  @Override
  protected void onRestart() {
    // For an expandable list, an EXPANDED status expands again and a SAVED status reloads the file
    // with the one-day limit; other statuses do nothing.
    super.onRestart();
    // Expand or reload an expandable playlist depending on the manager's status.
    if (playlistExpandable) {
      AdManager.refreshAds();
      PlaylistStatus status = Audio282777_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylistFile(86400000);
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
    // Marks that the instance is being retained across a configuration change.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Writes the keys onCreate reads back.
    super.onSaveInstanceState(outState);
    // Save the current track info and the show/hide state for the dialog.
    if (pendingTrackItem != null) {
      // Saved only while a fetch is pending, so onCreate can tell from its presence that a fetch
      // was interrupted.
      outState.putParcelable("GettingTrackInfo",
          pendingTrackItem);
    }
    outState.putString("LastBad7Html", lastFailedUrl);
    outState.putBoolean("ShowingTrackInfo",
        showingTrackInfo);
    // The scroll offset is saved only while the dialog shows; otherwise onCreate restores 0.
    if (showingTrackInfo) {
      if (trackInfoView != null) {
        View container = trackInfoView.findViewById(R.id.scrollview);
        if (container != null) {
          trackInfoScrollY = container.getScrollY();
          outState.putInt("TrackInfoScrollY",
              trackInfoScrollY);
        }
      }
    }
    outState.putString("TrackInfoTitle",
        trackInfoTitle);
    outState.putString("TrackInfoAlbum",
        trackInfoAlbum);
    outState.putString("TrackInfoArtist",
        trackInfoArtist);
    outState.putString("TrackInfoYear",
        trackInfoYear);
    outState.putString("TrackInfoShoutcast",
        trackInfoShoutcast);
    outState.putString("TrackInfoDescription",
        trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady",
        progressPending);
    outState.putBoolean("NeedRefreshAction",
        needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable",
        playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  // Binds the audioService and registers the broadcast receivers.
  @Override
  protected void onStart() {
    super.onStart();
    // The player type is re-read each time the activity becomes visible.
    this.playerType =
        PodcastPreferences.getPlayerType(this);
    // If we aren't connected to the audioService, connect.
    if (!serviceBound && !bindRequested) {
      // Set before binding so a second onStart before the connection arrives does not bind twice;
      // onStop clears it.
      bindRequested = true;
      // The START action carries PLAYER_TYPE 0, and BIND_AUTO_CREATE creates the service if it is
      // not running.
      Intent intent = new Intent(
          "com.weltavik.sdfasfawetqads.audio.action.START",
          null,
          this,
          AudioService.class);
      intent.putExtra(
          "com.weltavik.sdfasfawetqads.extra.PLAYER_TYPE",
          0);
      this.bindService(intent, playerConnection,
          Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      // Stores whether the bind request was accepted, so onStop unbinds only an accepted one.
      cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    // Each receiver is registered once per start and set to null when onStop unregisters it.
    if (audioServiceReceiver == null) {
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
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = this.new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        this.registerReceiver(audioServiceReceiver, intentFilter);
      }
    }
    if (setRingtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter(
          "com.weltavik.sdfasfawetqads.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction(
          "com.weltavik.sdfasfawetqads.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = this.new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        this.registerReceiver(setRingtoneReceiver, intentFilter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter intentFilter = new IntentFilter(
          "com.weltavik.sdfasfawetqads.Audio282777.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction(
          "com.weltavik.sdfasfawetqads.Audio282777.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction(
          "com.weltavik.sdfasfawetqads.Audio282777.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction(
          "com.weltavik.sdfasfawetqads.Audio282777.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction(
          "com.weltavik.sdfasfawetqads.Audio282777.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = this.new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        this.registerReceiver(playlistManagerReceiver, intentFilter);
      }
    }
    // Brings the seek bar in line with the service if it is already connected.
    updateSeekBar();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // Save an expandable playlist unless the playlist manager is busy with it.
    if (playlistExpandable && !Audio282777_PlaylistManager
        .isSavingOrExpanding(this)) {
      savePlaylist();
    }

    // Cancels the cache scan before unbinding the cache service, then stops blinking and leaves
    // the elapsed time visible.
    if (cacheStatusTask != null) {
      cacheStatusTask.cancel(true);
      cacheStatusTask = null;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }
    if (blinkTimer != null) {
      blinkTimer.stop();
    }
    if (currentTimeView != null) {
      currentTimeView.setVisibility(View.VISIBLE);
    }

    if (serviceBound || bindRequested) {
      // Release the connection to audioService so that the audioService
      // will be able to exit.
      unbindService(playerConnection);
      // Unbinding happens when binding was requested even if the connection never arrived, and
      // both flags are reset so onStart binds again.
      serviceBound = false;
      bindRequested = false;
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
    // Clean up view references.
    trackTitleView = null;
    // Views are dropped so the next start looks them up again, and the progress indicator is
    // hidden.
    seekBar = null;
    hideRefreshAction();
  }

  @Override
  protected void onToolbarSwatchReady(int darkMutedColor, int lightVibrantColor) {
    // -1 means the swatch has no dark muted color and the background stays.
    if (darkMutedColor != -1) {
      toolbarColor = darkMutedColor;
      LinearLayout controlsLayout =
          (LinearLayout) findViewById(R.id.music_controls);
      if (controlsLayout != null) {
        controlsLayout.setBackgroundColor(toolbarColor);
      }
    }
    // The light vibrant color becomes the active control color; -1 falls back to the theme color.
    applyColorTheme(lightVibrantColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService and
   * unregistered in onStop.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {

    /**
     * Handles results from the SetRingtoneService.
     *
     * @param context The context.
     * @param intent The intent.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.weltavik.sdfasfawetqads.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.weltavik.sdfasfawetqads.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {

    /**
     * Handles results from the Audio282777_PlaylistManager.
     *
     * @param context The context.
     * @param intent The intent.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // A loaded playlist replaces the field, takes the saved modes, goes to the service, fills
      // the adapter and is saved back. The service check is made before the field is replaced, so
      // it compares the service's list with the old playlist.
      if ("com.weltavik.sdfasfawetqads.Audio282777.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        Playlist servicePlaylist =
            audioService != null ? audioService.getPlaylist() : null;
        // True when the service has no list or the same list as the old playlist; only then is the
        // service switched to the loaded one.
        boolean isServicePlaylist =
            audioService != null
                && (servicePlaylist == null || servicePlaylist
                .isSameAs(playlist));
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        Playlist loadedPlaylist =
            Audio282777_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          assignPlaylist(playlist);
          setupRecyclerAdapter();
          updateShuffleIndicator(loadShuffleMode());
          updateRepeatIndicator(loadRepeatMode());
          // Writes the list back through the manager, which answers with PLAYLIST_SAVED.
          savePlaylist();
          if (isServicePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          updateSeekBar();
          // Resumes blinking when the service is paused on this playlist.
          if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
              if (blinkTimer != null) {
                blinkTimer.start();
              }
            }
          }
        }
      } else if ("com.weltavik.sdfasfawetqads.Audio282777.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // The saved playlist couldn't be loaded, so expand it again.
        expandPlaylist();
      } else if ("com.weltavik.sdfasfawetqads.Audio282777.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
          action)) {
        // Same handling for an expanded list, without the save, seek bar update or blink, and the
        // progress indicator is hidden whether or not a list arrived.
        Playlist servicePlaylist =
            audioService != null ? audioService.getPlaylist() : null;
        boolean isServicePlaylist =
            audioService != null && (servicePlaylist == null
                || servicePlaylist.isSameAs(playlist));
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        Playlist loadedPlaylist =
            Audio282777_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          assignPlaylist(playlist);
          setupRecyclerAdapter();
          updateShuffleIndicator(loadShuffleMode());
          updateRepeatIndicator(loadRepeatMode());
          if (isServicePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        hideRefreshAction();
      } else if ("com.weltavik.sdfasfawetqads.Audio282777.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.weltavik.sdfasfawetqads.Audio282777.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING hides the
        // progress indicator.
        String statusString = intent.getStringExtra(
            "com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          PlaylistStatus status =
              PlaylistStatus.valueOf(statusString);
          switch (status) {
            case ERROR_EXPANDING:
              // Hide the activity progress icon in the header.
              hideRefreshAction();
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

  /**
   * Listens for broadcasts from the AudioService.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    /**
     * Does the right thing when the player changes state.
     *
     * @param context The context of the broadcast.
     * @param intent The intent of the broadcast.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      // Broadcasts are ignored unless the service is playing this playlist.
      String action = intent.getAction();
      // first, ignore whatever it's saying if it's not about our playlist.
      if (!isPlayingThisPlaylist()) {
        // The service is not playing our playlist, so disregard its state.
      } else if ("com.weltavik.sdfasfawetqads.broadcast.STATE_CHANGED".equals(action)) {
        // The STATE extra must name a PlaybackState constant, since valueOf throws for anything
        // else.
        String playbackState = intent.getStringExtra(
            "com.weltavik.sdfasfawetqads.extra.STATE");
        intent.getIntExtra(
            "com.weltavik.sdfasfawetqads.extra.PLAYER_TYPE",
            0);
        AudioService.PlaybackState state =
            AudioService.PlaybackState.valueOf(playbackState);
        // Preparing shows the new title and zero time; Playing restarts progress tracking; Paused
        // shows play and blinks; Stopped clears progress and title. Preparing, Playing and Stopped
        // stop the blink with the time left visible.
        switch (state) {
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            if (blinkTimer != null
                && currentTimeView != null) {
              blinkTimer.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          case Playing:
            // Start following the playback progress again.
            updateSeekBar();
            updatePlayPauseButtons(true);
            if (blinkTimer != null
                && currentTimeView != null) {
              blinkTimer.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            break;
          case Paused:
            // When paused, ensure that the play button is visible.
            updatePlayPauseButtons(false);
            if (blinkTimer != null) {
              blinkTimer.start();
            }
            break;
          case Stopped:
            if (seekBar == null) {
              seekBar =
                  (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            // When stop is pressed (or after playback completion),
            // ensure the play button is visible.
            updatePlayPauseButtons(false);
            if (blinkTimer != null
                && currentTimeView != null) {
              blinkTimer.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            // When the audioService is stopped, we clear the track title.
            if (statusText != null
                && !statusText.equals(
                getString(R.string.no_track))) {
              // We only update the title if it doesn't indicate "No Track".
              setTrackTitle("");
            }
            break;
          default:
            break;
        }
        // Rows redraw after each state change.
        RecyclerView recyclerView =
            Audio282777.this.recyclerView;
        final RecyclerView.Adapter adapter =
            recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.weltavik.sdfasfawetqads.broadcast.POSITION_CHANGED".equals(action)) {
        // Just do the progress bar.
        if (seekBar != null) {
          // Position updates move the bar and text only when the bar is cached.
          int seekPosition = intent.getIntExtra(
              "com.weltavik.sdfasfawetqads.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTimeText(
              TimeFormatter.format(seekPosition));
        }
      } else if ("com.weltavik.sdfasfawetqads.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // Change the title based on both the "now playing" text and the current state.
        String nowPlayingText = intent.getStringExtra(
            "com.weltavik.sdfasfawetqads.extra.NOW_PLAYING_TEXT");
        // Empty or missing text becomes no_track. Non-empty text is cleared while stopped unless
        // the title already says no_track, so a stopped player shows an empty title.
        if (nowPlayingText != null && nowPlayingText.length() != 0) {
          // While stopped, clear the text unless the title says "No Track".
          if (audioService != null
              && audioService.getState() == AudioService.PlaybackState.Stopped
              && statusText != null
              && !statusText.equals(getString(R.string.no_track))) {
            nowPlayingText = "";
          }
        } else {
          nowPlayingText = getString(R.string.no_track);
        }
        setTrackTitle(nowPlayingText);
      } else if ("com.weltavik.sdfasfawetqads.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.weltavik.sdfasfawetqads.broadcast.ERROR".equals(action)) {
        // Errors with a message replace the title; errors without one are ignored.
        String errorMessage = intent.getStringExtra(
            "com.weltavik.sdfasfawetqads.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  // Brings the cache states of the playlist's items in line with the player.
  final class CacheStatusTask extends AsyncTask {
    /**
     * Activity to scan; it must be set before execute.
     */
    Audio282777 activity;

    @Override
    protected void onCancelled() {
    }

    /**
     * Runs on a background thread: for each playlist item known to the cache it clears the
     * downloaded mark when caching is off or the cached file is gone, requeues queued downloads,
     * and fixes playing states, returning whether any state changed.
     */
    @Override
    protected final Object doInBackground(Object[] params) {
      boolean changedStatus = false;
      Playlist playlist = activity.playlist;
      if (playlist != null && activity.audioCacheService != null) {
        // cacheCleanup holds the auto-download setting and decides whether queued items are
        // requeued.
        boolean cacheEnabled = CacheSettings.isCacheEnabled();
        boolean cacheCleanup = CacheSettings.isAutoDownloadEnabled();
        AudioService service = activity.audioService;
        if (service != null) {
          boolean isCurrentPlaylist = playlist != null
              && playlist.isSameAs(service.getPlaylist());
          // When the service is on another playlist, the current track is AudioItem.empty() and
          // isCurrentPlaylist is false, so no row is marked as playing.
          AudioItem currentTrack = isCurrentPlaylist ? service.getCurrentItem() : AudioItem.empty();
          int trackCount = playlist.size();
          for (int i = 0; i < trackCount; i++) {
            // Cancellation stops the scan between items; states already changed stay changed.
            if (isCancelled()) {
              break;
            }
            AudioItem item = playlist.get(i);
            if (item != null) {
              String pathName = item.url;
              boolean isCurrentTrack = item.isSameTrack(currentTrack);
              if (activity.audioCacheService.contains(pathName)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(pathName);
                // For example, an item marked downloaded whose cached file is missing is marked
                // not downloaded, and the rows redraw when the task ends.
                if (cacheItem.downloaded) {
                  // Mark it as not downloaded unless caching is on
                  // and the cached file exists.
                  boolean cached = false;
                  if (cacheEnabled) {
                    AudioCacheService cacheService = activity.audioCacheService;
                    String filePath = pathName;
                    if (cacheService != null && filePath != null
                        && filePath.length() > 0) {
                      File cacheFile = new File(cacheService.getCachedFilePath(filePath));
                      cached = cacheFile.exists();
                    }
                  }
                  if (!cached) {
                    activity.audioCacheService.setDownloaded(
                        pathName, false);
                    changedStatus = true;
                  }
                }
                CacheItem.CacheState previousState =
                    cacheItem.state;
                if (cacheCleanup
                    && previousState == CacheItem.CacheState.QUEUED) {
                  // Queue the download again for a cacheable, non-live item.
                  if (item.isCacheable() && !item.type.isLiveStream()) {
                    activity.audioCacheService.download(
                            item.url, false, false);
                  }
                } else if (previousState == CacheItem.CacheState.PLAYING
                    || previousState == CacheItem.CacheState.STREAMING) {
                  // We thought it was playing, but the service is on
                  // another playlist or another track; change its
                  // status to STOPPED.
                  if (!isCurrentPlaylist
                      || !isCurrentTrack) {
                    // A row left in PLAYING or STREAMING while the service is on another playlist
                    // or another track is set to STOPPED.
                    activity.audioCacheService.setState(
                        pathName,
                        CacheItem.CacheState.STOPPED);
                    changedStatus = true;
                  }
                }
              }
              // The service's current track gets STREAMING, PLAYING or PAUSED from the service's
              // state; any other state leaves its stored state.
              if (isCurrentPlaylist && isCurrentTrack) {
                if (service.isPlaying()) {
                  if (service.isStreaming()) {
                    activity.audioCacheService.setState(pathName,
                        CacheItem.CacheState.STREAMING);
                    changedStatus = true;
                  } else {
                    activity.audioCacheService.setState(pathName,
                        CacheItem.CacheState.PLAYING);
                    changedStatus = true;
                  }
                } else if (service.isPaused()) {
                  activity.audioCacheService.setState(pathName,
                      CacheItem.CacheState.PAUSED);
                  changedStatus = true;
                }
              }
            }
          }
        } else {
          // There is no audio service, so only check that the
          // downloaded items still have their cached files.
          int trackCount = playlist.size();
          // Without a service only the downloaded marks are checked.
          for (int i = 0; i < trackCount; i++) {
            if (isCancelled()) {
              break;
            }
            AudioItem item = playlist.get(i);
            if (item != null) {
              String pathName = item.url;
              if (activity.audioCacheService.contains(pathName)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(pathName);
                if (cacheItem.downloaded) {
                  // Mark it as not downloaded unless caching is on
                  // and the cached file exists.
                  boolean cached = false;
                  if (cacheEnabled) {
                    AudioCacheService cacheService = activity.audioCacheService;
                    String filePath = pathName;
                    if (cacheService != null && filePath != null
                        && filePath.length() > 0) {
                      File cacheFile = new File(
                          cacheService.getCachedFilePath(filePath));
                      cached = cacheFile.exists();
                    }
                  }
                  if (!cached) {
                    activity.audioCacheService.setDownloaded(
                        pathName, false);
                    changedStatus = true;
                  }
                }
              }
            }
          }
        }
      }
      // Boxed so AsyncTask can pass it to onPostExecute.
      return new Boolean(changedStatus);
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changedStatus = (Boolean) result;

      // Redraws only when something changed and the task was not cancelled.
      if (!isCancelled() && changedStatus
          && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
