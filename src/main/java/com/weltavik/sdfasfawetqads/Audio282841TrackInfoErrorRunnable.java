package com.weltavik.sdfasfawetqads;

import android.widget.Toast;

final class Audio282841TrackInfoErrorRunnable
  implements Runnable
{
  final Audio282841 this$0;

  Audio282841TrackInfoErrorRunnable(Audio282841 audio)
  {
    this$0 = audio;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // The 1 passed to makeText is Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
