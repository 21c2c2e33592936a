package com.weltavik.sdfasfawetqads;

/**
 * Passes fetched track info to the activity for display.
 */
final class Audio282846FetchListener implements Fetcher.FetchListener {
	
	final Audio282846 activity;
	final AudioItem item;
	
	Audio282846FetchListener(final Audio282846 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onFetched(final TrackInfo2 trackInfo2) {

		this.activity.showTrackInfo(this.item, trackInfo2);
	}
	
	@Override
	public final void onError(final String url, final int code) {
		
		// For error codes -3 and -1 the url is kept in lastBadHtml. All other codes are
		// ignored.
		switch (code) {
		
		case Fetcher.ERROR_PAGE:
		case Fetcher.ERROR_READ:
			this.activity.lastBadHtml = url;
			break;
		
		default:
			break;
		
		}
	}
}
