/*
 * Shows the track-info dialog when no metadata is available: it closes dialog 3, clears the
 * pending fetch state, fills title and description from the item and blanks the other fields.
 */
package com.weltavik.sdfasfawetqads;

final class EmptyTrackInfoTask
implements Runnable
{
	final Audio282870 activity;
	final AudioItem item;
	
	EmptyTrackInfoTask(final Audio282870 activity, final AudioItem item) { this.activity = activity; this.item = item; }
	
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.pendingTrackItem = null;
		activity.trackInfoTask = null;
		
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		// Reset so the new info opens at the top.
		activity.trackInfoScrollY = 0;
		
		activity.showingTrackInfo = true;
		
		activity.showDialog(2);
	}
}
