/*
 * Fills the Audio282728 track-info fields for one AudioItem when track info arrives, then replaces
 * the progress dialog with the track-info dialog.
 */
package com.weltavik.sdfasfawetqads;

final class Audio282728TrackInfoListener implements TrackInfoListener
{
	Audio282728TrackInfoListener(Audio282728 activity, AudioItem item)
	{
		outer = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		outer.removeDialog(Audio282728.DIALOG_GETTING_TRACK_INFO);
		outer.pendingTrackInfoItem = null;
		outer.trackInfoTitle = item.title;
		// With null info, artist, album and year become empty strings, while the title and
		// description still come from the item.
		if (info != null)
		{
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.trackInfoTask = null;
		outer.showDialog(Audio282728.DIALOG_TRACK_INFO);
	}

	final Audio282728 outer;
	private final AudioItem item;
}
