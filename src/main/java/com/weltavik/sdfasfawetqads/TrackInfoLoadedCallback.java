package com.weltavik.sdfasfawetqads;

final class TrackInfoLoadedCallback implements TrackInfoListener {
	final Audio282736 activity;
	final AudioItem item;
	
	TrackInfoLoadedCallback(Audio282736 jamendoMusicActivity, AudioItem audioitem) {
		activity = jamendoMusicActivity;
		item = audioitem;
	}

	/**
	 * A null trackinfo leaves artist, album and year empty. All fields are set before the dialog
	 * is updated and shown.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Removes dialog 3 and cancels the outstanding request so no later result replaces this
		// one.
		this.activity.removeDialog(3);
		Audio282736.cancelTrackInfoRequest(this.activity);
		this.activity.trackTitle = item.title;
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
		
		Audio282736.updateTrackInfoDialog(this.activity);
		this.activity.showingTrackInfo = true;
		Audio282736.prepareTrackInfoDialog(this.activity);
		this.activity.showDialog(2);
	}
}
