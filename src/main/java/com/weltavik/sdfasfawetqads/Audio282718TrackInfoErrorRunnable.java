/*
 * Closes the getting-track-info progress dialog on the held activity, then shows a long toast
 * saying track info could not be got.
 */
package com.weltavik.sdfasfawetqads;

import android.widget.Toast;

final class Audio282718TrackInfoErrorRunnable implements Runnable
{
    Audio282718TrackInfoErrorRunnable(Audio282718 activity)
    {
        outer = activity;
    }

    @Override
    public final void run()
    {
        // removeDialog discards the dialog, so the next showDialog for this id builds a new one.
        outer.removeDialog(Audio282718.DIALOG_GETTING_TRACK_INFO);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio282718 outer;
}
