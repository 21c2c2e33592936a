/*
 * Runnable that ends a track info lookup in failure by removing the getting-track-info progress
 * dialog of the outer activity, then showing an error toast.
 */
package com.weltavik.sdfasfawetqads;

import android.widget.Toast;

final class Audio282728TrackInfoErrorRunnable
	implements Runnable
{

	Audio282728TrackInfoErrorRunnable(Audio282728 activity)
	{
		outer = activity;
	}

	public final void run()
	{
		outer.removeDialog(Audio282728.DIALOG_GETTING_TRACK_INFO);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio282728 outer;
}
