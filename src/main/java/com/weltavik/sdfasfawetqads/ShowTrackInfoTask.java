/*
 * Fills the owner's track-info fields from an AudioItem and then switches dialogs. The owner is
 * used as a holder of plain state that the dialogs read.
 */
package com.weltavik.sdfasfawetqads;

/**
 * Shows the track info dialog with only the item's title and description.
 */
final class ShowTrackInfoTask implements Runnable {

	final Audio282873 owner;
	final AudioItem item;
	
	ShowTrackInfoTask(final Audio282873 in1, final AudioItem in2) {
		owner = in1;
		item = in2;
	}

	@Override
	public final void run() {

		owner.removeDialog(3);

		// Clearing the pending item and task here tells the owner that no track-info lookup is
		// still outstanding.
		owner.trackInfoPendingItem = null;
		owner.trackInfoTask = null;

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

		owner.trackInfoScrollY = 0;

        owner.showingTrackInfo = true;
        owner.showDialog(2);

	}
}
