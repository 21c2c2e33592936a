/*
 * Ends a track-info lookup: it dismisses the progress dialog and takes the title and description
 * from the item and the artist, album and year from the received info, using empty strings for
 * those three when info is null. It then clears the shoutcast field, the scroll position, the
 * pending item and the loader, and shows the track-info dialog.
 */
package com.weltavik.sdfasfawetqads;

final class Audio282790TrackInfoListener implements TrackInfoListener
{
  final Audio282790 activity;
  final AudioItem item;
  
  Audio282790TrackInfoListener(Audio282790 audio, AudioItem item) {
    activity = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    activity.removeDialog(Audio282790.DIALOG_GETTING_TRACK_INFO);
    activity.trackInfoItem = null;
    activity.trackInfoTitle = item.title;
    if (info != null)
    {
      activity.trackInfoArtist = info.artist;
      activity.trackInfoAlbum = info.album;
      activity.trackInfoYear = info.year;
    }
    else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.trackInfoLoader = null;
    activity.showDialog(Audio282790.DIALOG_TRACK_INFO);
  }
}
