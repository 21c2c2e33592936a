/*
 * Takes a track-info lookup result for one item and fills the outer fields that dialog 2 shows.
 * Title and description always come from the item, artist, album and year come from the result,
 * and shoutcast is always cleared. Dialog 3 is removed before anything else, so it closes even
 * when the result is null.
 */
package com.weltavik.sdfasfawetqads;

final class TrackInfoLoadListener implements TrackInfoListener {
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        outer.pendingTrackInfoItem = null;
        outer.trackInfoTitle = item.title;

        // A null result leaves artist, album and year blank instead of null.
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
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        // The task is dropped after the fields are filled, unlike TrackInfoFallback, which drops
        // it first.
        outer.trackInfoTask = null;
        outer.showDialog(2);
    }

    TrackInfoLoadListener(Audio282786 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	final Audio282786 outer;
    final AudioItem item;
}
