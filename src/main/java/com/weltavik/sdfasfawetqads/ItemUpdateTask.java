/*
 * Fills the owner's track-info fields for an item with only its title and description, leaving
 * artist, album, year and shoutcast empty. It then swaps progress dialog 3 for information dialog
 * 2.
 */
package com.weltavik.sdfasfawetqads;

/**
 * Runnable which updates the UI with the track information.
 */
final class ItemUpdateTask implements Runnable {
	private final Audio282738 owner;
	private final AudioItem item;

	ItemUpdateTask(Audio282738 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	@SuppressWarnings("deprecation")
	public final void run() {
		// progress dialog
		owner.removeDialog(3);
		
		owner.pendingTrackItem = null;
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		// Blanks overwrite any values left from an earlier track.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;

		owner.showingTrackInfo = true;
		// information dialog
		owner.showDialog(2);
	}
}
