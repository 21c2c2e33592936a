/*
 * Callback that fills track info once a lookup finishes: takes artist, album and year from the
 * result, or blanks them when the result is null. It clears the pending state, resets scroll, and
 * swaps dialog 3 for dialog 2, as the runnable does.
 */
package com.weltavik.sdfasfawetqads;

  final class Audio282880TrackInfoListener
    implements TrackInfoListener
  {
    final Audio282880 audio;
    final AudioItem item;

    Audio282880TrackInfoListener(Audio282880 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info)
    {
      audio.removeDialog(3);
      audio.pendingItem = null;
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
      audio.scrollY = 0;
      audio.showingTrackInfo = true;
      audio.pendingTask = null;
      audio.showDialog(2);
    }
  }
