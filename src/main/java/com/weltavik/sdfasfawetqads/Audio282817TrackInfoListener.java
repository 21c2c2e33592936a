/*
 * Listener that, once track info arrives, removes dialog 3 on an Audio282817 and fills its fields.
 * The title and description come from the item and artist, album and year from the info, while
 * trackInfoShoutcast is blanked and infoScrollY reset before dialog 2 is shown.
 */
package com.weltavik.sdfasfawetqads;

final class Audio282817TrackInfoListener implements TrackInfoListener {
    final Audio282817 owner;
    final AudioItem item;

    Audio282817TrackInfoListener(Audio282817 activity, AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.owner.removeDialog(3);
        this.owner.pendingItem = null;
        this.owner.trackInfoTitle = this.item.title;
        // A null info still opens the dialog, with artist, album and year left blank.
        if(info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.infoScrollY = 0;
        // Set before the load task is dropped.
        this.owner.showingTrackInfo = true;
        this.owner.infoLoader = null;

        this.owner.showDialog(2);
    }
}
