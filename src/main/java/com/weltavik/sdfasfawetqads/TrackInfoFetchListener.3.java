package com.weltavik.sdfasfawetqads;

/**
 * Hands fetched track info to the owner and keeps the HTML from some fetch statuses.
 */
final class TrackInfoFetchListener implements Fetcher.FetchListener {
	final Audio282733 owner;
	final AudioItem item;
	
	TrackInfoFetchListener(Audio282733 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onFetched(TrackInfo2 track_info) {
		Audio282733.parseHtmlCallback(this.owner, this.item, track_info);
    }

    @Override
    public final void onFetchStatus(String html, int status_code) {
    	// keep the HTML for these two status codes
    	switch (status_code) {
    	// Only codes -3 and -1 keep the page in lastBadHtml; other codes leave the last kept page
    	// as it was.
    	case -3:
    	case -1:
    		this.owner.lastBadHtml = html;
    		break;
    	default:
    		break;
    	}
    }
}
