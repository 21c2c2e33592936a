/*
 * Runnable that closes dialog 3, clears the pending track-info request and fills the owner's track
 * fields from the item alone, blanking artist, album, genre and comment, before it shows dialog 2.
 */
package com.weltavik.sdfasfawetqads;

final class Audio282763FallbackTask implements Runnable 
{
	final Audio282763 owner;
	final AudioItem item;

	Audio282763FallbackTask(final Audio282763 owner, final AudioItem item) 
	{
		this.owner = owner;
		this.item = item;
	}
	
	public final void run() 
	{
		owner.removeDialog(3);
		owner.trackInfoItem = null;
		owner.trackInfoTask = null;
		owner.trackTitle = item.title;
		owner.trackArtist = owner.trackAlbum = owner.trackGenre = "";
		owner.trackComment = "";
		owner.trackDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.trackInfoShown = true;
		owner.showDialog(2);
	}
}
