/*
 * Swaps the "getting track info" dialog for the track-info dialog when no fetched details exist:
 * it clears the pending item and loader, takes the title and description from the item, blanks the
 * artist, album, year and shoutcast fields, resets the scroll position and shows the dialog.
 */
package com.weltavik.sdfasfawetqads;

final class Audio282790ShowTrackInfoRunnable
  implements Runnable
{
  final Audio282790 activity;
  final AudioItem item;
  
  Audio282790ShowTrackInfoRunnable(Audio282790 audio, AudioItem item) {
    activity = audio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(Audio282790.DIALOG_GETTING_TRACK_INFO);
    activity.trackInfoItem = null;
    activity.trackInfoLoader = null;
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(Audio282790.DIALOG_TRACK_INFO);
  }
}
