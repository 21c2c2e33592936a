package com.weltavik.sdfasfawetqads;

final class Audio282809$18 implements Runnable {
    final Audio282809 outer;

    final AudioItem item;

    Audio282809$18(Audio282809 self, AudioItem item) {
        this.outer = self;
        this.item = item;
    }
    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio282809.access$5100(outer);
        Audio282809.access$5300(outer);
        outer.trackInfoTitle = this.item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.item.description;
        Audio282809.access$4900(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }}
