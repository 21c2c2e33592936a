package com.weltavik.sdfasfawetqads;

/**
 * Listener for the result of fetching track info.
 */
final class TrackInfoFetchListener implements Fetcher.FetchListener {

	final Audio282873 owner;
	final AudioItem item;

	TrackInfoFetchListener(final Audio282873 in1, final AudioItem in2) {
		owner = in1;
		item = in2;
	}

	@Override
	public final void onResult(TrackInfo2 trackInfo2) {

		owner.showTrackInfo(item, trackInfo2);

	}

	/*
	 * Keeps the message for error codes -3 and -1.
	 */
	@Override
	public final void onError(String message, int errorCode) {
		// Other error codes are dropped, leaving the owner untouched and no dialog closed or
		// shown.
		switch (errorCode) {
			case -3:
			case -1:
				owner.lastBadHtml = message;
				break;
			default:
				break;
		}
	}
}
