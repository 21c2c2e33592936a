package com.weltavik.sdfasfawetqads;

final class Audio282841ShowTrackInfoRunnable
  implements Runnable
{
  final Audio282841 this$0;
  final AudioItem val$track;

  Audio282841ShowTrackInfoRunnable(Audio282841 audio, AudioItem item)
  {
    this$0 = audio;
    val$track = item;
  }

  /**
   * Fallback with no metadata: only the item's title and description are shown. Unlike the
   * listener path, the state is restored before the fields change.
   */
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.pendingTrackItem = null;
    this.this$0.trackInfoLoader = null;
    this.this$0.trackInfoTitle = this.val$track.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$track.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
