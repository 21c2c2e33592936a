/*
 * Receives a Fetcher result for one AudioItem, passing fetched track info to the activity's
 * showTrackInfo; page and read errors only record the failing URL.
 */
package com.weltavik.sdfasfawetqads;

// Shows track info read from metadata, or keeps the error text
final class Audio282718FetchListener implements Fetcher.FetchListener
{
    Audio282718FetchListener(Audio282718 activity, AudioItem item)
    {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onFetched(TrackInfo2 info)
    {
        outer.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Other error codes are ignored and leave lastBadHtml unchanged.
        switch(code)
        {
        case Fetcher.ERROR_PAGE:
        case Fetcher.ERROR_READ:
            outer.lastBadHtml = url;
            break;

        default:
            break;
        }
    }

    final Audio282718 outer;
    final AudioItem item;
}
