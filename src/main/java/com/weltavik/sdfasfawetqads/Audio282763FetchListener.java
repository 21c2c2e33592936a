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
	public final void onError(String message, int result) 
	{
		// Only codes -3 and -1 keep the message as lastBadHtml. Other codes are ignored.
		switch (result) 
		{
		case -3: // fall through
		case -1:
			owner.lastBadHtml = message;
			break;
		default:
			break;
		}
	}
}
