/*
 * Removes dialog 3 from audio and shows the unable_to_get_track_info string as a long toast.
 */
package com.weltavik.sdfasfawetqads;

import android.widget.Toast;

final class Audio282878TrackInfoErrorRunnable implements Runnable {
   
   final Audio282878 audio;

   Audio282878TrackInfoErrorRunnable(Audio282878 audio) {
      this.audio = audio;
   }
   
   @Override
   public final void run() {
      audio.removeDialog(3);
      Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
