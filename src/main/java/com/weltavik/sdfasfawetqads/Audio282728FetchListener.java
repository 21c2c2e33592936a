/*
 * Passes a fetched TrackInfo2 for one AudioItem to the Audio282728 activity. On page or read
 * errors it records the failing URL in lastBadHtml, and it ignores other error codes.
 */
package com.weltavik.sdfasfawetqads;

final class Audio282728FetchListener implements Fetcher.FetchListener
{
	Audio282728FetchListener(Audio282728 activity, AudioItem item)
	{
		outer = activity;
		this.item = item;
	}

	@Override
	public final void onFetched(TrackInfo2 info)
	{
		outer.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int code)
	{
		switch (code)
		{
		case Fetcher.ERROR_PAGE:
		case Fetcher.ERROR_READ:
			outer.lastBadHtml = url;
			break;
		default:
			break;
		}
	}

	final Audio282728 outer;
	private final AudioItem item;
}
