/*
 * Passes fetched track info with the item fixed at construction to the activity's showTrackInfo;
 * page or read errors record the failed url instead.
 */
package com.weltavik.sdfasfawetqads;

final class Audio282862FetchListener implements Fetcher.FetchListener {
	
	final Audio282862 activity;
	
	final AudioItem item;
	
	Audio282862FetchListener(final Audio282862 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onFetched(final TrackInfo2 trackInfo2) {
		this.activity.showTrackInfo(this.item, trackInfo2);
	}
	
	/**
	 * Only codes -3 and -1 keep the url; all other codes are ignored.
	 */
	@Override
	public final void onError(final String url, final int code) {
		switch (code) {
			// Fallthrough: either error overwrites any earlier stored url.
			case Fetcher.ERROR_PAGE:
			case Fetcher.ERROR_READ: {
				this.activity.lastTrackInfoHtml = url;
			}
		}
	}
}
