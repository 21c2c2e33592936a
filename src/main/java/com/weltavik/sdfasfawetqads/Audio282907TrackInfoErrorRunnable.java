/*
 * Dismisses the track-info progress dialog and shows a long toast saying that track info could not
 * be fetched.
 */
package com.weltavik.sdfasfawetqads;

import android.widget.Toast;

final class Audio282907TrackInfoErrorRunnable implements Runnable {

    @Override
    public final void run() {
        activity.removeDialog(3); // track info progress dialog
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio282907 activity;

    Audio282907TrackInfoErrorRunnable(Audio282907 pActivity) {
        super();
        activity = pActivity;
    }

}
