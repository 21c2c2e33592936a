/*
 * Passes fetched track info to the activity for display with the item it was requested for, and
 * records the URL of page or read errors on the activity.
 */
package com.weltavik.sdfasfawetqads;

final class TrackInfoResultCallback implements Fetcher.FetchListener {
    /**
     * Both references are fixed at construction, so each callback is bound to one item.
     */
    final Audio282758 activity;
    final AudioItem item;

    TrackInfoResultCallback(Audio282758 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onFetched(TrackInfo2 trackInfo) {
        activity.showTrackInfo(item, trackInfo);
    }

    /**
     * Only retryAfter -3 and -1 store the error text in lastBadHtml. Every other value is
     * ignored.
     */
    @Override
    public final void onError(String url, int code) {
        switch (code) {
            case Fetcher.ERROR_PAGE:
            case Fetcher.ERROR_READ:
                activity.lastBadHtml = url;
                break;
            default:
                break;
        }
    }
}
