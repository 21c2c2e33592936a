/*
 * Closes dialog 3 on the given activity and shows a long toast saying that the track info could
 * not be obtained.
 */
package com.weltavik.sdfasfawetqads;

import android.widget.Toast;

final class TrackInfoErrorRunnable
  implements Runnable
{
  final Audio282716 owner;

  TrackInfoErrorRunnable(Audio282716 activity)
  {
    this.owner = activity;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
