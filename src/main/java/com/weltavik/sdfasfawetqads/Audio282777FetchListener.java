/*
 * Forwards the result of fetching track info for one audio item to the activity. A successful
 * fetch shows the info, and an ERROR_PAGE or ERROR_READ failure stores the URL in lastFailedUrl.
 */
package com.weltavik.sdfasfawetqads;

final class Audio282777FetchListener implements Fetcher.FetchListener {
  final Audio282777 activity;
  
  final AudioItem item;
  
  Audio282777FetchListener(Audio282777 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onFetched(TrackInfo2 info) { this.activity.showTrackInfo(this.item, info); }
  
  @Override
  public final void onError(String url, int code) {
    // Only these failure codes remember the URL.
    switch (code) {
      default:
        return;
      case Fetcher.ERROR_PAGE:
      case Fetcher.ERROR_READ:
        break;
    } 
    this.activity.lastFailedUrl = url;
  }
}
