package com.weltavik.sdfasfawetqads;

import android.widget.Toast;

final class Audio282836TrackInfoErrorRunnable
    implements Runnable
{
    final Audio282836 this$0;

    Audio282836TrackInfoErrorRunnable(Audio282836 audio)
    {
        this$0 = audio;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
