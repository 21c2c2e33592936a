/*
 * Clears the activity's pending track-info state and opens the track-info dialog. Only the item's
 * title and description are shown: artist, album, year and shoutcast are emptied and the scroll
 * position is reset to the top.
 */
package com.weltavik.sdfasfawetqads;

final class Audio282907ShowTrackInfoRunnable implements Runnable {

    @Override
    public final void run() {
        activity.removeDialog(3); // track info progress dialog
        activity.pendingTrackItem = null;
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2); // track info dialog
    }

    final Audio282907 activity;

    final AudioItem item;

    Audio282907ShowTrackInfoRunnable(Audio282907 pActivity, AudioItem pItem) {
        super();
        activity = pActivity;
        item = pItem;
    }

}
