/*
 * Runnable that shows the track-info dialog using only the item's title and description. It closes
 * dialog 3, clears the pending item and the loader, blanks the artist, album, year and shoutcast
 * fields, resets scrolling and opens dialog 2.
 */
package com.weltavik.sdfasfawetqads;

final class Audio282862ShowTrackInfoRunnable implements Runnable {
	
	final Audio282862 activity;
	
	final AudioItem item;
	
	Audio282862ShowTrackInfoRunnable(final Audio282862 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.pendingTrackItem = null;
		// The finished loader is dropped here before the fields below are set.
		this.activity.trackInfoLoader = null;
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;
		// Set before showDialog, so the flag is already true when the dialog opens.
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
