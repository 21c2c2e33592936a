package com.weltavik.sdfasfawetqads;

/**
 * Fallback used when no track info is available: shows the item's own title and description with
 * the other fields empty.
 */
final class Audio282790ShowTrackInfoRunnable
  implements Runnable
{
  final Audio282790 this$0;
  final AudioItem val$item;
  
  Audio282790ShowTrackInfoRunnable(Audio282790 audio, AudioItem paramAudioItem) {
    this$0 = audio;
    val$item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    this$0.trackInfoItem = null;
    this$0.trackInfoLoader = null;
    this$0.trackInfoTitle = val$item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    this$0.trackInfoScrollY = 0;
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
