/*
 * Runnable that removes the owner's dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.weltavik.sdfasfawetqads;

import android.widget.Toast;

final class ToastOnTrackInfoFailure implements Runnable {
    final Audio282825 owner;

    ToastOnTrackInfoFailure(Audio282825 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
