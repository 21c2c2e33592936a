/*
 * Reports a failed track-info lookup on the Audio282880 screen: run removes dialog 3 and shows a
 * long toast, leaving every track field as it was.
 */
package com.weltavik.sdfasfawetqads;

import android.widget.Toast;

  final class Audio282880TrackInfoErrorRunnable
    implements Runnable
  {
    final Audio282880 audio;

    Audio282880TrackInfoErrorRunnable(Audio282880 audio) {
      this.audio = audio;
    }
    
    @Override
    public final void run()
    {
      audio.removeDialog(3);
      // A duration of 1 is Toast.LENGTH_LONG.
      Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
  }
