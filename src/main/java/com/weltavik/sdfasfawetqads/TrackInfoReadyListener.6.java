package com.weltavik.sdfasfawetqads;

/**
 * Fills in the track info fields from the received track info and shows the track info dialog.
 */
final class TrackInfoReadyListener implements TrackInfoListener {

	final Audio282873 owner;
	final AudioItem item;

	TrackInfoReadyListener(final Audio282873 in1, final AudioItem in2) {
		owner = in1;
		item = in2;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {

		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);

		owner.updateNowPlaying();
		
        owner.trackInfoTitle = item.title;
        
  	    // A null trackInfo blanks artist, album and year so values from an earlier track are not
  	    // shown.
  	    if (trackInfo != null) {
  	    	owner.trackInfoArtist = trackInfo.artist;
  	    	owner.trackInfoAlbum = trackInfo.album;
  	    	owner.trackInfoYear = trackInfo.year;
  	    } else {
  	        owner.trackInfoArtist = "";
  	        owner.trackInfoAlbum = "";
  	        owner.trackInfoYear = "";
  	    }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.updateAutoArtImage();

        owner.showingTrackInfo = true;
        owner.stopIcyFetch();
	    owner.showDialog(2);

	}
}
