/*
 * Runs on behalf of the activity to swap dialog 3 for dialog 2 showing the item's title and
 * description. It clears the pending item and task, blanks the artist, album, year and shoutcast
 * fields, and resets the scroll.
 */
package com.weltavik.sdfasfawetqads;

final class Audio282752ShowTrackInfoRunnable implements Runnable {
	final Audio282752	activity;
	final AudioItem		item;

	Audio282752ShowTrackInfoRunnable(Audio282752 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.pendingTrackInfoItem = null;
		this.activity.trackInfoTask = null;
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
