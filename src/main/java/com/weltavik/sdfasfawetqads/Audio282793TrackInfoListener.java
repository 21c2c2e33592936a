package com.weltavik.sdfasfawetqads;

final class Audio282793TrackInfoListener implements TrackInfoListener {
	Audio282793TrackInfoListener(final Audio282793 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		audio.removeDialog(3);
		
		// Cleared first, so that a state save from now on does not restart the fetch.
		audio.pendingTrackItem = null;
		audio.trackInfoTitle = item.title;
		
		// A null result still shows the dialog, with blank artist, album and year.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		// A fresh dialog starts at the top.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.metadataTask = null;
		audio.showDialog(2);
	}

	private final Audio282793 audio;
	private final AudioItem item;
}
