/*
 * Receives fetched track details for one item. It copies them and the item's title and description
 * into the owner's track-info fields, then replaces progress dialog 3 with information dialog 2.
 */
package com.weltavik.sdfasfawetqads;

/**
 * Track information listener.
 */
final class ItemInfoListener implements TrackInfoListener {

	private final Audio282738 owner;
	
	private final AudioItem item;
	
	ItemInfoListener(Audio282738 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/* (non-Javadoc)
	 * @see com.weltavik.sdfasfawetqads.TrackInfoListener#onTrackInfo(com.weltavik.sdfasfawetqads.TrackInfo)
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// progress dialog
		owner.removeDialog(3);

		owner.pendingTrackItem = null;
		owner.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, so values from an earlier track are
		// overwritten.
		if(trackInfo!=null){
		owner.trackInfoArtist = trackInfo.artist;
		owner.trackInfoAlbum = trackInfo.album;
		owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
		owner.trackInfoAlbum ="";
		owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast ="";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;

		owner.showingTrackInfo = true;

		// The task and pending item are cleared before the dialog opens.
		owner.trackInfoTask = null;
		// information dialog
		owner.showDialog(2);
	}
}
