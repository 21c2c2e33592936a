package com.weltavik.sdfasfawetqads;

/**
 * Fallback used when no track info is available: shows the item's own title and description with
 * the other fields empty.
 */
final class Audio282790$18
  implements Runnable
{
  final Audio282790 this$0;
  final AudioItem val$item;
  
  Audio282790$18(Audio282790 audio, AudioItem paramAudioItem) {
    this$0 = audio;
    val$item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Audio282790.access$5100(this$0);
    Audio282790.access$5300(this$0);
    this$0.trackTitle = val$item.title;
    this$0.trackArtist = "";
    this$0.trackAlbum = "";
    this$0.trackYear = "";
    this$0.trackShoutcast = "";
    this$0.trackDescription = val$item.description;
    Audio282790.access$4900(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
