package com.weltavik.sdfasfawetqads;

final class AudioItemListener implements Fetcher.FetchListener {
	final AudioItem item;
	final Audio282772 audio;

	AudioItemListener(Audio282772 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onError(String source, int status) {
		// Only statuses -3 and -1 record the source. All other statuses are ignored.
		switch (status) {
		case -3:
		case -1:
			audio.lastStatusHtml = source;
			break;
		default:
			break;
		}
	}

	@Override
	public final void onFetched(TrackInfo2 trackInfo) {
		audio.showTrackInfoDialog(item, trackInfo);
	}

}
