/*
 * A Runnable that removes dialog 3 from audio and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.weltavik.sdfasfawetqads;

import android.widget.Toast;

final class AudioInfoErrorRunnable implements Runnable {
	
	final Audio282781 audio;
	
	AudioInfoErrorRunnable(Audio282781 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
