package com.weltavik.sdfasfawetqads;

final class AudioLoadCallback implements Fetcher.FetchListener {
	final Audio282781 audio;
	final AudioItem item;
	
	AudioLoadCallback(Audio282781 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onFetched(TrackInfo2 info) {
		audio.showTrackInfo(item, info);	
	}
	
	@Override
	public final void onError(String url, int code) {
		// Keep the stream's URL for these error codes
		switch (code) {
		// Only ERROR_PAGE and ERROR_READ store the URL on audio; all other codes drop it.
		case Fetcher.ERROR_PAGE:
		case Fetcher.ERROR_READ:
			audio.lastBadHtml = url;
			break;
		default:
			break;
		}
	}
}
