package com.weltavik.sdfasfawetqads;

import android.widget.Toast;

final class Audio282777TrackInfoErrorRunnable implements Runnable {
  final Audio282777 this$0;
  
  Audio282777TrackInfoErrorRunnable(Audio282777 paramAudio282777) {
    this.this$0 = paramAudio282777;
  }
  
  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    // 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
