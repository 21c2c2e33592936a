/*
 * Closes the progress dialog and opens the track info dialog using only the item's title and
 * description. Artist, album, genre and comment are blanked, and the pending item and task are
 * cleared.
 */
package com.weltavik.sdfasfawetqads;

final class Audio282713ShowTrackInfoRunnable implements Runnable {
	final Audio282713 outer;
	final AudioItem item;

	Audio282713ShowTrackInfoRunnable(Audio282713 activity, AudioItem item) {
		outer = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(Audio282713.DIALOG_GETTING_TRACK_INFO);
		outer.pendingTrackInfoItem = null;
		outer.trackInfoTask = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoGenre = "";
		outer.trackInfoComment = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.trackInfoAvailable = true;
		outer.showDialog(Audio282713.DIALOG_TRACK_INFO);
	}
}
