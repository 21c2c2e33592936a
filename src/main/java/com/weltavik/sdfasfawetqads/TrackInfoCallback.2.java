package com.weltavik.sdfasfawetqads;

final class TrackInfoCallback implements TrackInfoListener
{
	TrackInfoCallback(Audio282798 parent, AudioItem item)
	{
		outer = parent;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// Dialog 3 is removed and the pending request cleared before the fields are filled. A null
		// result shows blank artist, album and year, while title and description always come from
		// the item.
		outer.removeDialog(3);
		outer.clearTrackInfoRequest();

		outer.trackInfoTitle = item.title;
		if (info != null)
		{
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		outer.updateTrackInfoButtons();

		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}

	private final Audio282798 outer;
	private final AudioItem item;
}
