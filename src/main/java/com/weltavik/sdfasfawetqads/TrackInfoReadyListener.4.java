package com.weltavik.sdfasfawetqads;

final class TrackInfoReadyListener implements TrackInfoListener {

	final Audio282819 owner;
	final AudioItem track;
    
	TrackInfoReadyListener(Audio282819 owner, AudioItem track) {
		this.owner = owner;
		this.track = track;
	}

	/**
	 * Null track info still opens the info dialog, with artist, album and year blank. Title and
	 * description always come from the track, and the shoutcast field is always cleared.
	 */
	@Override
	public final void onTrackInfoReady(TrackInfo trackInfo) {
		// 3: "getting track info" dialog
		this.owner.removeDialog(3);
		this.owner.prepareTrackInfoDisplay();
		this.owner.trackInfoTitle = this.track.title;
        final String blank = "";
        if (trackInfo != null) {
    		this.owner.trackInfoArtist = trackInfo.artist;
    		this.owner.trackInfoAlbum = trackInfo.album;
    		this.owner.trackInfoYear = trackInfo.year;
        } else {
    		this.owner.trackInfoArtist = blank;
    		this.owner.trackInfoAlbum = blank;
    		this.owner.trackInfoYear = blank;
        }
    	this.owner.trackInfoShoutcast = blank;
        this.owner.trackInfoDescription = this.track.description;
        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.hideTrackInfoProgress();
		// 2: track info dialog
		this.owner.showDialog(2);
	}
}
