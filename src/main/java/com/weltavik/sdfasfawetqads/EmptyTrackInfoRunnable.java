/*
 * Runnable that shows track info built only from an AudioItem's own title and description. It
 * removes the owner's dialog 3, clears its pending item and info task, blanks artist, album, year
 * and shoutcast, resets the scroll position and opens dialog 2.
 */
package com.weltavik.sdfasfawetqads;

final class EmptyTrackInfoRunnable implements Runnable {
    final Audio282825 owner;
    final AudioItem item;

    EmptyTrackInfoRunnable(Audio282825 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.pendingItem = null;
        owner.infoTask = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
