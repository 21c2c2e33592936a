package com.weltavik.sdfasfawetqads;

/**
 * Forwards fetch results for one item to its owner.
 */
final class TrackInfoFetchListener implements Fetcher.FetchListener {
    final Audio282825 owner;
    final AudioItem item;

    TrackInfoFetchListener(Audio282825 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 info) {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String content, int errorCode) {
        // only these error codes keep the returned content
        switch (errorCode) {
            case -3:
            case -1:
                owner.lastHtml = content;
                break;
            default:
                break;
        }
    }
}
