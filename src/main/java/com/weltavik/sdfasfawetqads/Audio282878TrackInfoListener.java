/*
 * Handles a track-info result for item by filling audio's info fields and showing dialog 2 in
 * place of dialog 3: title and description come from item, artist, album and year from info, or
 * empty strings when info is null, and the pending item and loader are cleared.
 */
package com.weltavik.sdfasfawetqads;

final class Audio282878TrackInfoListener implements TrackInfoListener {
   
   final Audio282878 audio;
   final AudioItem item;
   
   Audio282878TrackInfoListener(Audio282878 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }
   
   @Override
   public final void onTrackInfo(TrackInfo info) {
      audio.removeDialog(3);
      audio.pendingItem = null;
      audio.infoTitle = item.title;
      if(info != null) {
         audio.infoArtist = info.artist;
         audio.infoAlbum = info.album;
         audio.infoYear = info.year;
      } else {
         audio.infoArtist = "";
         audio.infoAlbum = "";
         audio.infoYear = "";
      }
      audio.infoShoutcast = "";
      audio.infoDescription = item.description;
      audio.infoScrollY = 0;
      audio.showingTrackInfo = true;
      audio.infoLoader = null;
      audio.showDialog(2);
   }
}
