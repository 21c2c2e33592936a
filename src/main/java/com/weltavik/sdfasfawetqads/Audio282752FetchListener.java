/*
 * Forwards a metadata fetch for one item to the activity. A result opens the info dialog through
 * showTrackInfo, and page or read errors store the URL in lastBadHtml.
 */
package com.weltavik.sdfasfawetqads;

final class Audio282752FetchListener implements Fetcher.FetchListener {
	final Audio282752	activity;
	final AudioItem		item;

	Audio282752FetchListener(Audio282752 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onFetched(TrackInfo2 trackInfo) {
		this.activity.showTrackInfo(this.item, trackInfo);
	}

	@Override
	public final void onError(String url, int code) {
		// Codes -3 and -1 store the URL in lastBadHtml. Every other code is ignored.
		switch(code) {
			case Fetcher.ERROR_PAGE:
			case Fetcher.ERROR_READ:
				this.activity.lastBadHtml = url;
				break;
			default:
				break;
		}
	}
}
