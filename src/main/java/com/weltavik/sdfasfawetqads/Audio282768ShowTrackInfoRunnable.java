/*
 * Runnable that, on the activity it holds, replaces dialog 3 with dialog 2 and fills the
 * activity's track-info fields from the one item captured at construction.
 */
package com.weltavik.sdfasfawetqads;

final class Audio282768ShowTrackInfoRunnable implements Runnable
{
    final Audio282768 outer;
    final AudioItem item;
    
    Audio282768ShowTrackInfoRunnable(Audio282768 activity, AudioItem item)
    {
        this.outer = activity;
        this.item = item;
    }
    
    /**
     * Shows dialog 2 with only the item's title and description, blanking every other track field.
     */
    @Override
    public final void run()
    {
        this.outer.removeDialog(3);
        // The pending item and task are cleared so that no earlier request stays recorded once
        // these fields are set.
        this.outer.pendingTrackInfoItem = null;
        this.outer.trackInfoTask = null;
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // Scroll resets to zero so each newly shown item starts at the top.
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
