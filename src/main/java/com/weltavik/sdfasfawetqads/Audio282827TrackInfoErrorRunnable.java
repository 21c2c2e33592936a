/*
 * Removes dialog 3 on the captured activity and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.weltavik.sdfasfawetqads;

import android.widget.Toast;

final class Audio282827TrackInfoErrorRunnable
	implements Runnable
{
	final Audio282827 activity;

	Audio282827TrackInfoErrorRunnable(Audio282827 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
