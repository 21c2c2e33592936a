/*
 * Shows track info built from the item alone: title and description from the item, artist, album,
 * year and stream text empty, scroll offset 0. It removes dialog 3 and clears the pending item and
 * task before showing dialog 2.
 */
package com.weltavik.sdfasfawetqads;

final class Audio282839ShowTrackInfoRunnable
    implements Runnable
{
    final Audio282839 activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        activity.removeDialog( 3 );
        activity.pendingTrackInfoItem = null;
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog( 2 );
    }

    Audio282839ShowTrackInfoRunnable( Audio282839 activity, AudioItem item )
    {
        this.activity = activity;
        this.item = item;
    }
}
