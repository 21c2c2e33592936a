/*
 * Posted as a Runnable, it closes progress dialog 3 on the given activity, clears the pending
 * request and task, and opens info dialog 2 showing only the item's title and description, with
 * artist, album, year and the stats text blanked and the scroll reset.
 */
package com.weltavik.sdfasfawetqads;

final class Audio282836ShowTrackInfoRunnable
    implements Runnable
{
    final Audio282836 activity;
    final AudioItem mEntry;

    Audio282836ShowTrackInfoRunnable(Audio282836 audio, AudioItem item)
    {
        activity = audio;
        mEntry = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.gettingTrackInfoItem = null;
        activity.trackInfoTask = null;
        activity.trackInfoTitle = mEntry.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = mEntry.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
