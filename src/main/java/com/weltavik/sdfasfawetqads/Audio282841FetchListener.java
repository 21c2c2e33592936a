package com.weltavik.sdfasfawetqads;

final class Audio282841FetchListener
  implements Fetcher.FetchListener
{
  final Audio282841 activity;
  final AudioItem item;

  Audio282841FetchListener(Audio282841 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onFetched(TrackInfo2 trackInfo)
  {
    this.activity.showTrackInfo(this.item, trackInfo);
  }

  @Override
  public final void onError(String url, int code)
  {
    switch (code)
    {
    // Only error codes -3 and -1 keep the url in lastBadHtml. Every other code is
    // dropped.
    case Fetcher.ERROR_PAGE:
    case Fetcher.ERROR_READ:
      this.activity.lastBadHtml = url;
      break;
    default:
      break;
    }
  }
}
