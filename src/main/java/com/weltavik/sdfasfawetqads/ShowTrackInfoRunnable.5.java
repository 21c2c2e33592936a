package com.weltavik.sdfasfawetqads;

final class ShowTrackInfoRunnable implements Runnable
{
	ShowTrackInfoRunnable(Audio282798 parent, AudioItem item)
	{
		outer = parent;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Shows the item with no lookup result: only title and description are filled. Unlike
		// TrackInfoCallback, prepareTrackInfoDialog runs before the fields are set.
		outer.removeDialog(3);
		outer.clearTrackInfoRequest();
		outer.prepareTrackInfoDialog();

		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		outer.updateTrackInfoButtons();

		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	private final Audio282798 outer;
	private final AudioItem item;
}
