/*
 * Fills the activity's track-info fields for an item and then opens the track-info dialog. Artist,
 * album and year come from the received info, or are emptied when none arrived; title and
 * description always come from the item.
 */
package com.weltavik.sdfasfawetqads;

final class Audio282907TrackInfoListener implements TrackInfoListener {

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3); // track info progress dialog
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, showing only the item's own title and description.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The scroll position is reset only after every field above is set.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.trackInfoTask = null;
        activity.showDialog(2); // track info dialog
    }

    final Audio282907 activity;

    final AudioItem item;

    Audio282907TrackInfoListener(Audio282907 pActivity, AudioItem pItem) {
        super();
        activity = pActivity;
        item = pItem;
    }

}
