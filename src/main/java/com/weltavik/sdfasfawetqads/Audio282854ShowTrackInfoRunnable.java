/*
 * Fills the activity's track-info fields from the item alone, with artist, album, year and
 * shoutcast left blank. It also clears the pending item and loader, then closes dialog 3 and shows
 * dialog 2.
 */
package com.weltavik.sdfasfawetqads;

final class Audio282854ShowTrackInfoRunnable implements Runnable {
   Audio282854ShowTrackInfoRunnable(Audio282854 audio, AudioItem audioItem) {
      this.activity = audio;
      this.item = audioItem;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      this.activity.pendingTrackItem = null;
      this.activity.trackInfoLoader = null;
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.trackInfoScrollY = 0;
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }

   final Audio282854 activity;
   final AudioItem item;
}
