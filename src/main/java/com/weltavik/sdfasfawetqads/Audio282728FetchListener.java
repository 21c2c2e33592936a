package com.weltavik.sdfasfawetqads;

/**
 * Forwards a fetched result to the outer class, together with the item captured when this listener
 * was made.
 */
final class Audio282728FetchListener implements Fetcher.FetchListener
{
	Audio282728FetchListener(Audio282728 this$0, AudioItem audioitem)
	{
		outer = this$0;
		item = audioitem;
	}

	@Override
	public final void onFetched(TrackInfo2 trackinfo2)
	{
		outer.showTrackInfo(item, trackinfo2);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only codes -3 and -1 keep the text in lastBadHtml. Every other code is dropped.
		switch (i)
		{
		case -3:
		case -1:
			outer.lastBadHtml = s;
			break;
		default:
			break;
		}
	}

	final Audio282728 outer;
	private final AudioItem item;
}
