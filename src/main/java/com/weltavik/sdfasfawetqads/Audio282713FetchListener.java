/*
 * Forwards a Fetcher's callbacks to an Audio282713 activity. Fetched info is shown for the item;
 * page and read errors store the URL in trackInfoErrorMessage, and other codes are ignored.
 */
package com.weltavik.sdfasfawetqads;

final class Audio282713FetchListener implements Fetcher.FetchListener {

	final Audio282713 outer;
	final AudioItem item;

	Audio282713FetchListener(Audio282713 activity, AudioItem item) {
		outer = activity;
		this.item = item;
	}

	@Override
	public final void onFetched(TrackInfo2 info) {
		outer.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int code) {
		switch (code) {
			case Fetcher.ERROR_PAGE:
			case Fetcher.ERROR_READ:
				outer.trackInfoErrorMessage = url;
		}
	}
}
