package com.weltavik.sdfasfawetqads;

final class TrackInfoFallback
  implements Runnable
{
  final Audio282814 outer;
  final AudioItem item;

  TrackInfoFallback(Audio282814 paramAudioPlayer, AudioItem paramAudioItem)
  {
    this.outer = paramAudioPlayer;
    this.item = paramAudioItem;
  }

  /**
   * Shows only the item's title and description, with every fetched field blank. Updates stop
   * before dialog 2 opens.
   */
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    this.outer.clearTrackInfo();
    this.outer.stopTrackInfoUpdates();
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.updateTrackInfo();
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
