/*
 * Runnable that shows dialog 2 with track info taken only from the AudioItem, after closing dialog
 * 3 and clearing the pending item and task.
 */
package com.weltavik.sdfasfawetqads;

/* package */ final class TrackInfoFallbackTask implements Runnable {
    final Audio282714 audio;
    final AudioItem item;
    
    TrackInfoFallbackTask(final Audio282714 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.pendingTrackItem = null;
        // The task is dropped before the fields are filled.
        audio.infoTask = null;

        audio.trackInfoTitle = item.title;
        // The fields the item cannot supply are set to empty strings, not null, and the scroll
        // position is reset to zero.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.infoDialogActive = true;
        audio.showDialog(2);
    }
}
