package com.weltavik.sdfasfawetqads;

/* Callback for fetching the information of a track */
final class Audio282878FetchListener implements Fetcher.FetchListener {

   final Audio282878 audio;
   final AudioItem item;
   
   Audio282878FetchListener(Audio282878 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }
   
   @Override
   public final void onFetched(TrackInfo2 info) {
      audio.showTrackInfoWhenReady(item, info);
   }
   
   @Override
   public final void onError(String url, int code) {
      // Only codes -3 and -1 store the url in lastBadHtml. Any other code is ignored.
      switch(code) {
         case Fetcher.ERROR_PAGE:
         case Fetcher.ERROR_READ:
            audio.lastBadHtml = url;
            break;
         default:
            break;
      }
   }
}
