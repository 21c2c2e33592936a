package com.weltavik.sdfasfawetqads;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio282745 owner;
    final AudioItem tempInfo;
    ShowTrackInfoRunnable(Audio282745 activity, AudioItem audioItem) {
        owner = activity;
        tempInfo = audioItem;
    }

    /**
     * Shows dialog 2 with only the item's title and description. Unlike TrackInfoReadyListener,
     * prepareForTrackInfoDialog runs before the fields are set.
     */
    public final void run() {
        owner.removeDialog(3);
        owner.stopTrackInfoFetch();
        owner.prepareForTrackInfoDialog();
        owner.trackInfoTitle = tempInfo.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast="";

        owner.trackInfoDescription=tempInfo.description;
        owner.updateTrackInfoDialog();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
