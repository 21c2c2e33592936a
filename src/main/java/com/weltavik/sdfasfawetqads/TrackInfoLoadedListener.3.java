package com.weltavik.sdfasfawetqads;

final class TrackInfoLoadedListener implements TrackInfoListener {
    final Audio282758 audio281758;
    final AudioItem item;

    TrackInfoLoadedListener(Audio282758 audio281758, AudioItem item) {
        this.audio281758 = audio281758;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        audio281758.removeDialog(3);
        audio281758.hideProgress();
        audio281758.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio281758.trackInfoArtist = trackInfo.artist;
            audio281758.trackInfoAlbum = trackInfo.album;
            audio281758.trackInfoYear = trackInfo.year;
        } else {
            audio281758.trackInfoArtist = "";
            audio281758.trackInfoAlbum = "";
            audio281758.trackInfoYear = "";
        }
        audio281758.trackInfoShoutcast = "";
        audio281758.trackInfoDescription = item.description;

        audio281758.prepareTrackInfo();
        audio281758.showingTrackInfo = true;
        audio281758.resetTrackInfo();
        audio281758.showDialog(2);
    }
}
