/*
 * Forwards one Fetcher request's outcome for a single AudioItem to its Audio282821 owner: fetched
 * track info is shown, and page or read failures store the url in lastBadHtml.
 */
package com.weltavik.sdfasfawetqads;

final class Audio282821FetchListener implements Fetcher.FetchListener {
	final Audio282821 owner;
	final AudioItem item;
	
	Audio282821FetchListener(Audio282821 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}
	
	@Override
	public final void onFetched(TrackInfo2 trackInfo) {
		owner.showTrackinfo(item, trackInfo);
	}

	@Override
	public final void onError(String url, int code) {
		// keep the url for these error codes
		switch ( code) {
		case Fetcher.ERROR_PAGE:
		case Fetcher.ERROR_READ:
			owner.lastBadHtml = url;
			break;
		// Other codes leave lastBadHtml untouched.
		default:
			break;
		}
	}


}
