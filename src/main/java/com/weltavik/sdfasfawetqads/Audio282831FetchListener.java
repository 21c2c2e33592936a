package com.weltavik.sdfasfawetqads;

/**
 * Passes a fetched result to the activity for the captured item. On errors, only codes -3 and -1
 * store the url.
 */
final class Audio282831FetchListener implements Fetcher.FetchListener {
    
    final Audio282831 activity;
    final AudioItem item;
    
    Audio282831FetchListener(Audio282831 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onFetched(final TrackInfo2 result) {
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int code) {
        // Only these error codes keep the url.
        switch(code) {
            case Fetcher.ERROR_PAGE:
            case Fetcher.ERROR_READ:
                activity.lastBadHtml = url;
                break;
        }
    }

}
