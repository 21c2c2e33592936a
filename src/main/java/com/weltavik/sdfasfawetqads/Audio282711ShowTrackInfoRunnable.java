/*
 * Closes the progress dialog and opens the track info dialog using only the item's title and
 * description. Artist, album, genre and comment are blanked, and the pending item and task are
 * cleared.
 */
package com.weltavik.sdfasfawetqads;

final class Audio282711ShowTrackInfoRunnable implements Runnable {
	final Audio282711 outer;
	final AudioItem item;

	Audio282711ShowTrackInfoRunnable(Audio282711 activity, AudioItem item) {
		outer = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(Audio282711.DIALOG_GETTING_TRACK_INFO);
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
		outer.showDialog(Audio282711.DIALOG_TRACK_INFO);
	}
}
