package com.weltavik.sdfasfawetqads;

final class TrackInfoFetchCallback
  implements Fetcher.FetchListener
{
  final Audio282716 owner;
  final AudioItem item;

  TrackInfoFetchCallback(Audio282716 activity, AudioItem item)
  {
    this.owner = activity;
    this.item = item;
  }

  @Override
  public final void onFetched(TrackInfo2 info)
  {
    // The item captured at construction is passed along with the result.
    this.owner.showTrackInfo(this.item, info);
  }

  @Override
  public final void onError(String url, int code)
  {
    // Only ERROR_PAGE and ERROR_READ keep the stream's URL in lastBadHtml. All other error codes
    // are ignored.
    switch (code)
    {
    case Fetcher.ERROR_PAGE:
    case Fetcher.ERROR_READ:
      this.owner.lastBadHtml = url;
      break;
    default:
      break;
    }
  }
}
