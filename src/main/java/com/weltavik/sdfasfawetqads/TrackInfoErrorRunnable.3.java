package com.weltavik.sdfasfawetqads;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio282745 owner;
    TrackInfoErrorRunnable(Audio282745 activity) {
        owner = activity;
    }

    public final void run() {
        owner.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
