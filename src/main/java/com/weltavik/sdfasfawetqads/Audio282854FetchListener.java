package com.weltavik.sdfasfawetqads;

final class Audio282854FetchListener implements Fetcher.FetchListener {
   Audio282854FetchListener(Audio282854 audio, AudioItem audioItem) {
      this.activity = audio;
      this.item = audioItem;
   }

   @Override
   public final void onFetched(TrackInfo2 info) {
      // Passes the result to the activity together with the item this callback was created for.
      this.activity.showTrackInfo(this.item, info);
   }

   @Override
   public final void onError(String url, int code) {
      // Codes -3 and -1 keep the url on the activity and fall through to the empty default. All
      // other codes are ignored.
      switch(code) {
      case Fetcher.ERROR_PAGE:
      case Fetcher.ERROR_READ:
         this.activity.lastBadHtml = url;
      default:
      }
   }

   final Audio282854 activity;
   final AudioItem item;
}
