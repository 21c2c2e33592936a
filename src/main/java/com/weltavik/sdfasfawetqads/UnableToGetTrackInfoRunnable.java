/*
 * Run on behalf of owner, it removes dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.weltavik.sdfasfawetqads;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements java.lang.Runnable {
    final Audio282721 owner;

    UnableToGetTrackInfoRunnable(Audio282721 audio282721) {
        this.owner = audio282721;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
