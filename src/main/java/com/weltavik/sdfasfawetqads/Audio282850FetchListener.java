/*
 * Routes a fetch outcome to its owner. A result goes straight to showTrackInfo for the stored
 * item, and page or read errors record the failing url on the owner.
 */
package com.weltavik.sdfasfawetqads;

final class Audio282850FetchListener implements Fetcher.FetchListener {
    final Audio282850 owner;
    final AudioItem item;

    Audio282850FetchListener(Audio282850 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void onFetched(TrackInfo2 trackInfo) {
        this.owner.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String url, int code) {
        // Codes -3 and -1 keep the url on the owner. Every other code is ignored.
        switch (code) {
            case Fetcher.ERROR_PAGE:
            case Fetcher.ERROR_READ:
                this.owner.lastBadHtml = url;
            default:
        }
    }
}
