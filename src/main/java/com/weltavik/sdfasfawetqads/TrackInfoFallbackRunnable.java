/*
 * Closes dialog 3, then opens dialog 2 with track info built only from the item's title and
 * description. Artist, album, year and the shoutcast field are left empty, the scroll position is
 * reset, and the pending item and task are cleared first.
 */
package com.weltavik.sdfasfawetqads;

final class TrackInfoFallbackRunnable
  implements Runnable
{
  final Audio282716 owner;
  final AudioItem item;

  TrackInfoFallbackRunnable(Audio282716 activity, AudioItem item)
  {
    this.owner = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    this.owner.pendingTrackInfoItem = null;
    // Unlike TrackInfoReadyListener, this drops the task before the fields are filled.
    this.owner.trackInfoTask = null;
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.trackInfoScrollY = 0;
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
