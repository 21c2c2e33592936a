package com.weltavik.sdfasfawetqads;

/**
 * Fills the owner's track-info fields for one item, then swaps dialog 3 for dialog 2.
 */
final class TrackInfoReadyListener implements TrackInfoListener {
    final Audio282825 owner;
    final AudioItem item;

    TrackInfoReadyListener(Audio282825 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReady(TrackInfo info) {
        owner.removeDialog(3);
        owner.stopTrackInfoLoading();

        owner.trackInfoTitle = item.title;
        // A null info shows the item's own title and description with blank artist, album and
        // year.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        // Fields and views are updated before showDialog(2) so the dialog opens with current
        // values.
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.resetTrackInfoState();
        owner.showDialog(2);
    }
}
