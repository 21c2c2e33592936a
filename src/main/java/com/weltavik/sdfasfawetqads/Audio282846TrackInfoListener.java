/*
 * Hands a finished track-info lookup to the activity. It writes the activity's shared track-info
 * fields, clears its pending item and task references, and then shows the info dialog, which reads
 * those fields.
 */
package com.weltavik.sdfasfawetqads;

/**
 * Fills the track-info fields for the item, closes dialog 3 and opens dialog 2.
 */
final class Audio282846TrackInfoListener implements TrackInfoListener {
	
	final Audio282846 activity;
	final AudioItem item;
	
	Audio282846TrackInfoListener(final Audio282846 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {

		activity.removeDialog(3);
		activity.gettingTrackInfoItem = null;
		activity.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left blank.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.trackInfoTask = null;
		activity.showDialog(2);
	}
}
