/*
 * Fills the activity's track-info fields for one captured item, then removes dialog 3 and shows
 * dialog 2.
 */
package com.weltavik.sdfasfawetqads;

final class Audio282827ShowTrackInfoRunnable implements Runnable {
	
	final Audio282827 activity;
	
	final AudioItem item;
	
	
	Audio282827ShowTrackInfoRunnable(Audio282827 activity, AudioItem item)
	{
		this.activity = activity;		
		this.item = item;

	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.pendingTrackItem = null;
		
		this.activity.trackInfoTask = null;
		
		this.activity.trackInfoTitle = this.item.title;
		// Only the item's title and description carry over; the other fields are blanked so no
		// earlier result remains.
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
