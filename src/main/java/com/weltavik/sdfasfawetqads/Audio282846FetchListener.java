package com.weltavik.sdfasfawetqads;

/**
 * Passes fetched track info to the activity for display.
 */
final class Audio282846FetchListener implements Fetcher.FetchListener {
	
	final Audio282846 this$0;
	final AudioItem val$item;
	
	Audio282846FetchListener(final Audio282846 a, final AudioItem i) {
		this.this$0 = a;
		this.val$item = i;
	}
	
	@Override
	public final void onFetched(final TrackInfo2 trackInfo2) {

		this.this$0.showTrackInfo(this.val$item, trackInfo2);
	}
	
	@Override
	public final void onError(final String text, final int n) {
		
		// For error codes -3 and -1 the raw text is kept in lastBadHtml. All other codes are
		// ignored.
		switch (n) {
		
		case -3:
		case -1:
			this.this$0.lastBadHtml = text;
			break;
		
		default:
			break;
		
		}
	}
}
