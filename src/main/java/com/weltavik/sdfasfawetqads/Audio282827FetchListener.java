package com.weltavik.sdfasfawetqads;

final class Audio282827FetchListener
	implements Fetcher.FetchListener
{
	final Audio282827 activity;

	final AudioItem item;

	Audio282827FetchListener(Audio282827 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;

	}

	@Override
	public final void onFetched(TrackInfo2 info) {
		activity.showTrackInfo(item, info);
	}

	/**
	 * Only codes -3 and -1 store the url in lastBadHtml. All other codes are ignored.
	 */
	@Override
	public final void onError(String url, int code) {
		switch (code) {
			case Fetcher.ERROR_PAGE:
			case Fetcher.ERROR_READ:
				this.activity.lastBadHtml = url;
				//$FALL-THROUGH$
			default:
				break;
		}
	}
}
