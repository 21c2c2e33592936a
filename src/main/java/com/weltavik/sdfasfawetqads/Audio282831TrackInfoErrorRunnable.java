/*
 * Handles a failed track-info request: closes dialog 3 on the captured activity and shows the
 * unable_to_get_track_info message as a long toast.
 */
package com.weltavik.sdfasfawetqads;

import android.widget.Toast;

final class Audio282831TrackInfoErrorRunnable implements Runnable {
    
    final Audio282831 activity;
    
    Audio282831TrackInfoErrorRunnable(Audio282831 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
}
