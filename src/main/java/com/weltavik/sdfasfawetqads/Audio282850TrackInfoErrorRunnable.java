/*
 * Removes progress dialog 3 and shows a long error toast in place of track info. The dialog and
 * toast calls must run on the UI thread.
 */
package com.weltavik.sdfasfawetqads;

import android.widget.Toast;

final class Audio282850TrackInfoErrorRunnable implements Runnable {
    final Audio282850 owner;

    Audio282850TrackInfoErrorRunnable(Audio282850 activity) {
        this.owner = activity;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // The flag value 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
