package com.weltavik.sdfasfawetqads;

/** Runnable for displaying track info without fetched details. */
final class ShowTrackInfoRunnable implements Runnable {
	final Audio282857 activity;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audio282857 owner, AudioItem playlistItem) {
		activity = owner;
		item = playlistItem;
	}

	// Display the item's own track info to the user
	@Override
	public final void run() {
		// Shows the same dialog as TrackInfoLoadedListener, but without fetched artist, album or
		// year.
		activity.removeDialog(3);
		activity.stopRefreshAnimation();
		
		activity.hideTrackInfoProgress();

		// Every info field is overwritten, so nothing from a previously shown track remains.
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoYear = "";
		activity.infoShoutcast = "";

		activity.infoDescription = item.description;
		activity.refreshPlaylistAdapter();

		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
