package com.weltavik.sdfasfawetqads;

/**
 * Fetch callback bound to one item, so a fetched result is shown for that item only.
 */
final class ItemLoadListener implements Fetcher.FetchListener {
	private final Audio282738 owner;
	private final AudioItem item;

	ItemLoadListener(Audio282738 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onFetched(TrackInfo2 trackInfo) {
		owner.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String url, int code) {
		switch (code) {
			case Fetcher.ERROR_READ:
			case Fetcher.ERROR_PAGE:
				// Only ERROR_READ and ERROR_PAGE keep the stream's URL on the owner; other errors
				// are dropped.
				owner.lastBad7Html = url;
				break;
			default:
				break;
		}
	}
}
