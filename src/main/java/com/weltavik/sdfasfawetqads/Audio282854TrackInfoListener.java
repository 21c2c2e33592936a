/*
 * Handles a track-info result for one item by filling the activity's track-info fields, then
 * closing dialog 3 and showing dialog 2. It works like the item-only runnable, except that artist,
 * album and year come from the result.
 */
package com.weltavik.sdfasfawetqads;

final class Audio282854TrackInfoListener implements TrackInfoListener {
   Audio282854TrackInfoListener(Audio282854 audio, AudioItem audioItem) {
      this.activity = audio;
      this.item = audioItem;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.activity.removeDialog(3);
      this.activity.pendingTrackItem = null;
      this.activity.trackInfoTitle = this.item.title;
      // A null result blanks artist, album and year so nothing from an earlier track stays shown.
      if(info != null) {
         this.activity.trackInfoArtist = info.artist;
         this.activity.trackInfoAlbum = info.album;
         this.activity.trackInfoYear = info.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.trackInfoScrollY = 0;
      this.activity.showingTrackInfo = true;
      this.activity.trackInfoLoader = null;
      this.activity.showDialog(2);
   }

   final Audio282854 activity;
   final AudioItem item;
}
