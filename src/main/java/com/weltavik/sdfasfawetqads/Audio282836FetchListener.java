package com.weltavik.sdfasfawetqads;

/**
 * Passes fetched info to the dialog and keeps the url on some fetch errors.
 */
final class Audio282836FetchListener implements Fetcher.FetchListener
{
    final Audio282836 activity;
    final AudioItem mEntry;

    Audio282836FetchListener(Audio282836 audio, AudioItem item)
    {
        activity = audio;
        mEntry = item;
    }

    @Override
    public final void onFetched(TrackInfo2 info)
    {
        activity.showTrackInfoDialog(mEntry, info);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only codes -3 and -1 store the url in lastBadHtml. Every other code leaves it
        // unchanged.
        switch(code)
        {
        case Fetcher.ERROR_PAGE:
        case Fetcher.ERROR_READ:
            activity.lastBadHtml = url;
            break;

        default:
            break;
        }
    }
}
