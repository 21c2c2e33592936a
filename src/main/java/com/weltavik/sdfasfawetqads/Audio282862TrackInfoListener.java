/*
 * Callback that receives fetched track details for one item and shows them in the activity's
 * track-info dialog, replacing dialog 3 with dialog 2. A null TrackInfo is allowed and leaves
 * artist, album and year blank, so the dialog still opens with the item's title and description.
 */
package com.weltavik.sdfasfawetqads;

final class Audio282862TrackInfoListener implements TrackInfoListener {
	
	final Audio282862 activity;
	
	final AudioItem item;
	
	Audio282862TrackInfoListener(final Audio282862 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.activity.removeDialog(3);
		this.activity.pendingTrackItem = null;
		this.activity.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		// The scroll position is reset and the finished loader dropped before the dialog is shown.
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.trackInfoLoader = null;
		this.activity.showDialog(2);
	}
}
