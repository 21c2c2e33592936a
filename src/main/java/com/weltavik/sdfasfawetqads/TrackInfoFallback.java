/*
 * Fills the outer track-info fields from the item alone: title and description are kept, and
 * artist, album, year and shoutcast are blanked. It clears the pending item and task, resets the
 * scroll, then replaces dialog 3 with dialog 2.
 */
package com.weltavik.sdfasfawetqads;

final class TrackInfoFallback implements Runnable {
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.pendingTrackInfoItem = null;
        outer.trackInfoTask = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    TrackInfoFallback(Audio282786 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	final Audio282786 outer;
    final AudioItem item;
}
