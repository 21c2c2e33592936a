/*
 * Adapts Fetcher callbacks for one AudioItem to an Audio282823 activity: a fetched TrackInfo2 goes
 * with that item to showTrackInfoFor, while an ERROR_PAGE or ERROR_READ failure only stores the
 * failing url in the activity's lastBad7Html field and changes nothing else.
 */
package com.weltavik.sdfasfawetqads;

final class Audio282823FetchListener implements Fetcher.FetchListener {
    final Audio282823 activity;
    final AudioItem item;

    Audio282823FetchListener(Audio282823 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 keep the url in lastBad7Html. All other codes are ignored.
        switch (code) {
            case Fetcher.ERROR_PAGE:
            case Fetcher.ERROR_READ:
                this.activity.lastBad7Html = url;
                break;
            default:
                break;
        }
    }

    @Override
    public final void onFetched(TrackInfo2 result) {
        this.activity.showTrackInfoFor(this.item, result);
    }
}
