package com.weltavik.sdfasfawetqads;

final class Audio282809FetchListener implements Fetcher.FetchListener {
    final Audio282809 outer;

    final AudioItem item;

    Audio282809FetchListener(Audio282809 self, AudioItem item) {
        this.outer = self;
        this.item = item;
    }
    @Override
    public final void onFetched(TrackInfo2 trackInfo) {
        outer.presentTrackInfo(item, trackInfo);
    }
    @Override
    public final void onError(String url, int code) {
        // Only codes -1 and -3 record url; both fall through to return, and every other code is
        // ignored.
        switch (code) {
            case Fetcher.ERROR_READ:
            case Fetcher.ERROR_PAGE:
                outer.lastStatusHtml = url;
            default:
                return;
        }
    }}
