/*
 * A Runnable that removes the owner's dialog 3 and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.weltavik.sdfasfawetqads;

import android.widget.Toast;

final class UnableToGetTrackInfoTask implements Runnable {
	final Audio282819 owner;

	UnableToGetTrackInfoTask(Audio282819 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// 3: "getting track info" dialog
		this.owner.removeDialog(3);
		Toast.makeText(this.owner,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
