package com.weltavik.sdfasfawetqads;

import android.widget.Toast;

final class Audio282790TrackInfoErrorRunnable
  implements Runnable
{
  final Audio282790 this$0;
  
  Audio282790TrackInfoErrorRunnable(Audio282790 audio) {
    this$0 = audio;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // The value 1 is Toast.LENGTH_LONG.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
