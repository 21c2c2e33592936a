/*
 * Receives the TrackInfo fetched for one AudioItem and copies it into its Audio282821 owner:
 * artist, album and year come from trackInfo, or are blank when it is null, while title and
 * description come from the item; notes and scroll are reset, the loader is dropped, and dialog 3
 * is swapped for dialog 2.
 */
package com.weltavik.sdfasfawetqads;

final class Audio282821TrackInfoListener implements TrackInfoListener {
	final Audio282821 owner;
	final AudioItem item;
	
	Audio282821TrackInfoListener(Audio282821 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}
	
	@Override
	public final  void onTrackInfo( TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.pendingTrackItem = null;
		owner.trackTitle = item.title;
		if (trackInfo != null) {
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackYear = trackInfo.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackNotes = "";
		owner.trackDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.trackInfoLoader = null;
		owner.showDialog(2);
	}

}
