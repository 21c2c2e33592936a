package com.weltavik.sdfasfawetqads;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio282733 owner;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audio282733 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	/**
	 * Shows the item's own title and description with a blank artist, album and year. Unlike
	 * TrackInfoReadyListener, updateWidgets runs before showingTrackInfo is set.
	 */
	@Override
	public final void run() {
        this.owner.removeDialog(3);
        this.owner.cancelFetchTrackInfo();
        this.owner.updateWidgets();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackInfo();
        this.owner.showingTrackInfo = true;
        // dialog 2 shows the track info
        this.owner.showDialog(2);
    }

}
