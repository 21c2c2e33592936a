/*
 * Posted as a Runnable, it closes dialog 3 of an Audio282823 activity and shows a long
 * unable_to_get_track_info toast, leaving the activity's other fields untouched.
 */
package com.weltavik.sdfasfawetqads;

import android.widget.Toast;

final class Audio282823TrackInfoErrorRunnable implements Runnable {
    final Audio282823 activity;

    Audio282823TrackInfoErrorRunnable(Audio282823 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
