package com.weltavik.sdfasfawetqads;

final class Audio282839TrackInfoListener implements TrackInfoListener
{
    final Audio282839 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo( TrackInfo trackinfo )
    {
        // Dialog 3 is removed before dialog 2 is shown, so the two are never open together.
        this$0.removeDialog( 3 );
        this$0.pendingTrackInfoItem = null;
        this$0.trackInfoTitle = val$item.title;
        // A null result still opens the dialog, with empty artist, album and year.
        if( trackinfo != null )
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
        // Always cleared here. Title and description always come from the item, not from the track
        // info.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        // Set before showDialog so the flag is already true when dialog 2 is built.
        this$0.showingTrackInfo = true;
        this$0.trackInfoTask = null;
        this$0.showDialog( 2 );
    }

    Audio282839TrackInfoListener( Audio282839 audio282839, AudioItem audioitem )
    {
        this.this$0 = audio282839;
        this.val$item = audioitem;
    }
}
