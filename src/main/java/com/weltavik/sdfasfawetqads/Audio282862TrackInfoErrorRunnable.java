/*
 * Closes dialog 3 and shows a long toast that track info could not be obtained.
 */
package com.weltavik.sdfasfawetqads;

import android.widget.Toast;

final class Audio282862TrackInfoErrorRunnable implements Runnable {
	
	final Audio282862 activity;
	
	Audio282862TrackInfoErrorRunnable(final Audio282862 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		// removeDialog discards the dialog, so a later showDialog(3) builds it anew.
		this.activity.removeDialog(3);
		// A duration of 1 equals Toast.LENGTH_LONG.
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
	}
}
