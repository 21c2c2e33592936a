package com.weltavik.sdfasfawetqads;

final class Audio282878$17 implements TrackInfoListener {
   
   final Audio282878 audio;
   final AudioItem item;
   
   Audio282878$17(Audio282878 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }
   
   @Override
   public final void onTrackInfo(TrackInfo info) {
      // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
      audio.removeDialog(3);
      Audio282878.clearPendingState(audio);
      audio.trackTitle = item.title;
      if(info != null) {
         audio.trackArtist = info.artist;
         audio.trackAlbum = info.album;
         audio.trackYear = info.year;
      } else {
         audio.trackArtist = "";
         audio.trackAlbum = "";
         audio.trackYear = "";
      }
      audio.trackShoutcast = "";
      audio.trackDescription = item.description;
      Audio282878.refreshTrackInfoView(audio);
      audio.showingTrackInfo = true;
      // The reset comes after the fields are filled and before dialog 2 opens.
      Audio282878.resetTrackInfoState(audio);
      audio.showDialog(2);
   }
}
