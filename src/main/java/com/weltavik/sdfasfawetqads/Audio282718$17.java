package com.weltavik.sdfasfawetqads;

// Fills in and shows the track info dialog once track info has been loaded
final class Audio282718$17 implements TrackInfoListener
{
    Audio282718$17(Audio282718 audio282718, AudioItem audioitem)
    {
        outer = audio282718;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        outer.hideLoadingState();
        outer.trackInfoTitle = item.title;
        // Without metadata, artist, album and year are blanked so values from an earlier track do
        // not remain.
        if(trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.applyTrackInfo();
        outer.showingTrackInfo = true;
        // Runs after the fields are filled here, while the no-metadata runnable calls it before
        // filling them.
        outer.prepareTrackInfo();
        outer.showDialog(2);
    }

    final Audio282718 outer;
    final AudioItem item;
}
