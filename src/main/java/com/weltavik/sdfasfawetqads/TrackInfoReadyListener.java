/*
 * When track info arrives, closes dialog 3 and fills the activity's track info fields from the
 * item, plus artist, album and year from info when it is non-null and empty strings otherwise. It
 * then clears the pending item and task and opens dialog 2.
 */
package com.weltavik.sdfasfawetqads;

final class TrackInfoReadyListener
  implements TrackInfoListener
{
  final Audio282716 owner;
  final AudioItem item;

  TrackInfoReadyListener(Audio282716 activity, AudioItem item)
  {
    this.owner = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.owner.removeDialog(3);
    this.owner.pendingTrackInfoItem = null;
    this.owner.trackInfoTitle = this.item.title;
    if (info != null)
    {
      this.owner.trackInfoArtist = info.artist;
      this.owner.trackInfoAlbum = info.album;
      this.owner.trackInfoYear = info.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.trackInfoScrollY = 0;
    this.owner.showingTrackInfo = true;
    this.owner.trackInfoTask = null;
    this.owner.showDialog(2);
  }
}
