package com.weltavik.sdfasfawetqads;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Audio282772 audio;

	 TrackInfoErrorTask(Audio282772 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Removes dialog 3, then reports failure with a long toast.
		audio.removeDialog(3);
		Toast.makeText(audio,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
