/*
 * Shows the owner's track info dialog (id 2) for one item using only its title and description,
 * after removing dialog 3 and clearing the owner's pending item and loader.
 */
package com.weltavik.sdfasfawetqads;

final class Audio282727ShowTrackInfoRunnable implements Runnable {
    final Audio282727 owner;
    final AudioItem item;

    Audio282727ShowTrackInfoRunnable(Audio282727 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.pendingTrackItem = null;
        owner.trackInfoLoader = null;
        owner.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are overwritten with empty strings, not left holding
        // earlier values.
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
