package com.weltavik.sdfasfawetqads;

  final class Audio282880$17
    implements TrackInfoListener
  {
    final Audio282880 audio;
    final AudioItem item;

    Audio282880$17(Audio282880 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
    }
    
    @Override
    public final void onTrackInfoLoaded(TrackInfo info)
    {
      // Without loaded info, artist, album and year are blanked so nothing from the previous track
      // shows. Title and description always come from the item.
      audio.removeDialog(3);
      Audio282880.access$5100(audio);
      audio.trackTitle = item.title;
      if (info != null)
      {
        audio.trackArtist = info.artist;
        audio.trackAlbum = info.album;
        audio.trackYear = info.year;
      }
      else
      {
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
      }
      audio.trackShoutcast = "";
      audio.trackDescription = item.description;
      Audio282880.access$4900(audio);
      // Set before showDialog(2) is called.
      audio.showingTrackInfo = true;
      Audio282880.access$5300(audio);
      audio.showDialog(2);
    }
  }
