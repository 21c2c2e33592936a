/*
 * Removes the activity's getting-track-info progress dialog, then shows a long toast saying track
 * info could not be fetched.
 */
package com.weltavik.sdfasfawetqads;

import android.widget.Toast;

final class Audio282790TrackInfoErrorRunnable
  implements Runnable
{
  final Audio282790 activity;
  
  Audio282790TrackInfoErrorRunnable(Audio282790 audio) {
    activity = audio;
  }
  
  @Override
  public final void run()
  {
    // Removing rather than dismissing makes the next showDialog for this id build the dialog
    // again.
    activity.removeDialog(Audio282790.DIALOG_GETTING_TRACK_INFO);
    // The value 1 is Toast.LENGTH_LONG.
    Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
  }
}
