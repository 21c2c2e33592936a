/*
 * Passes a fetch outcome back to the owning activity: success shows the item's track info, and a
 * page or read error records the url on the owner.
 */
package com.weltavik.sdfasfawetqads;

final class Audio282817FetchListener implements Fetcher.FetchListener {
    final Audio282817 owner;
    final AudioItem item;

    /**
     * The item is fixed here, so each fetch needs its own listener.
     */
    Audio282817FetchListener(Audio282817 activity, AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void onFetched(TrackInfo2 track) {
        this.owner.showTrackInfo(this.item, track);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 record the url. All other errors are ignored.
        switch (code) {
            case Fetcher.ERROR_PAGE:
            case Fetcher.ERROR_READ:
                this.owner.lastBadUrl = url;
                return;
            default:
                return;
        }
    }
}
