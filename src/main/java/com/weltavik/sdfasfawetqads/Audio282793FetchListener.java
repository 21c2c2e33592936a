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
	public final void onError(String url, int code) {
		// Only codes -3 and -1 store the URL as the track-info error. Every other code is
		// ignored.
		switch (code) {
    		case Fetcher.ERROR_PAGE: 
    		case Fetcher.ERROR_READ: {
    			audio.lastBadHtml = url;
    			break;
    		}
			default: {
			}
		}
	}
	
	private final Audio282793 audio;
	private final AudioItem item;
}
