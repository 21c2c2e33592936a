package com.weltavik.sdfasfawetqads;

/* package */ final class TrackInfoLoadedListener implements TrackInfoListener {
    final Audio282714 audio;
    final AudioItem item;
    
    TrackInfoLoadedListener(final Audio282714 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo track) {
        /* The track info has been loaded. Put everything together and
         * display it. */
        audio.removeDialog(3);
        // Cleared first, so that a state save from now on does not restart the fetch.
        audio.pendingTrackItem = null;
        
        audio.trackInfoTitle = item.title;
        
        // With no track, artist, album and year are empty, and only the title and description from
        // the item are shown.
        if (null != track) {
            audio.trackInfoArtist = track.artist;
            audio.trackInfoAlbum = track.album;
            audio.trackInfoYear = track.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.infoDialogActive = true;
        
        // The finished task is dropped before the dialog is shown.
        audio.infoTask = null;
        
        audio.showDialog(2);
    }
}
