/*
 * Dismisses the activity's dialog 3 and shows a long toast saying the track information could not
 * be obtained.
 */
package com.weltavik.sdfasfawetqads;

import android.widget.Toast;

final class Audio282741TrackInfoErrorRunnable implements Runnable {
    final Audio282741 activity;

    Audio282741TrackInfoErrorRunnable(Audio282741 audio) {
        activity = audio;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);

        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
