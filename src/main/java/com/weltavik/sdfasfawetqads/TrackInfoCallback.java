/*
 * Hands a fetched result for one audio item to the activity for display, and on page or read
 * errors records the failing URL in the activity's lastBadHtml.
 */
package com.weltavik.sdfasfawetqads;

final class TrackInfoCallback implements Fetcher.FetchListener {
	
	final Audio282736 activity;
	final AudioItem item;
	
	TrackInfoCallback(Audio282736 audio, AudioItem item) {
		activity = audio;
		this.item = item;
	}

	@Override
	public final void onFetched(TrackInfo2 info) {
		activity.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int code) {
		switch (code)     {
		case Fetcher.ERROR_PAGE:
		case Fetcher.ERROR_READ:
			this.activity.lastBadHtml = url;
			break;
		default:
			break;
		}
	}
}
