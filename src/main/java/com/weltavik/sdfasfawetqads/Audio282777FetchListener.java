package com.weltavik.sdfasfawetqads;

/**
 * Relays track info for one item back to the activity.
 */
final class Audio282777FetchListener implements Fetcher.FetchListener {
  final Audio282777 this$0;
  
  final AudioItem val$item;
  
  Audio282777FetchListener(Audio282777 paramAudio282777, AudioItem paramAudioItem) {
    this.this$0 = paramAudio282777;
    this.val$item = paramAudioItem;
  }
  
  @Override
  public final void onFetched(TrackInfo2 paramTrackInfo2) { this.this$0.showTrackInfo(this.val$item, paramTrackInfo2); }
  
  @Override
  public final void onError(String paramString, int paramInt) {
    // Only these failure codes remember the URL.
    switch (paramInt) {
      default:
        return;
      case -3:
      case -1:
        break;
    } 
    this.this$0.lastFailedUrl = paramString;
  }
}
