/*
 * Takes a track-info response for one item, closes dialog 3 and fills the owner's track fields
 * before it shows dialog 2. Title and description come from the item, and artist, album and genre
 * come from the response.
 */
package com.weltavik.sdfasfawetqads;

final class Audio282763TrackInfoListener implements TrackInfoListener 
{
	final Audio282763 owner;
	final AudioItem item;
	
	Audio282763TrackInfoListener(final Audio282763 owner, final AudioItem item) 
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo response) 
	{
		owner.removeDialog(3);
		owner.trackInfoItem = null;
		owner.trackTitle = item.title;
		
		if (response != null) 
		{
			final TrackInfo r = response;
			owner.trackArtist = r.artist;
			owner.trackAlbum = r.album;
			owner.trackGenre = r.genre;
		} 
		else 
		{
			// A null response blanks these three fields instead of keeping the values of an
			// earlier track.
			owner.trackArtist = owner.trackAlbum = owner.trackGenre = "";
		}
		
		// All track fields are set before dialog 2 reads them.
		owner.trackComment = "";
		owner.trackDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.trackInfoShown = true;
		owner.trackInfoTask = null;
		owner.showDialog(2);
	}
}
