/*
 * Resets audio's track-info fields to show item with only its title and description, clearing
 * artist, album, year, the loader, the pending item and the scroll offset, then swaps dialog 3 for
 * dialog 2.
 */
package com.weltavik.sdfasfawetqads;

final class Audio282878ShowTrackInfoRunnable implements Runnable {
   
   final Audio282878 audio;
   final AudioItem item;
   
   Audio282878ShowTrackInfoRunnable(Audio282878 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }
   
   @Override
   public final void run() {
      audio.removeDialog(3);
      audio.pendingItem = null;
      audio.infoLoader = null;
      audio.infoTitle = item.title;
      audio.infoArtist = "";
      audio.infoAlbum = "";
      audio.infoYear = "";
      audio.infoShoutcast = "";
      audio.infoDescription = item.description;
      audio.infoScrollY = 0;
      audio.showingTrackInfo = true;
      audio.showDialog(2);
   }
}
