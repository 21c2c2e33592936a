package com.weltavik.sdfasfawetqads;

final class TrackFetchListener implements Fetcher.FetchListener {
    @Override
    public final void onFetched(TrackInfo2 trackInfo)
    {
        outer.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String url, int code)
    {
        // ERROR_PAGE and ERROR_READ keep the stream's URL in lastBadHtml; all other codes are
        // ignored.
        switch (code)
        {
	        case Fetcher.ERROR_PAGE:
	        case Fetcher.ERROR_READ:
	        	outer.lastBadHtml = url;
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
