/*
 * Receives the TrackInfo fetched for one AudioItem and fills the Audio282823 activity's track-info
 * fields: artist, album and year come from the result, title and description from the item, the
 * shoutcast text is blanked and the scroll set to 0, then dialog 3 is closed and dialog 2 shown.
 */
package com.weltavik.sdfasfawetqads;

final class Audio282823TrackInfoListener implements TrackInfoListener {
    final Audio282823 activity;
    final AudioItem item;

    Audio282823TrackInfoListener(Audio282823 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.pendingTrackItem = null;
        this.activity.trackInfoTitle = this.item.title;
        // A null result is not treated as a failure: the dialog still opens, only with blank
        // artist, album and year values.
        if(trackInfo != null)
        {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else
        {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        // The finished task is dropped before the dialog is shown.
        this.activity.showingTrackInfo = true;
        this.activity.metadataTask = null;
        this.activity.showDialog(2);
    }
}
