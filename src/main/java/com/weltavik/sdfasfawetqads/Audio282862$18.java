package com.weltavik.sdfasfawetqads;

final class Audio282862$18 implements Runnable {
	
	final Audio282862 activity;
	
	final AudioItem item;
	
	Audio282862$18(final Audio282862 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	/**
	 * Shows the item's own title and description with every looked-up field blank.
	 */
	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Audio282862.clearPendingTrackInfo(this.activity);
		// The dialog is refreshed here before the fields below are reset; only updateTrackInfoText
		// sees the new values.
		Audio282862.refreshTrackInfoDialog(this.activity);
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		Audio282862.updateTrackInfoText(this.activity);
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
