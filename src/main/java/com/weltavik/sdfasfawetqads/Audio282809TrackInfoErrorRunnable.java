/*
 * Closes dialog 3 on the outer activity, then shows a long toast saying track info could not be
 * obtained; nothing else changes.
 */
package com.weltavik.sdfasfawetqads;

import android.widget.Toast;

final class Audio282809TrackInfoErrorRunnable implements Runnable {
    final Audio282809 outer;

    Audio282809TrackInfoErrorRunnable(Audio282809 self) {
        this.outer = self;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }}
