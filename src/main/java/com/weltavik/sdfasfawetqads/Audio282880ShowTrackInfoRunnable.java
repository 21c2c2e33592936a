/*
 * Shows track info for an item straight away, without metadata: clears the pending item and task,
 * fills title and description from the item, blanks the other fields, resets scroll, and swaps
 * dialog 3 for dialog 2.
 */
package com.weltavik.sdfasfawetqads;

  final class Audio282880ShowTrackInfoRunnable
    implements Runnable
  {
    final Audio282880 audio;
    final AudioItem item;

    Audio282880ShowTrackInfoRunnable(Audio282880 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
    }
    
    @Override
    public final void run()
    {
      audio.removeDialog(3);
      audio.pendingItem = null;
      audio.pendingTask = null;
      audio.trackTitle = item.title;
      audio.trackArtist = "";
      audio.trackAlbum = "";
      audio.trackYear = "";
      audio.trackShoutcast = "";
      audio.trackDescription = item.description;
      audio.scrollY = 0;
      audio.showingTrackInfo = true;
      audio.showDialog(2);
    }
  }
