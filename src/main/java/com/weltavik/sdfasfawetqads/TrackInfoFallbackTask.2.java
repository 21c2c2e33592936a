package com.weltavik.sdfasfawetqads;

final class TrackInfoFallbackTask
	implements Runnable {
	
	final Audio282736 activity;
	final AudioItem item;
	
	TrackInfoFallbackTask(Audio282736 jamendoMusicActivity, AudioItem audioitem) {
		activity = jamendoMusicActivity;
		item = audioitem;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Audio282736.cancelTrackInfoRequest(this.activity);
		Audio282736.prepareTrackInfoDialog(this.activity);
		this.activity.trackTitle = item.title;
		this.activity.trackArtist = "";
		this.activity.trackAlbum = "";
		this.activity.trackYear = "";
		this.activity.trackShoutcast = "";
		this.activity.trackDescription = item.description;
		Audio282736.updateTrackInfoDialog(this.activity);
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
