package com.weltavik.sdfasfawetqads;

final class Audio282862$17 implements TrackInfoListener {
	
	final Audio282862 activity;
	
	final AudioItem item;
	
	Audio282862$17(final Audio282862 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	/**
	 * Title and description always come from the item. A null trackInfo blanks artist, album and
	 * year instead of keeping old values.
	 */
	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
		this.activity.removeDialog(3);
		Audio282862.clearPendingTrackInfo(this.activity);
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
		// The text is rebuilt from the fields above before the dialog is refreshed and shown.
		Audio282862.updateTrackInfoText(this.activity);
		this.activity.showingTrackInfo = true;
		Audio282862.refreshTrackInfoDialog(this.activity);
		this.activity.showDialog(2);
	}
}
