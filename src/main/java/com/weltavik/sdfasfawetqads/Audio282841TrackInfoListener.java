/*
 * Fills the activity's track info fields from a lookup result and then swaps dialog 3 for dialog
 * 2, first clearing the pending item and the loader.
 */
package com.weltavik.sdfasfawetqads;

final class Audio282841TrackInfoListener
  implements TrackInfoListener
{
  final Audio282841 activity;
  final AudioItem item;

  Audio282841TrackInfoListener(Audio282841 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
	    this.activity.removeDialog(3);
	    this.activity.pendingTrackItem = null;
	    this.activity.trackInfoTitle = this.item.title;
	    // A null result still opens the dialog, with the item's title and description and blank
	    // artist, album and year.
	    if (trackInfo != null) {
	      this.activity.trackInfoArtist = trackInfo.artist;
	      this.activity.trackInfoAlbum = trackInfo.album;
	      this.activity.trackInfoYear = trackInfo.year;
	    }
	    else
	    {
	      this.activity.trackInfoArtist = "";
	      this.activity.trackInfoAlbum = "";
	      this.activity.trackInfoYear = "";
	    }
	    // Every field is set before the scroll position is reset and showDialog(2) runs.
	    this.activity.trackInfoShoutcast = "";
	    this.activity.trackInfoDescription = this.item.description;

	    this.activity.trackInfoScrollY = 0;
	    this.activity.showingTrackInfo = true;
	    this.activity.trackInfoLoader = null;

	    this.activity.showDialog(2);
  }
}
