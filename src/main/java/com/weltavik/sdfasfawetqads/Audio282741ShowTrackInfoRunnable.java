/*
 * Opens the track info dialog for one item without fetched metadata. The progress dialog is
 * removed, the pending request is cleared, and only the title and description come from the item.
 */
package com.weltavik.sdfasfawetqads;

final class Audio282741ShowTrackInfoRunnable implements Runnable {
    final Audio282741 activity;
    final AudioItem item;

    Audio282741ShowTrackInfoRunnable(Audio282741 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.gettingTrackInfo = null;
        // The finished task is dropped here before the fields are filled.
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        // showingTrackInfo and every text field are set before showDialog(2), the last step, so
        // all values are in place when the dialog opens.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
