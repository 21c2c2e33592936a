/*
 * Removes dialog 3 from the activity and shows a long toast saying that the track info could not
 * be fetched.
 */
package com.weltavik.sdfasfawetqads;

import android.widget.Toast;

final class Audio282752TrackInfoErrorRunnable implements Runnable {
	final Audio282752	activity;

	Audio282752TrackInfoErrorRunnable(Audio282752 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast toast = Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}
