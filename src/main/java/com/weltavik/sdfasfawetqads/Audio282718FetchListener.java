package com.weltavik.sdfasfawetqads;

// Shows track info read from metadata, or keeps the error text
final class Audio282718FetchListener implements Fetcher.FetchListener
{
    Audio282718FetchListener(Audio282718 audio282718, AudioItem audioitem)
    {
        outer = audio282718;
        item = audioitem;
    }

    @Override
    public final void onFetched(TrackInfo2 trackinfo2)
    {
        outer.showTrackInfo(item, trackinfo2);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Codes -3 and -1 keep the message in lastBadHtml; any other code drops it and nothing is
        // shown.
        switch(i)
        {
        case -3:
        case -1:
            outer.lastBadHtml = s;
            break;

        default:
            break;
        }
    }

    final Audio282718 outer;
    final AudioItem item;
}
