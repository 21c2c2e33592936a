package com.weltavik.sdfasfawetqads;

import android.widget.Toast;

/** Runnable for displaying error when loading track information. */
final class TrackInfoErrorRunnable implements Runnable {
	final Audio282857 activity;
	
	TrackInfoErrorRunnable(Audio282857 owner) {
		activity = owner;
	}

	@Override
	public final void run() {
		// Only dialog 3 is dismissed; the activity's info fields and flags are left unchanged.
		activity.removeDialog(3);
		// Inform user using Toast (instead of dialog) that information fetch didn't work
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
