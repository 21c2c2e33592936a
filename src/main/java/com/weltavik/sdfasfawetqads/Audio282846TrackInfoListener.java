package com.weltavik.sdfasfawetqads;

/**
 * Fills the track-info fields for the item, closes dialog 3 and opens dialog 2.
 */
final class Audio282846TrackInfoListener implements TrackInfoListener {
	
	final Audio282846 this$0;
	final AudioItem val$item;
	
	Audio282846TrackInfoListener(final Audio282846 a, final AudioItem i) {
		this.this$0 = a;
		this.val$item = i;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {

		this$0.removeDialog(3);
		this$0.gettingTrackInfoItem = null;
		this$0.trackInfoTitle = val$item.title;
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		}
		else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.trackInfoTask = null;
		this$0.showDialog(2);
	}
}
