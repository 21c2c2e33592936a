package com.weltavik.sdfasfawetqads;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast in place of the info dialog.
 */
final class Audio282846TrackInfoErrorRunnable implements Runnable {
	
	final Audio282846 this$0;
	
	Audio282846TrackInfoErrorRunnable(final Audio282846 a) {
		this.this$0 = a;
	}
	
	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}

}
