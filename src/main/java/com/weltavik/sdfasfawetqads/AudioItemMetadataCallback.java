package com.weltavik.sdfasfawetqads;

final class AudioItemMetadataCallback implements TrackInfoListener {
	final AudioItem item;
	final Audio282772 audio;

	AudioItemMetadataCallback(Audio282772 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		// The old fields are cleared first. With null info, artist, album and year become empty
		// instead of keeping the previous item's values.
		audio.removeDialog(3);
		audio.clearTrackInfoState();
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
			audio.applyTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoPanel();
		audio.showDialog(2);
	}
}
