/*
 * A Runnable that shows track info using only the item's own title and description: it blanks
 * artist, album, year and shoutcast, clears the pending lookup, resets the scroll, then removes
 * dialog 3 and shows dialog 2.
 */
package com.weltavik.sdfasfawetqads;

final class AudioDefaultsRunnable implements Runnable {
	
	final Audio282781 audio;
	final AudioItem item;
	
	AudioDefaultsRunnable(Audio282781 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.pendingTrackInfoItem = null;
		audio.trackInfoTask = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;				
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
