package com.weltavik.sdfasfawetqads;

final class AudioItemMetadataCallback implements TrackInfoListener {
	final AudioItem item;
	final Audio282772 audio;

	AudioItemMetadataCallback(Audio282772 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// The pending item is cleared first. With null info, artist, album and year become empty
		// instead of keeping the previous item's values.
		audio.removeDialog(3);
		audio.pendingTrackInfoItem = null;
			audio.trackInfoTitle = item.title;
			if (info != null) {
				audio.trackInfoArtist = info.artist;
				audio.trackInfoAlbum = info.album;
				audio.trackInfoYear = info.year;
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
