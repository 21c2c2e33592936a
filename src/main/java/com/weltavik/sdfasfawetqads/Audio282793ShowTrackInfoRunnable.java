/*
 * Shows the track-info dialog for an item using only its own title and description. It removes
 * dialog 3, clears the pending fetch state and blanks the artist, album, year and shoutcast fields
 * so no earlier values remain, then opens dialog 2.
 */
package com.weltavik.sdfasfawetqads;

final class Audio282793ShowTrackInfoRunnable implements Runnable {
	Audio282793ShowTrackInfoRunnable(final Audio282793 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		
		audio.pendingTrackItem = null;
		audio.metadataTask = null;
	
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		// A fresh dialog starts at the top.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	private final Audio282793 audio;
	private final AudioItem item;
}
