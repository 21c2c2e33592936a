/*
 * Handles a finished track-info lookup for one audio item. It removes dialog 3, clears the
 * activity's pending item and task, fills the activity's track-info fields and shows dialog 2.
 */
package com.weltavik.sdfasfawetqads;

final class TrackInfoReceiver
  implements TrackInfoListener
{
  final Audio282814 outer;
  final AudioItem item;

  TrackInfoReceiver(Audio282814 activity, AudioItem item)
  {
    this.outer = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.outer.removeDialog(3);
    this.outer.pendingItem = null;
    this.outer.trackInfoTitle = this.item.title;
    if (info != null)
    {
      this.outer.trackInfoArtist = info.artist;
      this.outer.trackInfoAlbum = info.album;
      this.outer.trackInfoYear = info.year;
    }
    else
    {
      // A null result blanks these fields, so no values from an earlier lookup remain.
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.trackInfoScrollY = 0;
    this.outer.showingTrackInfo = true;
    this.outer.infoTask = null;
    this.outer.showDialog(2);
  }
}
