package com.weltavik.sdfasfawetqads;

/**
 * Passes fetch results for one item back to its owner.
 */
final class Audio282763FetchListener implements Fetcher.FetchListener 
{
	final Audio282763 owner;
	final AudioItem item;
	
	Audio282763FetchListener(final Audio282763 owner, final AudioItem item) 
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onFetched(TrackInfo2 response) 
	{
		owner.showTrackInfo(item, response);
	}

	@Override
	public final void onError(String url, int code) 
	{
		// Only ERROR_PAGE and ERROR_READ keep the stream's URL as lastBadHtml. Other codes are
		// ignored.
		switch (code) 
		{
		case Fetcher.ERROR_PAGE: // fall through
		case Fetcher.ERROR_READ:
			owner.lastBadHtml = url;
			break;
		default:
			break;
		}
	}
}
