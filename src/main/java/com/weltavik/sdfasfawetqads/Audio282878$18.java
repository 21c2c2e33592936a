package com.weltavik.sdfasfawetqads;

final class Audio282878$18 implements Runnable {
   
   final Audio282878 audio;
   final AudioItem item;
   
   Audio282878$18(Audio282878 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }
   
   @Override
   public final void run() {
      // A path with no lookup: the title and description come from the item and all other fields
      // are blanked.
      audio.removeDialog(3);
      Audio282878.clearPendingState(audio);
      Audio282878.resetTrackInfoState(audio);
      audio.trackTitle = item.title;
      audio.trackArtist = "";
      audio.trackAlbum = "";
      audio.trackYear = "";
      audio.trackShoutcast = "";
      audio.trackDescription = item.description;
      Audio282878.refreshTrackInfoView(audio);
      audio.showingTrackInfo = true;
      audio.showDialog(2);
   }
}
