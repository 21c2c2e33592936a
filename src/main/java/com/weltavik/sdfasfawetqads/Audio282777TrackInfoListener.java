package com.weltavik.sdfasfawetqads;

final class Audio282777TrackInfoListener implements TrackInfoListener {
	final Audio282777 this$0;

	final AudioItem val$item;

	Audio282777TrackInfoListener(final Audio282777 audio282777, final AudioItem audioItem) {
		this.this$0 = audio282777;
		this.val$item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// removeDialog discards the managed dialog rather than just hiding it.
		this.this$0.removeDialog(3);
		this.this$0.pendingTrackItem = null;
		this.this$0.trackInfoTitle = this.val$item.title;
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;

		} else {
			// With no track info, artist, album and year are blanked so values from an earlier
			// item do not show.
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";

		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.trackInfoTask = null;
		this.this$0.showDialog(2);
	}
}
