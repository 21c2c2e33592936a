package com.weltavik.sdfasfawetqads;

final class AudioItemListener implements Fetcher.FetchListener {
	final AudioItem item;
	final Audio282772 audio;

	AudioItemListener(Audio282772 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onError(String url, int code) {
		// Only ERROR_PAGE and ERROR_READ record the stream's URL. All other codes are ignored.
		switch (code) {
		case Fetcher.ERROR_PAGE:
		case Fetcher.ERROR_READ:
			audio.lastStatusHtml = url;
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
