package com.weltavik.sdfasfawetqads;

final class Audio282803ShowTrackInfoRunnable implements Runnable
{
	final Audio282803 activity;
	final AudioItem item;

	Audio282803ShowTrackInfoRunnable(Audio282803 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);

		activity.pendingTrack = null;

		// The task is dropped before the fields are filled here, while the TrackInfoListener path
		// drops it after.
		activity.metadataTask = null;

		activity.trackTitle		= item.title;
		// Only the item's title and description are known on this path, so the other fields are
		// blanked.
		activity.trackArtist 	= "";
		activity.trackAlbum 		= "";
		activity.trackYear 		= "";
		activity.trackShoutcast 	= "";

		activity.trackDescription = item.description;

		activity.trackInfoScrollY = 0;

		activity.showingTrackInfo = true;

		activity.showDialog(2);
	}
}
