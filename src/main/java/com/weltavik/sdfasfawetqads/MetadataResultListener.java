package com.weltavik.sdfasfawetqads;

/**
 * Forwards metadata results to the activity.
 */
final class MetadataResultListener
implements Fetcher.FetchListener
{
	final Audio282870 activity;
	final AudioItem item;

	MetadataResultListener(final Audio282870 activity, final AudioItem item) { this.activity = activity; this.item = item; }

	@Override
	public final void onFetched(final TrackInfo2 metadata)
	{
		activity.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(final String url, final int code)
	{
		// Only ERROR_PAGE and ERROR_READ keep the stream's URL. All other codes are ignored.
		switch(code)
		{
		case Fetcher.ERROR_PAGE:
		case Fetcher.ERROR_READ:
			activity.lastTrackInfoHtml = url;
		}
	}
}
