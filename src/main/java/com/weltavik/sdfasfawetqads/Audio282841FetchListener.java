package com.weltavik.sdfasfawetqads;

final class Audio282841FetchListener
  implements Fetcher.FetchListener
{
  final Audio282841 this$0;
  final AudioItem val$track;

  Audio282841FetchListener(Audio282841 audio, AudioItem item)
  {
    this$0 = audio;
    val$track = item;
  }

  @Override
  public final void onFetched(TrackInfo2 trackInfo)
  {
    this.this$0.showTrackInfo(this.val$track, trackInfo);
  }

  @Override
  public final void onError(String html, int errorCode)
  {
    switch (errorCode)
    {
    // Only error codes -3 and -1 keep the returned html in lastBadHtml. Every other code is
    // dropped.
    case -3:
    case -1:
      this.this$0.lastBadHtml = html;
      break;
    default:
      break;
    }
  }
}
