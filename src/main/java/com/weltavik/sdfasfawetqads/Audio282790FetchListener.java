package com.weltavik.sdfasfawetqads;

/**
 * Forwards fetch results for one item to the outer activity.
 */
final class Audio282790FetchListener implements Fetcher.FetchListener
{
  final Audio282790 activity;
  final AudioItem item;
  
  Audio282790FetchListener(Audio282790 audio, AudioItem item) {
    activity = audio;
    this.item = item;
  }
  
  @Override
  public final void onFetched(TrackInfo2 info)
  {
    activity.showTrackInfo(item, info);
  }
  
  @Override
  public final void onError(String url, int code)
  {
    // Only codes -1 and -3 keep the URL as lastBadHtml; every other status code is ignored.
    switch (code) {
    default: 
      break;
    case Fetcher.ERROR_READ: 
    case Fetcher.ERROR_PAGE: 
      activity.lastBadHtml = url;
    }
  }
}
