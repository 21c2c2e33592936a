/*
 * Runnable that removes dialog 3 from the activity and shows a long toast saying track info could
 * not be fetched.
 */
package com.weltavik.sdfasfawetqads;

import android.widget.Toast;

final class Audio282846TrackInfoErrorRunnable implements Runnable {
	
	final Audio282846 activity;
	
	Audio282846TrackInfoErrorRunnable(final Audio282846 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}

}
