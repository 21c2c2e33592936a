package com.weltavik.sdfasfawetqads;

final class Audio282817$17 implements TrackInfoListener {
    final Audio282817 owner;
    final AudioItem item;

    Audio282817$17(Audio282817 audio282817, AudioItem item) {
        this.owner = audio282817;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Title and description always come from the item. With null info, artist, album and year
        // are blanked.
        this.owner.removeDialog(3);
        Audio282817.resetTrackInfo(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        if(info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio282817.updateTrackInfoViews(this.owner);
        // Set before updateTrackInfoVisibility so the update sees the info as showing.
        this.owner.showingTrackInfo = true;
        Audio282817.updateTrackInfoVisibility(this.owner);

        this.owner.showDialog(2);
    }
}
