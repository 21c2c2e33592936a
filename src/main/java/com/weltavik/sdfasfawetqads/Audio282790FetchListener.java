package com.weltavik.sdfasfawetqads;

/**
 * Forwards fetch results for one item to the outer activity.
 */
final class Audio282790FetchListener implements Fetcher.FetchListener
{
  final Audio282790 this$0;
  final AudioItem val$item;
  
  Audio282790FetchListener(Audio282790 audio, AudioItem paramAudioItem) {
    this$0 = audio;
    val$item = paramAudioItem;
  }
  
  @Override
  public final void onFetched(TrackInfo2 paramTrackInfo2)
  {
    this$0.showTrackInfo(val$item, paramTrackInfo2);
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -1 and -3 keep the message as lastBadHtml; every other status code is ignored.
    switch (paramInt) {
    default: 
      break;
    case -1: 
    case -3: 
      this$0.lastBadHtml = paramString;
    }
  }
}
