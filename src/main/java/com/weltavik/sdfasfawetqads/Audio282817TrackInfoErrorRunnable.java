/*
 * Runs when track info cannot be obtained: removes the progress dialog with id 3 and shows a long
 * failure toast on the activity.
 */
package com.weltavik.sdfasfawetqads;

import android.widget.Toast;

final class Audio282817TrackInfoErrorRunnable implements Runnable {
    final Audio282817 owner;

    Audio282817TrackInfoErrorRunnable(Audio282817 activity) {
        this.owner = activity;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
