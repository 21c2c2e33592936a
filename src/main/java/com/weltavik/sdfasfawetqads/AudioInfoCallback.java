/*
 * A TrackInfoListener that fills audio's track-info fields from the item's title and description,
 * plus artist, album and year from the received TrackInfo, or empty strings when that is null. It
 * then clears the pending item and task, resets the scroll, removes dialog 3 and shows dialog 2.
 */
package com.weltavik.sdfasfawetqads;

final class AudioInfoCallback implements TrackInfoListener {
	private final Audio282781 audio;
	final AudioItem item;
	
	AudioInfoCallback(Audio282781 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.pendingTrackInfoItem = null;
		audio.trackInfoTitle = item.title;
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
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.trackInfoTask = null;
		audio.showDialog(2);		
	}
}
