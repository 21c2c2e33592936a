/*
 * Receives a track-info lookup result for one item and shows it. It removes dialog 3, fills the
 * owner's title and description from the item and artist, album and year from the result, marks
 * the info as showing, clears the running task and opens dialog 2.
 */
package com.weltavik.sdfasfawetqads;

final class Audio282850TrackInfoListener implements TrackInfoListener {
    final Audio282850 owner;
    final AudioItem item;

    Audio282850TrackInfoListener(Audio282850 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.pendingTrackInfoItem = null;
        this.owner.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with the three lookup fields blank.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.trackInfoTask = null;
        this.owner.showDialog(2);
    }
}
