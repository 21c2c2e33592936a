package com.weltavik.sdfasfawetqads;

final class TrackInfoFetchListener implements TrackInfoFetcher.FetchListener {
	
	final Audio282819 owner;
	final AudioItem track;

	TrackInfoFetchListener(Audio282819 owner, AudioItem track) {
		this.owner = owner;
		this.track = track;
	}

	@Override
	public final void onTrackInfoFetched(TrackInfo2 trackInfo) {
		this.owner.postTrackInfoDialog(this.track, trackInfo);
	}

	@Override
	public final void onStatus(String content, int questionId) {
		// Only ids -3 and -1 store the content as the owner's last error HTML; every other id is
		// ignored.
		switch (questionId) {
		case -3:
		case -1:
    		this.owner.lastErrorHtml = content;
			break;
		default:
			break;
		}
	}
}
