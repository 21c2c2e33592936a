/*
 * Shows a tag lookup result for one item on Audio282844. It removes dialog 3, clears trackInfoItem
 * and takes the title and description from the item. Artist, album and year come from the result
 * when it is not null. The stream text is always cleared and the scroll offset reset to 0. The
 * running task is cleared and showingTrackInfo set just before dialog 2 is shown.
 */
package com.weltavik.sdfasfawetqads;

final class Audio282844TrackInfoListener implements TrackInfoListener
{
    final Audio282844 activity;
    final AudioItem       item;

    Audio282844TrackInfoListener( Audio282844 act, AudioItem i )
    {
        activity = act;
        item     = i;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        activity.removeDialog( 3 );
        activity.trackInfoItem = null;
        activity.trackInfoTitle = item.title;
        if ( info != null )
        {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        }
        else
        {
            // Set to empty strings so "UNKNOWN" string will be used by Dialog
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        // Cache track info
        activity.trackInfoScrollY = 0;

        activity.showingTrackInfo = true;
        activity.trackInfoTask = null;
        activity.showDialog( 2 );
    }
}
