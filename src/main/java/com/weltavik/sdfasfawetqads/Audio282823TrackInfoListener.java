package com.weltavik.sdfasfawetqads;

/**
 * Track-info callback for one item. It closes dialog 3 and opens dialog 2.
 */
final class Audio282823TrackInfoListener implements TrackInfoListener {
    final Audio282823 this$0;
    final AudioItem val$item;

    Audio282823TrackInfoListener(Audio282823 audio282823, AudioItem audioItem) {
        this.this$0 = audio282823;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.pendingTrackItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null result leaves the artist, album and year as empty strings, never null.
        if(trackInfo != null)
        {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else
        {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Title and description always come from the item, and the Shoutcast field is always
        // empty.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        // The finished task is dropped before the dialog is shown.
        this.this$0.showingTrackInfo = true;
        this.this$0.metadataTask = null;
        this.this$0.showDialog(2);
    }
}
