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
	public final void onError(final String html, final int errorCode)
	{
		// Only codes -3 and -1 keep the html. All other codes are ignored.
		switch(errorCode)
		{
		case -3:
		case -1:
			activity.lastTrackInfoHtml = html;
		}
	}
}
