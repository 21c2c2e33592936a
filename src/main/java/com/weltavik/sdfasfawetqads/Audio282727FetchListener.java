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
    public final void onError(String html, int type) {
        // Only error types -3 and -1 store the html on the owner's lastBadHtml. All other types
        // are ignored.
        switch (type) {
            case -3:
            case -1:
                owner.lastBadHtml = html;
                break;
            default:
                break;
        }
    }
}
