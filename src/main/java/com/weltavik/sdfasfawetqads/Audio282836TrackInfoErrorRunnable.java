/*
 * Removes the activity's dialog 3, then shows a long toast saying track info could not be
 * obtained.
 */
package com.weltavik.sdfasfawetqads;

import android.widget.Toast;

final class Audio282836TrackInfoErrorRunnable
    implements Runnable
{
    final Audio282836 activity;

    Audio282836TrackInfoErrorRunnable(Audio282836 audio)
    {
        activity = audio;
    }

    /**
     * Toast.makeText throws on a thread without a Looper, so this must run on one such as the main
     * thread.
     */
    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
