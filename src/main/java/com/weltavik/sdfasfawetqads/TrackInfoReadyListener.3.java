package com.weltavik.sdfasfawetqads;

final class TrackInfoReadyListener implements TrackInfoListener {
    final Audio282745 owner;
    final AudioItem item;
    TrackInfoReadyListener(Audio282745 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and the fetch stopped before dialog 2 is shown. The title and
        // description always come from the item.
        owner.removeDialog(3);
        owner.stopTrackInfoFetch();
        owner.trackInfoTitle = item.title;

        // A null result still shows the dialog, with artist, album and year left empty.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.updateTrackInfoDialog();
        owner.showingTrackInfo = true;
        owner.prepareForTrackInfoDialog();
        owner.showDialog(2);
    }
}
