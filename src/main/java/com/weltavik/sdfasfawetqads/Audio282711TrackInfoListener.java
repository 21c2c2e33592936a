/*
 * Takes a TrackInfo result for one item, closes the progress dialog, fills the activity's track
 * info fields and opens the track info dialog.
 */
package com.weltavik.sdfasfawetqads;

final class Audio282711TrackInfoListener implements TrackInfoListener {
	final Audio282711 outer;
	final AudioItem item;

	Audio282711TrackInfoListener(Audio282711 activity, AudioItem item) {
		outer = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(Audio282711.DIALOG_GETTING_TRACK_INFO);
		outer.pendingTrackInfoItem = null;
		outer.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and genre left blank; title and
		// description always come from the item, not from the result.
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoGenre = info.genre;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoGenre = "";
		}
		outer.trackInfoComment = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.trackInfoAvailable = true;
		outer.trackInfoTask = null;
		outer.showDialog(Audio282711.DIALOG_TRACK_INFO);
	}
}
