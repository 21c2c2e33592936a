package com.weltavik.sdfasfawetqads;

final class Audio282727$17 implements TrackMetadataListener {
    final Audio282727 owner;
    final AudioItem item;

    Audio282727$17(Audio282727 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    /**
     * Removes dialog 3 and stops the spinner before dialog 2 is shown. Unlike the fallback in
     * Audio282727$18, resetTrackInfo runs after the fields are filled.
     */
    @Override
    public final void onTrackInfoLoaded(TrackMetadata metadata) {
        owner.removeDialog(3);
        owner.stopRefreshSpinner();
        owner.trackInfoTitle = item.title;
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshList();
        owner.showingTrackInfo = true;
        owner.resetTrackInfo();
        owner.showDialog(2);
    }
}
