/*
 * Runnable that resets the activity's track-info fields to the item's own title and description,
 * blanking artist, album, year and shoutcast, then replaces dialog 3 with dialog 2.
 */
package com.weltavik.sdfasfawetqads;

final class Audio282846ShowTrackInfoRunnable implements Runnable {
	
	final Audio282846 activity;
	final AudioItem item;
	
	Audio282846ShowTrackInfoRunnable(final Audio282846 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {

		activity.removeDialog(3);
		activity.gettingTrackInfoItem = null;
		activity.trackInfoTask = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// Resetting scroll and clearing the pending task let the dialog start fresh for this item.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
