package com.weltavik.sdfasfawetqads;

final class Audio282836TrackInfoListener
    implements TrackInfoListener
{
    final Audio282836 this$0;
    final AudioItem mEntry;

    Audio282836TrackInfoListener(Audio282836 audio, AudioItem audioitem)
    {
        this$0 = audio;
        mEntry = audioitem;
    }

    /**
     * Swaps dialog 3 for dialog 2. A null trackinfo blanks artist, album and year so nothing from
     * an earlier entry remains.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.gettingTrackInfoItem = null;
        this$0.trackInfoTitle = mEntry.title;
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = mEntry.description;
        // Every trackInfo field is assigned before the dialog is created and shown.
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.trackInfoTask = null;
        this$0.showDialog(2);
    }
}
