package com.weltavik.sdfasfawetqads;

import com.weltavik.sdfasfawetqads.Fetcher.FetchListener;

/**
 * Handles the completion of a Fetcher task.
 */
final class TrackFetchListener implements FetchListener
{
    final Audio282844 activity;
    final AudioItem     item;

    TrackFetchListener(Audio282844 act, AudioItem track )
    {
        activity = act;
        item   = track;
    }

    @Override
    public final void onFetched(TrackInfo2 info)
    {
        // Let local method do all the work
        activity.showTrackInfo( item, info );
    }

    /**
     * Codes -3 and -1 both record the request id in lastBadHtml. Other codes are ignored.
     */
    @Override
    public final void onFetchError( String requestId, int result)
    {
        switch (result)
        {
            case -3:
                activity.lastBadHtml = requestId;
                break;

            case -1:
                activity.lastBadHtml = requestId;
                break;
        }
    }
}
