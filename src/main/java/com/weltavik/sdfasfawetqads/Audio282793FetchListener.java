package com.weltavik.sdfasfawetqads;

final class Audio282793FetchListener implements Fetcher.FetchListener {
	Audio282793FetchListener(final Audio282793 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onFetched(TrackInfo2 info) {
		audio.showInfoDialogFor(item, info);
	}

	@Override
	public final void onError(String error_text, int type) {
		// Only types -3 and -1 store the text as the track-info error. Every other type is
		// ignored.
		switch (type) {
    		case -3: 
    		case -1: {
    			audio.lastBadHtml = error_text;
    			break;
    		}
			default: {
			}
		}
	}
	
	private final Audio282793 audio;
	private final AudioItem item;
}
