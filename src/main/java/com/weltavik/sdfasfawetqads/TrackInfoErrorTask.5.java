package com.weltavik.sdfasfawetqads;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast instead.
 */
final class TrackInfoErrorTask
implements Runnable
{
	final Audio282870 activity;
	
	TrackInfoErrorTask(final Audio282870 activity) { this.activity = activity; }
	
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText( activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
}
