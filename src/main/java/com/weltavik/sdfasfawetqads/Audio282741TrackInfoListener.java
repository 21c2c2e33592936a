/*
 * Turns a tag info result for one item into the activity's track info fields and opens dialog 2.
 * Progress dialog 3 is removed first, the pending item is cleared, and each field is filled from
 * the result or left empty.
 */
package com.weltavik.sdfasfawetqads;

final class Audio282741TrackInfoListener implements TrackInfoListener {
    final Audio282741 activity;
    final AudioItem item;

    Audio282741TrackInfoListener(Audio282741 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        activity.removeDialog(3);

        activity.gettingTrackInfo = null;

        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with empty artist, album and year and the title
        // and description taken from the item.
        if (null != trackInfo) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The stream section is cleared on both branches, so a value from an earlier stream lookup
        // is not shown.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.trackInfoScrollY = 0;

        activity.showingTrackInfo = true;

        activity.trackInfoTask = null;

        activity.showDialog(2);
    }
}
