/*
 * Dismisses and discards dialog 3 of the activity, then shows the unable_to_get_track_info string
 * as a toast with the activity as context.
 */
package com.weltavik.sdfasfawetqads;

import android.widget.Toast;

final class Audio282841TrackInfoErrorRunnable
  implements Runnable
{
  final Audio282841 activity;

  Audio282841TrackInfoErrorRunnable(Audio282841 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // The 1 passed to makeText is Toast.LENGTH_LONG.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
