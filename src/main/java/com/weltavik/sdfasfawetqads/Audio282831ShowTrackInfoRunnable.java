/*
 * Puts one item's title and description into the activity's track-info fields, blanks the rest,
 * and replaces dialog 3 with dialog 2.
 */
package com.weltavik.sdfasfawetqads;

final class Audio282831ShowTrackInfoRunnable implements Runnable {
    
    final Audio282831 activity;
    final AudioItem item;
    
    Audio282831ShowTrackInfoRunnable(Audio282831 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.pendingTrackItem = null;
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        // showingTrackInfo is set before showDialog(2), so the flag is already true when the
        // dialog is shown.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
    
}
