/*
 * Runnable that fills an Audio282817's track info fields from one AudioItem and then switches
 * dialogs. It copies the item's title and description, blanks artist, album, year and
 * trackInfoShoutcast, clears pendingItem and infoLoader, resets infoScrollY, removes dialog 3 and
 * shows dialog 2.
 */
package com.weltavik.sdfasfawetqads;

final class Audio282817ShowTrackInfoRunnable implements Runnable {
    final Audio282817 owner;
    final AudioItem item;

    Audio282817ShowTrackInfoRunnable(Audio282817 activity, AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.pendingItem = null;
        this.owner.infoLoader = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.infoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
