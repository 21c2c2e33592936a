/*
 * Routes the result of one item's Fetcher lookup back to its Audio282880 screen: fetched info goes
 * to setTrackInfo with the item, and ERROR_PAGE or ERROR_READ records the url.
 */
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
    public final void onError(String url, int code)
    {
      // Only codes -3 and -1 keep the url in lastErrorHtml. All other codes are ignored.
      switch (code)
      {
      default: 
        break;
      case Fetcher.ERROR_PAGE: 
      case Fetcher.ERROR_READ: 
        // Being the last case, it needs no break.
        audio.lastErrorHtml = url;
      }
    }
  }
