package com.weltavik.sdfasfawetqads;

/**
 * Forwards track info lookup results to the owning activity for the given item.
 */
final class Audio282727FetchListener implements Fetcher.FetchListener {
    final Audio282727 owner;
    final AudioItem item;

    Audio282727FetchListener(Audio282727 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onFetched(TrackInfo2 trackInfo) {
        owner.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String url, int code) {
        // Only error codes -3 and -1 store the url on the owner's lastBadHtml. All other codes
        // are ignored.
        switch (code) {
            case Fetcher.ERROR_PAGE:
            case Fetcher.ERROR_READ:
                owner.lastBadHtml = url;
                break;
            default:
                break;
        }
    }
}
