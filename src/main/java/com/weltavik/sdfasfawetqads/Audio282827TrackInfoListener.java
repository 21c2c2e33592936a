/*
 * Copies a finished track lookup into the activity's track-info fields, clears the pending item
 * and task, and swaps dialog 3 for dialog 2.
 */
package com.weltavik.sdfasfawetqads;

final class Audio282827TrackInfoListener
	implements TrackInfoListener
{
	final Audio282827 activity;

	final AudioItem item;

	Audio282827TrackInfoListener(Audio282827 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;

	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.activity.removeDialog(3);
		this.activity.pendingTrackItem = null;
		
		this.activity.trackInfoTitle = this.item.title;
		
		// A null result blanks artist, album and year instead of keeping values from an earlier
		// lookup; title and description always come from the captured item.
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
		this.activity.trackInfoTask = null;
		this.activity.showDialog(2);
	
	}
}
