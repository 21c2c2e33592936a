/*
 * Receives a TrackInfo result for one AudioItem and moves the activity from progress dialog 3 to
 * info dialog 2. The title and description come from the item, and artist, album and year come
 * from the result. The stats text and scroll offset are reset before showDialog, so the dialog is
 * prepared from fresh fields.
 */
package com.weltavik.sdfasfawetqads;

final class Audio282836TrackInfoListener
    implements TrackInfoListener
{
    final Audio282836 activity;
    final AudioItem mEntry;

    Audio282836TrackInfoListener(Audio282836 audio, AudioItem item)
    {
        activity = audio;
        mEntry = item;
    }

    /**
     * Swaps dialog 3 for dialog 2. A null info blanks artist, album and year so nothing from
     * an earlier entry remains.
     */
    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        activity.removeDialog(3);
        activity.gettingTrackInfoItem = null;
        activity.trackInfoTitle = mEntry.title;
        if(info != null)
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
        activity.trackInfoDescription = mEntry.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.trackInfoTask = null;
        activity.showDialog(2);
    }
}
