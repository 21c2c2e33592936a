/*
 * Shows a tag lookup result for one item on Audio282839. It removes dialog 3 and takes the title
 * and description from the item. Artist, album and year come from the result, or are left empty
 * when the result is null. The stream text is cleared and the scroll offset reset to 0, and the
 * pending item and task are cleared before dialog 2 shows.
 */
package com.weltavik.sdfasfawetqads;

final class Audio282839TrackInfoListener implements TrackInfoListener
{
    final Audio282839 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfo( TrackInfo info )
    {
        activity.removeDialog( 3 );
        activity.pendingTrackInfoItem = null;
        activity.trackInfoTitle = item.title;
        if( info != null )
        {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.trackInfoTask = null;
        activity.showDialog( 2 );
    }

    Audio282839TrackInfoListener( Audio282839 activity, AudioItem item )
    {
        this.activity = activity;
        this.item = item;
    }
}
