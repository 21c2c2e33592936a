/*
 * Removes dialog 3 on the given activity, then shows a long toast saying track info could not be
 * fetched.
 */
package com.weltavik.sdfasfawetqads;

import android.widget.Toast;

final class Audio282854TrackInfoErrorRunnable implements Runnable {
   Audio282854TrackInfoErrorRunnable(Audio282854 audio) {
      this.activity = audio;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      // A duration of 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
   }

   final Audio282854 activity;
}
