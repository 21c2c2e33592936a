package com.weltavik.sdfasfawetqads;

import android.widget.Toast;

final class TrackInfoErrorTask
	implements Runnable {
	
	final Audio282736 activity;
	
	TrackInfoErrorTask(Audio282736 jamendoMusicActivity) {
		activity = jamendoMusicActivity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		// A duration of 1 equals Toast.LENGTH_LONG.
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
	}
}
