package com.weltavik.sdfasfawetqads;

/**
 * This shows the same track info dialog without fetched data. Unlike the listener, it calls
 * beginTrackInfoDisplay before the fields are set.
 */
final class TrackInfoFallbackRunnable implements Runnable {
		private final Audio282848 owner;
		private final AudioItem item;
		
		TrackInfoFallbackRunnable(Audio282848 _owner, AudioItem _item) {
			owner = _owner;
			item = _item;
		}
		
		@Override
		public final void run() {
			owner.removeDialog(3);
			owner.resetTrackInfo();
			owner.beginTrackInfoDisplay();

			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";			
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;

			owner.updateTrackInfoFields();
			owner.showingTrackInfo = true;
			owner.showDialog(2);
		}
	}
