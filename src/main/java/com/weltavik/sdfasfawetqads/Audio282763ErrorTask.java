/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.weltavik.sdfasfawetqads;

import android.widget.Toast;

final class Audio282763ErrorTask implements Runnable
	{
	final Audio282763 owner;
	
	Audio282763ErrorTask(final Audio282763 owner) {
	this.owner = owner;
	}
	
	public final void run() {
	owner.removeDialog(3);
	Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
