/*
 * Runnable that opens the track-info dialog for one AudioItem using only the item's title and
 * description. It removes dialog 3, clears the pending item and task, blanks the other fields,
 * resets the scroll offset and shows dialog 2.
 */
package com.weltavik.sdfasfawetqads;

final class Audio282833ShowTrackInfoRunnable implements Runnable { final Audio282833 owner; final AudioItem item;

				Audio282833ShowTrackInfoRunnable( final Audio282833 activity,
						final AudioItem item )
				{
					owner = activity;
					this.item = item;

				}
		@Override
		public final void run()
		{
			owner.removeDialog( 3 );
			owner.pendingTrackInfoItem = null;
			owner.trackInfoTask = null;
			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.trackInfoScrollY = 0;
			owner.showingTrackInfo = true;
			owner.showDialog( 2 );
		}									
}
