package com.weltavik.sdfasfawetqads;

final class Audio282727TrackInfoListener implements TrackInfoListener {
    final Audio282727 owner;
    final AudioItem item;

    Audio282727TrackInfoListener(Audio282727 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    /**
     * Removes dialog 3 and drops the pending item before dialog 2 is shown. Unlike the fallback
     * in Audio282727ShowTrackInfoRunnable, the loader is dropped after the fields are filled.
     */
    @Override
    public final void onTrackInfo(TrackInfo metadata) {
        owner.removeDialog(3);
        owner.pendingTrackItem = null;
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
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.trackInfoLoader = null;
        owner.showDialog(2);
    }
}
