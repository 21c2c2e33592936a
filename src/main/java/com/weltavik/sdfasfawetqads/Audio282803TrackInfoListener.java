/*
 * Fills the activity's track fields from the metadata for one item, using empty strings when no
 * info arrives. It then clears the pending track and the metadata task and shows dialog 2 in place
 * of dialog 3.
 */
package com.weltavik.sdfasfawetqads;

        	final class Audio282803TrackInfoListener implements TrackInfoListener
        	{
        		final Audio282803 activity;
        		final AudioItem item;

        		Audio282803TrackInfoListener(Audio282803 activity, AudioItem item)
        		{
        			this.activity = activity;
        			this.item = item;
        		}

				@Override
				public final void onTrackInfo(final TrackInfo trackInfo)
				{
					activity.removeDialog(3);

					activity.pendingTrack = null;

					activity.trackTitle		= item.title;

					// A null result still shows the dialog, with the item's own title and
					// description and a blank artist, album and year.
					if (trackInfo != null)
					{
						activity.trackArtist 	= trackInfo.artist;
						activity.trackAlbum 		= trackInfo.album;
						activity.trackYear 		= trackInfo.year;
					}
					else
					{
						activity.trackArtist 	= "";
						activity.trackAlbum 		= "";
						activity.trackYear 		= "";
					}

					activity.trackShoutcast 	= "";

					activity.trackDescription = item.description;

					// A fresh dialog starts at the top.
					activity.trackInfoScrollY = 0;

					activity.showingTrackInfo = true;

					activity.metadataTask = null;

					activity.showDialog(2);
				}
        	}
