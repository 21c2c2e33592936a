/*
 * Dismisses dialog 3 on the Audio282786 instance, then shows the unable_to_get_track_info toast.
 */
package com.weltavik.sdfasfawetqads;

import android.widget.Toast;

final class TrackInfoErrorNotifier implements Runnable {
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    TrackInfoErrorNotifier(Audio282786 outer) {
		this.outer = outer;
	}

	final Audio282786 outer;
}
