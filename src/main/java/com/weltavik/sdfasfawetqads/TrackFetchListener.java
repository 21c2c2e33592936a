package com.weltavik.sdfasfawetqads;

final class TrackFetchListener implements Fetcher.FetchListener {
    @Override
    public final void onFetched(TrackInfo2 trackInfo)
    {
        outer.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String response, int code)
    {
        // Codes -3 and -1 keep the raw response in lastBadHtml; all other codes are ignored.
        switch (code)
        {
	        case -3:
	        case -1:
	        	outer.lastBadHtml = response;
	        	break;
	        default:
	        	break;
		}
	}

	TrackFetchListener(Audio282786 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	final Audio282786 outer;
	final AudioItem item;
}
