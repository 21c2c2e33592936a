package com.weltavik.sdfasfawetqads;

final class Audio282839ShowTrackInfoRunnable
    implements Runnable
{
    final Audio282839 this$0;
    final AudioItem val$item;

    /**
     * Opens the same dialog 2 as the track info listener, filling only the item's own title and
     * description.
     */
    @Override
    public final void run()
    {
        this$0.removeDialog( 3 );
        this$0.pendingTrackInfoItem = null;
        this$0.trackInfoTask = null;
        this$0.trackInfoTitle = val$item.title;
        // The fetched fields are blanked so values from an earlier item are not shown.
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog( 2 );
    }

    Audio282839ShowTrackInfoRunnable( Audio282839 audio282839, AudioItem audioitem )
    {
        this.this$0 = audio282839;
        this.val$item = audioitem;
    }
}
