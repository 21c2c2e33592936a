package com.weltavik.sdfasfawetqads;

final class AudioItemShowTask implements Runnable {
	final AudioItem item;
	final Audio282772 audio;

	AudioItemShowTask(Audio282772 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Fills the panel from the item alone. Unlike the metadata callback, the task is dropped
		// before the fields are set.
		audio.removeDialog(3);
		audio.pendingTrackInfoItem = null;
		audio.trackInfoTask = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
