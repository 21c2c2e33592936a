package com.weltavik.sdfasfawetqads;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio282758 audio281758;

    TrackInfoErrorRunnable(Audio282758 audio281758) {
        this.audio281758 = audio281758;
    }

    @Override
    public final void run() {
        audio281758.removeDialog(3);
        Toast ts = Toast.makeText(audio281758, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG);
        ts.show();    
    }
}
