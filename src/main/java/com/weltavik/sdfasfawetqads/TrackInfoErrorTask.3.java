package com.weltavik.sdfasfawetqads;

import android.widget.Toast;

/**
 * Runnable which displays an error message.
 */
final class TrackInfoErrorTask implements Runnable {
	private final Audio282738 owner;

	TrackInfoErrorTask(Audio282738 owner) {
		this.owner = owner;
	}

	@Override
	@SuppressWarnings("deprecation")
	public final void run() {
		// progress dialog
		owner.removeDialog(3);
		// owner is the Context for the toast. Run this on the UI thread, since it removes a dialog
		// and shows a Toast.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
