package com.weltavik.sdfasfawetqads;

final class TrackInfoFetchCallback
  implements Fetcher.FetchListener
{
  final Audio282716 owner;
  final AudioItem item;

  TrackInfoFetchCallback(Audio282716 paramAudio282716, AudioItem paramAudioItem)
  {
    this.owner = paramAudio282716;
    this.item = paramAudioItem;
  }

  @Override
  public final void onFetched(TrackInfo2 paramTrackInfo2)
  {
    // The item captured at construction is passed along with the result.
    this.owner.showTrackInfo(this.item, paramTrackInfo2);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 keep the returned text in lastBadHtml. All other error codes are
    // ignored.
    switch (paramInt)
    {
    case -3:
    case -1:
      this.owner.lastBadHtml = paramString;
      break;
    default:
      break;
    }
  }
}
