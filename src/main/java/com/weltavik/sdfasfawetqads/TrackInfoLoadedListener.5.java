package com.weltavik.sdfasfawetqads;

/** Info listener for loaded track info. */
final class TrackInfoLoadedListener implements TrackInfoListener {
	final Audio282857 activity;
	final AudioItem item;

	TrackInfoLoadedListener(Audio282857 owner, AudioItem playlistItem) {
		activity = owner;
		item = playlistItem;
	}

	// Display fetched track info to the user
	@Override
	public final void onInfoLoaded(TrackInfo info) {
		// Dialog 3 is closed before dialog 2 is shown.
		activity.removeDialog(3);
		activity.stopRefreshAnimation();

		activity.infoTitle = item.title;
		// Null info clears artist, album and year, so values from an earlier track are not shown.
		if (info != null) {
			activity.infoArtist = info.artist;
			activity.infoAlbum = info.album;
			activity.infoYear = info.year;
		} else {
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoYear = "";
		}
		activity.infoShoutcast = "";

		activity.infoDescription = item.description;
		activity.refreshPlaylistAdapter();

		// Set before showDialog so that the dialog opens in the track-info state.
		activity.showingTrackInfo = true;

		activity.hideTrackInfoProgress();
		activity.showDialog(2);
	}
}
