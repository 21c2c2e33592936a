/*
 * Fills the activity's track info fields for one audio item when its info arrives, then removes
 * dialog 3 and opens dialog 2. Title and description always come from the item, and shoutcast is
 * always blank.
 */
package com.weltavik.sdfasfawetqads;

final class Audio282777TrackInfoListener implements TrackInfoListener {
	final Audio282777 activity;

	final AudioItem item;

	Audio282777TrackInfoListener(final Audio282777 activity, final AudioItem audioItem) {
		this.activity = activity;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.activity.removeDialog(3);
		this.activity.pendingTrackItem = null;
		this.activity.trackInfoTitle = this.item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings.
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
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		// The task is cleared only after every field is set, just before the dialog opens.
		this.activity.trackInfoTask = null;
		this.activity.showDialog(2);
	}
}
