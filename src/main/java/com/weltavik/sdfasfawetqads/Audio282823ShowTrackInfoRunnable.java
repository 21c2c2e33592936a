/*
 * Opens an Audio282823 activity's track-info dialog without fetched metadata: it closes dialog 3,
 * clears pendingTrackItem and metadataTask, takes title and description from the item, blanks
 * artist, album, year and shoutcast text, resets the scroll to 0 and shows dialog 2 with
 * showingTrackInfo already set.
 */
package com.weltavik.sdfasfawetqads;

final class Audio282823ShowTrackInfoRunnable implements Runnable {
    final Audio282823 activity;
    final AudioItem item;

    Audio282823ShowTrackInfoRunnable(Audio282823 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.pendingTrackItem = null;
        // The task is dropped here before the fields are filled, which is the reverse of the
        // order in Audio282823TrackInfoListener.
        this.activity.metadataTask = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
