/*
 * Runnable that discards the given activity's dialog 3, then shows a toast saying the track info
 * could not be obtained.
 */
package com.weltavik.sdfasfawetqads;

import android.widget.Toast;

final class Audio282777TrackInfoErrorRunnable implements Runnable {
  final Audio282777 activity;
  
  Audio282777TrackInfoErrorRunnable(Audio282777 activity) {
    this.activity = activity;
  }
  
  @Override
  public final void run() {
    this.activity.removeDialog(3);
    // 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
