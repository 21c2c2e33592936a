/*
 * Run on behalf of owner, it replaces dialog 3 with dialog 2 and fills owner's track-info fields
 * from one AudioItem.
 */
package com.weltavik.sdfasfawetqads;

final class ShowTrackInfoRunnable implements java.lang.Runnable {
    final Audio282721 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio282721 audio282721, final AudioItem item) {
        this.owner = audio282721;
        this.item = item;
    }

    @Override
    public final void run() {
        // All fields are set before showDialog(2). The unused ones are blanked so values from an
        // earlier track are not shown.
        owner.removeDialog(3);
        owner.pendingTrackInfoItem = null;
        owner.trackInfoTask = null;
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
