package com.weltavik.sdfasfawetqads;

final class TrackInfoLoadedListener implements TrackInfoListener {
    final Audio282721 owner;
    final AudioItem item;

    TrackInfoLoadedListener(Audio282721 audio282721, final AudioItem item) {
        this.owner = audio282721;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo info) {
        // Dialog 3 is removed and old track info cleared before the fields are refilled and dialog
        // 2 is shown.
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        // Without info, artist, album and year become empty strings rather than null.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.formatTrackInfo();
        owner.showingTrackInfo = true;
        owner.hideTrackInfoBubbles();
        owner.showDialog(2);
    }
}
