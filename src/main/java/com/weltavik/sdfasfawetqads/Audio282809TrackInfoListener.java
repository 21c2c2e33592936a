/*
 * Receives the track metadata fetched for one playlist item and copies it, along with that item's
 * title and description, into the outer activity's track-info fields. When no metadata arrived,
 * the artist, album and year fields become empty strings. It then clears the pending request and
 * task, removes dialog 3 and shows dialog 2.
 */
package com.weltavik.sdfasfawetqads;

final class Audio282809TrackInfoListener implements TrackInfoListener {
    final Audio282809 outer;

    final AudioItem item;

    Audio282809TrackInfoListener(Audio282809 self, AudioItem item) {
        this.outer = self;
        this.item = item;
    }
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.pendingTrackInfoItem = null;
        outer.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.trackInfoTask = null;
        outer.showDialog(2);
    }}
