/*
 * Passes a fetch result for one AudioItem back to the Audio282768 instance it was made with: a
 * fetched TrackInfo2 is shown for that item, and a page or read error stores the failing URL.
 */
package com.weltavik.sdfasfawetqads;

final class Audio282768FetchListener implements Fetcher.FetchListener
{
    final Audio282768 outer;
    final AudioItem item;
    
    Audio282768FetchListener(Audio282768 activity, AudioItem item)
    {
        this.outer = activity;
        this.item = item;
    }
    
    @Override
    public final void onError(String url, int code)
    {
        // Only codes -3 and -1 keep the URL in lastBadHtml. Code -2 and any other code are
        // ignored.
        switch (code) {
            case Fetcher.ERROR_PAGE:
            case Fetcher.ERROR_READ:
                this.outer.lastBadHtml = url;
                return;
            case -2:
            default:
        }
    }
    
    @Override
    public final void onFetched(TrackInfo2 info)
    {
        this.outer.showTrackInfo(this.item, info);
    }
}
