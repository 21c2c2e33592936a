/*
 * Shows track info for an item using only its title and description: it clears the pending item
 * and the loader, blanks artist, album, year and shoutcast, resets the scroll position, then
 * removes dialog 3 and shows dialog 2.
 */
package com.weltavik.sdfasfawetqads;

final class Audio282841ShowTrackInfoRunnable
  implements Runnable
{
  final Audio282841 activity;
  final AudioItem item;

  Audio282841ShowTrackInfoRunnable(Audio282841 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.pendingTrackItem = null;
    this.activity.trackInfoLoader = null;
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
