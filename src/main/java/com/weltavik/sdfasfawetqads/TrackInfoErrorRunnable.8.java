package com.weltavik.sdfasfawetqads;

import android.widget.Toast;

/**
 * This closes dialog 3 and shows a toast. No track info dialog opens.
 */
final class TrackInfoErrorRunnable implements Runnable {
		private final Audio282848 owner;
		
		TrackInfoErrorRunnable(Audio282848 _owner) {
			owner = _owner;
		}

		@Override
		public final void run() {
			owner.removeDialog(3);
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
