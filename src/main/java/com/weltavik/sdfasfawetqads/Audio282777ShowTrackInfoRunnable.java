/*
 * Opens the activity's dialog 2 for one item using only the item's own title and description. It
 * first removes dialog 3, clears the pending item and task, and blanks the artist, album, year and
 * shoutcast fields.
 */
package com.weltavik.sdfasfawetqads;

final class Audio282777ShowTrackInfoRunnable implements Runnable {
	final Audio282777 activity;

	final AudioItem item;

	Audio282777ShowTrackInfoRunnable(final Audio282777 activity, final AudioItem audioItem) {
		this.activity = activity;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.pendingTrackItem = null;
		this.activity.trackInfoTask = null;
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		// The scroll offset goes back to zero, so earlier state does not carry over.
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
