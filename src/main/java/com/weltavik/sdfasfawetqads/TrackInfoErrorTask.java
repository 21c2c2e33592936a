/*
 * Runnable that closes dialog 3 on the given Audio282714, then shows a long toast saying track
 * info could not be fetched.
 */
package com.weltavik.sdfasfawetqads;

import android.widget.Toast;

final /* package */ class TrackInfoErrorTask implements Runnable {
    final Audio282714 audio;
    
    TrackInfoErrorTask(final Audio282714 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, 
                R.string.unable_to_get_track_info, 
                Toast.LENGTH_LONG).show();
    }
}
