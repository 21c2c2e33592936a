/*
 * Closes dialog 3 on the outer activity and opens dialog 2 for the item. Before that it clears the
 * pending item and the task, and fills in only the title and description.
 */
package com.weltavik.sdfasfawetqads;

final class Audio282809ShowTrackInfoRunnable implements Runnable {
    final Audio282809 outer;

    final AudioItem item;

    Audio282809ShowTrackInfoRunnable(Audio282809 self, AudioItem item) {
        this.outer = self;
        this.item = item;
    }
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.pendingTrackInfoItem = null;
        outer.trackInfoTask = null;
        outer.trackInfoTitle = this.item.title;
        // Artist, album, year and Shoutcast are blanked so values from an earlier track do not
        // show.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }}
