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
    public final void onError(final String html, final int message) {
        // Only codes -3 and -1 store the html in lastBad7Html. All other codes are ignored.
        switch (message) {
        case -3:
        case -1:
            audio.lastBad7Html = html;
        }
    }
}
