/*
 * Shows the track-info dialog for one item without a lookup. It clears the owner's pending lookup
 * state, takes the title and description from the item, blanks the artist, album, year and
 * Shoutcast fields, resets the scroll position, removes dialog 3 and shows dialog 2.
 */
package com.weltavik.sdfasfawetqads;

final class Audio282850ShowTrackInfoRunnable implements Runnable {
    final Audio282850 owner;
    final AudioItem item;

    Audio282850ShowTrackInfoRunnable(Audio282850 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.pendingTrackInfoItem = null;
        this.owner.trackInfoTask = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
