package com.weltavik.sdfasfawetqads;

final class TrackInfoLoadListener implements TrackInfoListener {
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        outer.hideTrackInfo();
        outer.trackInfoTitle = item.title;

        // Null track info blanks artist, album and year, so values from the previous track are not
        // shown.
        if (trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.addHistory();
        outer.showingTrackInfo = true;
        // This runs after the fields are filled, unlike TrackInfoFallback, which calls it first.
        outer.prepareTrackInfo();
        outer.showDialog(2);
    }

    TrackInfoLoadListener(Audio282786 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	final Audio282786 outer;
    final AudioItem item;
}
