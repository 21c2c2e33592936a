package com.weltavik.sdfasfawetqads;

final class Audio282728ShowTrackInfoRunnable
	implements Runnable
{

	Audio282728ShowTrackInfoRunnable(Audio282728 activity, AudioItem item)
	{
		outer = activity;
		this.item = item;
	}

	public final void run()
	{
		// Same result as a null TrackInfo, except that the task is dropped before the fields are
		// filled.
		outer.removeDialog(Audio282728.DIALOG_GETTING_TRACK_INFO);
		outer.pendingTrackInfoItem = null;
		outer.trackInfoTask = null;
		outer.trackInfoTitle = item.title;
		// Only the title and description come from the item. All other fields are blanked.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(Audio282728.DIALOG_TRACK_INFO);
	}

	final Audio282728 outer;
	private final AudioItem item;
}
