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
	public final void onError(String badHtml, int errCode) {
		// Keep the received content for these error codes
		switch (errCode) {
		// Only codes -3 and -1 store the received content on audio; all other codes drop it.
		case -3:
		case -1:
			audio.lastBadHtml = badHtml;
			break;
		default:
			break;
		}
	}
}
