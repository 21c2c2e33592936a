package com.weltavik.sdfasfawetqads;

final class TrackInfoReadyListener implements TrackInfoListener {
	final Audio282733 owner;
	final AudioItem item;
	
	TrackInfoReadyListener(Audio282733 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	/**
	 * Closes dialog 3 and stops the fetch before filling the fields. A null track_info blanks
	 * artist, album and year, so values from an earlier track are not shown. The fields are set
	 * before updateTrackInfo and showDialog(2) so the dialog shows this item.
	 */
	@Override
	public final void onTrackInfo(TrackInfo track_info) {
        this.owner.removeDialog(3);
        this.owner.cancelFetchTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        if (track_info != null) {
            this.owner.trackInfoArtist = track_info.artist;
            this.owner.trackInfoAlbum = track_info.album;
            this.owner.trackInfoYear = track_info.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackInfo();
        this.owner.showingTrackInfo = true;
        this.owner.updateWidgets();
        // dialog 2 shows the track info
        this.owner.showDialog(2);
    }	
}
