/*
 * Posted as a Runnable, it closes the owner's dialog 3 and reports the failure with a long
 * unable_to_get_track_info toast.
 */
package com.weltavik.sdfasfawetqads;

import android.widget.Toast;

final class Audio282821TrackInfoErrorRunnable implements Runnable {
	final Audio282821 owner;
	
	Audio282821TrackInfoErrorRunnable(Audio282821 audio) {
		owner = audio;		
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText( owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
