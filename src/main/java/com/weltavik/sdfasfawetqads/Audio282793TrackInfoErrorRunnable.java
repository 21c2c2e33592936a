/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained, using the
 * activity as the toast's context.
 */
package com.weltavik.sdfasfawetqads;

import android.widget.Toast;

final class Audio282793TrackInfoErrorRunnable implements Runnable {
	Audio282793TrackInfoErrorRunnable(final Audio282793 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, 
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}

	private final Audio282793 audio;
}
