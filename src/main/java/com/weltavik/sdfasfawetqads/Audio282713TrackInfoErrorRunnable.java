/*
 * Dismisses the activity's progress dialog and shows a long toast saying the track info could not
 * be obtained.
 */
package com.weltavik.sdfasfawetqads;

import android.widget.Toast;

final class Audio282713TrackInfoErrorRunnable implements Runnable {

	Audio282713TrackInfoErrorRunnable(Audio282713 activity) {
		outer = activity;
	}

	@Override
	public final void run()	{
		outer.removeDialog(Audio282713.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	final Audio282713 outer;
}
