package com.weltavik.sdfasfawetqads;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast instead of the track-info dialog.
 */
final class Audio282823TrackInfoErrorRunnable implements Runnable {
    final Audio282823 this$0;

    Audio282823TrackInfoErrorRunnable(Audio282823 audio282823) {
        this.this$0 = audio282823;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
