/*
 * Fills the activity's track-info fields when info for one item arrives, then shows dialog 2.
 */
package com.weltavik.sdfasfawetqads;

final class TrackInfoLoadedCallback implements TrackInfoListener {
	final Audio282736 activity;
	final AudioItem item;
	
	TrackInfoLoadedCallback(Audio282736 jamendoMusicActivity, AudioItem audioitem) {
		activity = jamendoMusicActivity;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Removes dialog 3 and clears the pending item, so a state save from now on does not
		// restart the request.
		this.activity.removeDialog(3);
		this.activity.trackInfoItem = null;
		this.activity.trackTitle = item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings;
		// the title and description always come from the item itself.
		if (trackinfo != null) {
		    this.activity.trackArtist = trackinfo.artist;
		    this.activity.trackAlbum = trackinfo.album;
		    this.activity.trackYear = trackinfo.year;
		} else {
		    this.activity.trackArtist = "";
		    this.activity.trackAlbum = "";
		    this.activity.trackYear = "";
		}
		this.activity.trackShoutcast = "";
		this.activity.trackDescription = item.description;
		
		// Resets the scroll so the dialog opens at the top.
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.trackInfoTask = null;
		this.activity.showDialog(2);
	}
}
