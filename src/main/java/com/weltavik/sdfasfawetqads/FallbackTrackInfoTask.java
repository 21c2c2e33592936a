/*
 * A Runnable that clears the owner's pending track-info request and shows info built from the
 * track alone: title and description are copied, while artist, album, year and shoutcast are
 * blanked and the scroll is reset.
 */
package com.weltavik.sdfasfawetqads;

final class FallbackTrackInfoTask implements Runnable {
	final Audio282819 owner;
	final AudioItem track;

	FallbackTrackInfoTask(Audio282819 owner, AudioItem track) {
		this.owner = owner;
		this.track = track;
	}

	@Override
	public final void run() {
		// 3: "getting track info" dialog
		this.owner.removeDialog(3);
		this.owner.pendingTrackItem = null;
		this.owner.trackInfoTask = null;
		this.owner.trackInfoTitle = this.track.title;
        final String blank = "";
		this.owner.trackInfoArtist = blank;
		this.owner.trackInfoAlbum = blank;
		this.owner.trackInfoYear = blank;
		this.owner.trackInfoShoutcast = blank;
        this.owner.trackInfoDescription = this.track.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
		// 2: track info dialog
		this.owner.showDialog(2);
	}

}
