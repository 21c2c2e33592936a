/*
 * When run, closes dialog 3 on the held Audio282768 activity and shows a long toast saying the
 * track info could not be obtained.
 */
package com.weltavik.sdfasfawetqads;

import android.widget.Toast;

final class Audio282768TrackInfoErrorRunnable implements Runnable
{
    final Audio282768 outer;
    
    Audio282768TrackInfoErrorRunnable(Audio282768 activity)
    {
        this.outer = activity;
    }
    
    @Override
    public final void run()
    {
        // removeDialog discards the dialog instance, so a later showDialog(3) builds it afresh
        // instead of reusing this one.
        this.outer.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
