/*
 * Copies track info for one AudioItem, with the item's title and description, into fields of the
 * Audio282768 instance, then removes dialog 3 and opens dialog 2.
 */
package com.weltavik.sdfasfawetqads;

final class Audio282768TrackInfoListener implements TrackInfoListener
{
    final Audio282768 outer;
    final AudioItem item;

    Audio282768TrackInfoListener(Audio282768 activity, AudioItem item)
    {
        this.outer = activity;
        this.item = item;
    }
    
    /**
     * Fields are filled and the scroll position reset before dialog 2 opens, so it shows the current values.
     */
    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        this.outer.removeDialog(3);
        this.outer.pendingTrackInfoItem = null;
        this.outer.trackInfoTitle = this.item.title;
        // A null info blanks artist, album and year, so dialog 2 never shows values left from a
        // previous track.
        if (info != null) {
            this.outer.trackInfoArtist = info.artist;
            this.outer.trackInfoAlbum = info.album;
            this.outer.trackInfoYear = info.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // Cleared on every call, since this path has no value for it.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.trackInfoTask = null;
        this.outer.showDialog(2);
    }
}
