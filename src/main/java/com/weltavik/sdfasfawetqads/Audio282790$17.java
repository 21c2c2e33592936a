package com.weltavik.sdfasfawetqads;

final class Audio282790$17 implements TrackInfoListener
{
  final Audio282790 this$0;
  final AudioItem val$item;
  
  Audio282790$17(Audio282790 audio, AudioItem paramAudioItem) {
    this$0 = audio;
    val$item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this$0.removeDialog(3);
    Audio282790.access$5100(this$0);
    this$0.trackTitle = val$item.title;
    // When info is null, artist, album and year are cleared so values from an earlier track do not
    // remain. Title and description always come from the item.
    if (paramTrackInfo != null)
    {
      this$0.trackArtist = paramTrackInfo.artist;
      this$0.trackAlbum = paramTrackInfo.album;
      this$0.trackYear = paramTrackInfo.year;
    }
    else
    {
      this$0.trackArtist = "";
      this$0.trackAlbum = "";
      this$0.trackYear = "";
    }
    this$0.trackShoutcast = "";
    this$0.trackDescription = val$item.description;
    Audio282790.access$4900(this$0);
    this$0.showingTrackInfo = true;
    Audio282790.access$5300(this$0);
    this$0.showDialog(2);
  }
}
