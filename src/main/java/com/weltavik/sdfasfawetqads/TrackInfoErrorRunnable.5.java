package com.weltavik.sdfasfawetqads;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	TrackInfoErrorRunnable(Audio282798 parent)
	{
		outer = parent;
	}

	@Override
	public final void run()
	{
		// Removes dialog 3, then shows a long toast using outer as the Context.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	private final Audio282798 outer;
}
