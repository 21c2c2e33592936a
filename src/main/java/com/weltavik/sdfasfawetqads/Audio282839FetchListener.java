package com.weltavik.sdfasfawetqads;

final class Audio282839FetchListener implements Fetcher.FetchListener
{
    final Audio282839 this$0;
    final AudioItem val$item;

    @Override
    public final void onFetched( TrackInfo2 trackinfo2 )
    {
        this$0.showTrackInfo( val$item, trackinfo2 );
    }

    @Override
    public final void onError( String s, int j )
    {
        // Only codes -3 and -1 keep the returned string. All other errors are ignored.
        switch ( j )
        {
            case -3:
            case -1:
                this$0.lastBadHtml = s;
                break;
            default:
                break;
        }
    }

    Audio282839FetchListener( Audio282839 audio282839, AudioItem audioitem )
    {
        this.this$0 = audio282839;
        this.val$item = audioitem;
    }
}
