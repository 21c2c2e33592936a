package com.weltavik.sdfasfawetqads;

// Fills in and shows the track info dialog once track info has been loaded
final class Audio282718TrackInfoListener implements TrackInfoListener
{
    Audio282718TrackInfoListener(Audio282718 activity, AudioItem item)
    {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        outer.removeDialog(Audio282718.DIALOG_GETTING_TRACK_INFO);
        outer.pendingTrackInfoItem = null;
        outer.trackInfoTitle = item.title;
        // Without metadata, artist, album and year are blanked so values from an earlier track do
        // not remain.
        if(info != null)
        {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        // The task is dropped after the fields are filled here, while the no-metadata runnable
        // drops it before filling them.
        outer.trackInfoTask = null;
        outer.showDialog(Audio282718.DIALOG_TRACK_INFO);
    }

    final Audio282718 outer;
    final AudioItem item;
}
