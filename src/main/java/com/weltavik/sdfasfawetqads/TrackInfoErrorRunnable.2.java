package com.weltavik.sdfasfawetqads;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio282733 owner;
	
	TrackInfoErrorRunnable(Audio282733 owner) {
		this.owner = owner;
	}
	
	/**
	 * Closes dialog 3 and shows a long toast; the track info fields keep their earlier values.
	 */
	@Override
	public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
