package com.weltavik.sdfasfawetqads;

/**
 * Shows only the entry's title and description.
 */
final class Audio282836ShowTrackInfoRunnable
    implements Runnable
{
    final Audio282836 this$0;
    final AudioItem mEntry;

    Audio282836ShowTrackInfoRunnable(Audio282836 audio, AudioItem audioitem)
    {
        this$0 = audio;
        mEntry = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.gettingTrackInfoItem = null;
        this$0.trackInfoTask = null;
        this$0.trackInfoTitle = mEntry.title;
        // Blanked so values from a previously shown entry are not displayed.
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = mEntry.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
