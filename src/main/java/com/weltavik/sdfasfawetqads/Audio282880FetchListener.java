package com.weltavik.sdfasfawetqads;

  final class Audio282880FetchListener
    implements Fetcher.FetchListener
  {
    final Audio282880 audio;
    final AudioItem item;

    Audio282880FetchListener(Audio282880 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
    }
    
    @Override
    public final void onFetched(TrackInfo2 info)
    {
      audio.setTrackInfo(item, info);
    }
    
    @Override
    public final void onError(String message, int messageCode)
    {
      // Only codes -3 and -1 keep the message in lastErrorHtml. All other codes are ignored.
      switch (messageCode)
      {
      default: 
        break;
      case -3: 
      case -1: 
        audio.lastErrorHtml = message;
      }
    }
  }
