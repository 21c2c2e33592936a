package com.weltavik.sdfasfawetqads;

final class Audio282809$17 implements TrackInfoListener {
    final Audio282809 outer;

    final AudioItem item;

    Audio282809$17(Audio282809 self, AudioItem item) {
        this.outer = self;
        this.item = item;
    }
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        Audio282809.access$5100(outer);
        outer.trackInfoTitle = this.item.title;
        // A null result still shows dialog 2, with artist, album and year blank. Title and
        // description always come from the item.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Cleared on every call, whatever trackInfo holds.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.item.description;
        Audio282809.access$4900(outer);
        outer.showingTrackInfo = true;
        Audio282809.access$5300(outer);
        outer.showDialog(2);
    }}
