package com.weltavik.sdfasfawetqads;

/**
 * Shows dialog 2 with only the item's title and description, with no lookup.
 */
final class Audio282823ShowTrackInfoRunnable implements Runnable {
    final Audio282823 this$0;
    final AudioItem val$item;

    Audio282823ShowTrackInfoRunnable(Audio282823 audio282823, AudioItem audioItem) {
        this.this$0 = audio282823;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.pendingTrackItem = null;
        // The task is dropped here before the fields are filled, which is the reverse of the
        // order in Audio282823TrackInfoListener.
        this.this$0.metadataTask = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
