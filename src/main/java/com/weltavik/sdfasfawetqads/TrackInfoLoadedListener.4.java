package com.weltavik.sdfasfawetqads;

final class TrackInfoLoadedListener implements TrackInfoListener {
		private final Audio282848 owner;
		private final AudioItem item;
		
		TrackInfoLoadedListener(Audio282848 _owner, AudioItem _item) {
			owner = _owner;
			item = _item;
		}

		@Override
		public final void onTrackInfo(final TrackInfo trackInfo) {
			// Dialog 3 is removed before dialog 2 opens. A null trackInfo still shows the title
			// and description, with artist, album and year empty.
			owner.removeDialog(3);
			owner.resetTrackInfo();

			owner.trackInfoTitle = item.title;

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
	
			owner.updateTrackInfoFields();
			owner.showingTrackInfo = true;
			owner.beginTrackInfoDisplay();
			owner.showDialog(2);
		}
	}
