/*
 * Fills an Audio282821 owner's track-info fields from the item alone, with artist, album, year and
 * notes blanked and the scroll reset to 0, clears the pending item and loader, and swaps dialog 3
 * for dialog 2.
 */
package com.weltavik.sdfasfawetqads;

final class Audio282821ShowTrackInfoRunnable implements Runnable {
	final Audio282821 owner;
	final AudioItem item;
	
	Audio282821ShowTrackInfoRunnable(Audio282821 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.pendingTrackItem = null;
		owner.trackInfoLoader = null;
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackNotes = "";
		owner.trackDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}


}
