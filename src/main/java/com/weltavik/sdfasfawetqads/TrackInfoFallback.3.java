package com.weltavik.sdfasfawetqads;

/**
 * Shows the track info dialog using only the item's title and description. Artist, album and year
 * are left empty.
 */
final class TrackInfoFallback implements Runnable
{
    final Audio282844 activity;
    final AudioItem     item;

    TrackInfoFallback( Audio282844 act, AudioItem track )
    {
        activity = act;
        item     = track;
    }

    @Override
    public final void run()
    {
        activity.removeDialog( 3 );
        activity.allPharticles();
        activity.pauseScrolling();
        activity.trackInfoTitle       = item.title;
        activity.trackInfoArtist      = "";
        activity.trackInfoAlbum       = "";
        activity.trackInfoYear        = "";
        activity.trackInfoShoutcast   = "";
        activity.trackInfoDescription = item.description;

        // Cache track info
        activity.initTrackInfoCache();

        activity.showingTrackInfo = true;
        activity.showDialog( 2 );
    }
}
