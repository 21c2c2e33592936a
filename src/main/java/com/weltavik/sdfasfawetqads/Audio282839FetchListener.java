/*
 * Forwards a Fetcher result for one AudioItem to its activity: fetched TrackInfo2 goes to
 * showTrackInfo with the stored item, and page or read errors record the url in lastBadHtml.
 */
package com.weltavik.sdfasfawetqads;

final class Audio282839FetchListener implements Fetcher.FetchListener
{
    final Audio282839 activity;
    final AudioItem item;

    @Override
    public final void onFetched( TrackInfo2 info )
    {
        activity.showTrackInfo( item, info );
    }

    @Override
    public final void onError( String url, int code )
    {
        // Only codes -3 and -1 keep the url. All other errors are ignored.
        switch ( code )
        {
            case Fetcher.ERROR_PAGE:
            case Fetcher.ERROR_READ:
                // Overwrites any earlier value, so only the latest failing url is kept.
                activity.lastBadHtml = url;
                break;
            default:
                break;
        }
    }

    Audio282839FetchListener( Audio282839 activity, AudioItem item )
    {
        this.activity = activity;
        this.item = item;
    }
}
