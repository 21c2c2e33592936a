package com.weltavik.sdfasfawetqads;

/**
 * On load, removes dialog 3, fills the activity's track fields, then shows dialog 2.
 */
final class TrackInfoLoadListener
implements TrackInfoListener
{
	final Audio282870 activity;
	final AudioItem item;

	TrackInfoLoadListener(final Audio282870 activity, final AudioItem item) { this.activity = activity; this.item = item; }
	
	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo)
	{
		activity.removeDialog(3);
		activity.clearTrackInfo();
		
		activity.trackInfoTitle = item.title;
		
		// A null trackInfo leaves artist, album and year blank instead of null.
		if(trackInfo != null)
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		
		activity.trackInfoShoutcast = "";
		
		activity.trackInfoDescription = item.description;
		
		// The fields must be filled before this refresh and before showDialog, or the dialog shows
		// stale values.
		activity.refreshTrackInfoView();
		
		activity.showingTrackInfo = true;
		
		activity.resetTrackInfoState();
		
		activity.showDialog(2);
	}
}
