/*
 * Receives a track-info result for one captured item, copies it into the activity's track-info
 * fields, and replaces dialog 3 with dialog 2.
 */
package com.weltavik.sdfasfawetqads;

final class Audio282831TrackInfoListener implements TrackInfoListener {
    
    final Audio282831 activity;
    final AudioItem item;
    
    Audio282831TrackInfoListener(Audio282831 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        activity.removeDialog(3);
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blank; title and
        // description always come from the item.
        if (result != null) {
            activity.trackInfoArtist = result.artist;
            activity.trackInfoAlbum = result.album;
            activity.trackInfoYear = result.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The stream text is cleared on every result.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.trackInfoTask = null;
        activity.showDialog(2);
    }
    
}
