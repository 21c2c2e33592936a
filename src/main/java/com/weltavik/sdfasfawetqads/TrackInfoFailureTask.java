package com.weltavik.sdfasfawetqads;

import android.widget.Toast;

/**
 * Removes the loading dialog and shows a message that the track info could not be fetched.
 */
final class TrackInfoFailureTask implements Runnable {

	final Audio282873 owner;
	
	TrackInfoFailureTask(final Audio282873 in1) {
		owner = in1;
	}

	@Override
	public final void run() {
		// Only dialog 3 is removed; no track info fields change and dialog 2 stays hidden.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
