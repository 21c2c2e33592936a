package com.weltavik.sdfasfawetqads;

final class Audio282728TrackInfoListener implements TrackInfoListener
{
	Audio282728TrackInfoListener(Audio282728 this$0, AudioItem audioitem)
	{
		outer = this$0;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is removed before the track fields are filled and dialog 2 is shown.
		outer.removeDialog(3);
		outer.pendingTrackInfoItem = null;
		outer.trackInfoTitle = item.title;
		if (trackinfo != null)
		{
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
		} else
		{
			// Blank values stop fields from an earlier track from showing when no info came back.
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		// This is set before showDialog(2) is called.
		outer.showingTrackInfo = true;
		outer.trackInfoTask = null;
		outer.showDialog(2);
	}

	final Audio282728 outer;
	private final AudioItem item;
}
