package com.weltavik.sdfasfawetqads;

final class Audio282817$18 implements Runnable {
    final Audio282817 owner;
    final AudioItem item;

    Audio282817$18(Audio282817 audio282817, AudioItem item) {
        this.owner = audio282817;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Used when there is no track info: only the item's title and description are shown.
        Audio282817.resetTrackInfo(this.owner);
        // Runs before showingTrackInfo is set below, unlike the path that has track info.
        Audio282817.updateTrackInfoVisibility(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio282817.updateTrackInfoViews(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
