package com.weltavik.sdfasfawetqads;

/** Fetch listener for getting track info. */
final class TrackInfoFetchListener implements FetchListener {
	final Audio282857 activity;
	final AudioItem item;
	
	TrackInfoFetchListener(Audio282857 owner, AudioItem playlistItem) {
		activity = owner;
		item = playlistItem; 
	}
	
	@Override
	public final void onFetched(TrackInfo2 info) {
		activity.showTrackInfoDialog(item, info);
	}

	@Override
	public final void onFetchError(String html, int result) {
		// Only results -3 and -1 keep the HTML on the activity; other results are ignored.
		switch (result) {
			case -3:
			case -1:
				activity.lastBadHtml = html;
				break;
		}
	}
}
