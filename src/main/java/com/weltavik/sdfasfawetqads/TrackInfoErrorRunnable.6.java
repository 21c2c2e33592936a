package com.weltavik.sdfasfawetqads;

import android.widget.Toast;

final class TrackInfoErrorRunnable
implements Runnable
{
final Audio282814 outer;

TrackInfoErrorRunnable(Audio282814 paramAudioPlayer)
{
this.outer = paramAudioPlayer;
}

@Override
public final void run()
{
   outer.removeDialog(3);
   // Duration 1 is Toast.LENGTH_LONG.
   Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
}
}
