package com.weltavik.sdfasfawetqads;

/* package */ final class TrackInfoFetchListener implements Fetcher.FetchListener {
    final Audio282714 audio;
    final AudioItem item;
    
    TrackInfoFetchListener(final Audio282714 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onFetched(final TrackInfo2 info) {
        audio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(final String url, final int code) {
        // Only ERROR_PAGE and ERROR_READ store the stream's URL in lastBad7Html. All other codes
        // are ignored.
        switch (code) {
        case Fetcher.ERROR_PAGE:
        case Fetcher.ERROR_READ:
            audio.lastBad7Html = url;
        }
    }
}
