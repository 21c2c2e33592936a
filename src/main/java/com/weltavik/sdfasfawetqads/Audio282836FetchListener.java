package com.weltavik.sdfasfawetqads;

/**
 * Passes fetched info to the dialog and keeps HTML from some fetch states.
 */
final class Audio282836FetchListener implements Fetcher.FetchListener
{
    final Audio282836 this$0;
    final AudioItem mEntry;

    Audio282836FetchListener(Audio282836 audio, AudioItem audioentry)
    {
        this$0 = audio;
        mEntry = audioentry;
    }

    @Override
    public final void onFetched(TrackInfo2 trackinfo)
    {
        this$0.showTrackInfoDialog(mEntry, trackinfo);
    }

    @Override
    public final void onError(String html, int state)
    {
        // Only states -3 and -1 store the HTML in lastBadHtml. Every other state leaves it
        // unchanged.
        switch(state)
        {
        case -3:
        case -1:
            this$0.lastBadHtml = html;
            break;

        default:
            break;
        }
    }
}
