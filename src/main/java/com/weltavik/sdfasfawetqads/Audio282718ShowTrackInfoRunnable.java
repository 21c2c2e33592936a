/*
 * Runnable that opens the track info dialog for an item without fetched metadata, filling only
 * title and description and blanking the artist, album, year and shoutcast fields.
 */
package com.weltavik.sdfasfawetqads;

// Shows the track info dialog with only the item's title and description
final class Audio282718ShowTrackInfoRunnable implements Runnable
{
    Audio282718ShowTrackInfoRunnable(Audio282718 activity, AudioItem item)
    {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Clears the pending item and task and resets scroll to the top, so no earlier state
        // carries over into the new dialog.
        outer.removeDialog(Audio282718.DIALOG_GETTING_TRACK_INFO);
        outer.pendingTrackInfoItem = null;
        outer.trackInfoTask = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(Audio282718.DIALOG_TRACK_INFO);
    }

    final Audio282718 outer;
    final AudioItem item;
}
