/*
 * Runnable that reports a failed track info lookup to the user of the owner activity, holding only
 * the activity reference it was built with.
 */
package com.weltavik.sdfasfawetqads;

import android.widget.Toast;

final class Audio282727TrackInfoErrorRunnable implements Runnable {
    final Audio282727 owner;

    Audio282727TrackInfoErrorRunnable(Audio282727 activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        // Removes dialog 3 before the failure toast. Duration 1 equals Toast.LENGTH_LONG.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
