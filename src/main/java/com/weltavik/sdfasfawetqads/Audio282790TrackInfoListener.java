package com.weltavik.sdfasfawetqads;

final class Audio282790TrackInfoListener implements TrackInfoListener
{
  final Audio282790 this$0;
  final AudioItem val$item;
  
  Audio282790TrackInfoListener(Audio282790 audio, AudioItem paramAudioItem) {
    this$0 = audio;
    val$item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this$0.removeDialog(3);
    this$0.trackInfoItem = null;
    this$0.trackInfoTitle = val$item.title;
    // When info is null, artist, album and year are cleared so values from an earlier track do not
    // remain. Title and description always come from the item.
    if (paramTrackInfo != null)
    {
      this$0.trackInfoArtist = paramTrackInfo.artist;
      this$0.trackInfoAlbum = paramTrackInfo.album;
      this$0.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    this$0.trackInfoScrollY = 0;
    this$0.showingTrackInfo = true;
    this$0.trackInfoLoader = null;
    this$0.showDialog(2);
  }
}
