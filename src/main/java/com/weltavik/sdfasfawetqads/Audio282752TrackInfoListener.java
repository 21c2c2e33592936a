/*
 * Turns a tag info result for one item into the activity's track info fields and shows dialog 2
 * after removing progress dialog 3. A null result leaves artist, album and year empty.
 */
package com.weltavik.sdfasfawetqads;

final class Audio282752TrackInfoListener implements TrackInfoListener {
	final Audio282752	activity;
	final AudioItem		item;

	Audio282752TrackInfoListener(Audio282752 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.activity.removeDialog(3);
		this.activity.pendingTrackInfoItem = null;
		this.activity.trackInfoTitle = this.item.title;
		if(info != null) {
			this.activity.trackInfoArtist = info.artist;
			this.activity.trackInfoAlbum = info.album;
			this.activity.trackInfoYear = info.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		// The task reference is dropped just before the dialog opens, so the finished lookup is no
		// longer held.
		this.activity.trackInfoTask = null;
		this.activity.showDialog(2);
	}
}
