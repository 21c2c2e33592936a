package com.weltavik.sdfasfawetqads;

/**
 * Forwards fetch results for one item to the outer activity.
 */
final class Audio282790$16 implements TrackInfoFetcher.FetchListener
{
  final Audio282790 this$0;
  final AudioItem val$item;
  
  Audio282790$16(Audio282790 audio, AudioItem paramAudioItem) {
    this$0 = audio;
    val$item = paramAudioItem;
  }
  
  @Override
  public final void onFetched(TrackInfo2 paramTrackInfo2)
  {
    Audio282790.access$3100(this$0, val$item, paramTrackInfo2);
  }
  
  @Override
  public final void onStatus(String paramString, int paramInt)
  {
    // Only codes -1 and -3 keep the message as lastErrorHtml; every other status code is ignored.
    switch (paramInt) {
    default: 
      break;
    case -1: 
    case -3: 
      this$0.lastErrorHtml = paramString;
    }
  }
}
